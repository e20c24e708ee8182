/*
 * Draws a transparent overlay with green stroked rectangles around camera-detected faces.
 * updateFaces stores a mapping matrix and the face array, then requests a redraw. onDraw applies
 * the matrix to the canvas and outlines each face rectangle. removeRect sets a one-shot flag that
 * makes the next draw wipe the canvas.
 */
package com.elvomex.yt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * 人脸检测 画矩形
 */
public class DrawFacesView extends View {

    private Paint paint;//绘制人脸框的画笔
    private Matrix matrix;//人脸检测的矩阵
    private Camera.Face[] faces;
    /**
     * Set by removeRect and reset by the next onDraw, so it clears one frame only.
     */
    private boolean isClear;

    public DrawFacesView(Context context) {
        this(context, null);
    }

    public DrawFacesView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawFacesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(10);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        faces = new Camera.Face[0];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Without a matrix from updateFaces, nothing is outlined.
        if (matrix == null) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.ADD);//设置背景透明
            return;
        }
        //先设置人脸检测的矩阵
        canvas.setMatrix(matrix);

        //遍历每个人脸
        for (Camera.Face face : faces) {
            // Entries after the first null are skipped.
            if (face == null) {
                break;
            }

            //绘制外层的矩形框 参数是矩形区域。
            canvas.drawRect(face.rect, paint);
            Log.d(" ", "onDraw: left:" + face.rect.left + "   right:" + face.rect.right);
        }

        //清除矩形
        if (isClear) {
            canvas.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);
            isClear = false;
        }
    }

    /**
     * 更新脸的信息
     *
     * @param matrix
     * @param faces
     */
    public void updateFaces(Matrix matrix, Camera.Face[] faces) {
        this.matrix = matrix;
        // Stored by reference, so the caller's array is read at the next draw.
        this.faces = faces;
        invalidate();
    }

    public void removeRect() {
        isClear = true;
        invalidate();
    }
}
