/*
 * Opens the camera on resume, streams its preview into a SurfaceTexture and draws each frame as a
 * full-screen quad through an external-texture shader. It renders only when the camera signals a
 * new frame. onResume creates the detached SurfaceTexture before it resumes the render thread, and
 * onSurfaceCreated attaches that texture to the GL texture it generates. onDrawFrame only clears
 * the screen while no texture exists. Face reports pass through onFaceDetection, which builds a
 * matrix from the camera's face space to this view's pixels and hands both to the registered
 * OnFacesListener.
 */
package com.ralrinor.glcamera.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Camera preview: the camera's frames arrive on an external OES texture and are drawn full screen; the
 * faces the camera finds are handed on with the matrix that maps them onto this view.
 */
public class GLCameraView extends GLSurfaceView implements GLSurfaceView.Renderer, Camera.FaceDetectionListener {
    // Device orientations, as AppFaceActivity's accelerometer listener tells them apart.
    public static final int ORIENTATION_VER_POSI = 0;
    public static final int ORIENTATION_VER_NAVI = 1;
    public static final int ORIENTATION_LEFT = 2;
    public static final int ORIENTATION_RIGHT = 3;

    /**
     * aTexCoord is fed two floats per vertex, so GL fills z with 0 and w with 1. The translation
     * column of the 4x4 transform therefore applies.
     */
    private static final String VERTEX_SHADER = "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            + "}\n";
    /**
     * A SurfaceTexture feeds a GL_TEXTURE_EXTERNAL_OES target, not a plain 2D texture. Sampling it
     * needs samplerExternalOES and the GL_OES_EGL_image_external extension.
     */
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform samplerExternalOES uTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uTexture, vTexCoord);\n"
            + "}\n";
    // x, y, s, t of the four corners of a full-screen strip
    private static final float[] VERTICES = {-1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f};

    /**
     * glVertexAttribPointer needs a direct buffer in native order for client-side arrays; the 16
     * floats take 64 bytes. put leaves the position at the end, so onDrawFrame sets the position
     * before each pointer call.
     */
    private final FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(VERTICES.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(VERTICES);
    /**
     * getTransformMatrix fills this on every frame, and it is sent as uTexMatrix. It maps the
     * quad's s,t onto the camera image's texture coordinates.
     */
    private final float[] texMatrix = new float[16];
    private Camera camera;
    private SurfaceTexture surfaceTexture;
    private int program;
    private OnFacesListener onFacesListener;

    /**
     * The matrix maps face rects from the camera's -1000..1000 space onto this view's pixels.
     * GLCameraActivity treats an empty array as no face.
     */
    public interface OnFacesListener {
        void onFaces(Matrix matrix, Camera.Face[] faces);
    }

    public GLCameraView(Context context) {
        this(context, null);
    }

    public GLCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setEGLContextClientVersion must come before setRenderer, and setRenderMode after it,
        // since setRenderer creates the GL thread. RENDERMODE_WHEN_DIRTY draws only when
        // requestRender is called.
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setOnFacesListener(OnFacesListener onFacesListener) {
        this.onFacesListener = onFacesListener;
    }

    /**
     * Opens the camera and starts its preview into a detached SurfaceTexture, which the GL thread
     * attaches to its texture in onSurfaceCreated.
     */
    @Override
    public void onResume() {
        // Camera.open() opens the first back-facing camera and returns null when there is none. In
        // that case nothing is set up and onDrawFrame only clears the screen.
        camera = Camera.open();
        if (camera != null) {
            // Turns the preview 90 degrees clockwise. This does not change the coordinates of
            // reported faces, so onFaceDetection applies its own rotation.
            camera.setDisplayOrientation(90);
            // The texture is created detached. It has no GL texture until onSurfaceCreated calls
            // attachToGLContext on the render thread.
            surfaceTexture = new SurfaceTexture(false);
            // Each new camera frame asks for one redraw, the only trigger for onDrawFrame in this
            // render mode.
            surfaceTexture.setOnFrameAvailableListener(texture -> requestRender());
            try {
                camera.setPreviewTexture(surfaceTexture);
            } catch (IOException e) {
                Log.e("GLCameraView", "setPreviewTexture", e);
            }
            camera.setFaceDetectionListener(this);
            camera.startPreview();
            // Face detection starts only after startPreview, as the camera requires. It is also
            // skipped unless the hardware reports it can find at least one face.
            if (camera.getParameters().getMaxNumDetectedFaces() > 0) {
                camera.startFaceDetection();
            }
        }
        // super.onResume runs last, so the render thread resumes only after surfaceTexture exists
        // and a surface created then finds it to attach.
        super.onResume();
    }

    @Override
    public void onPause() {
        // super.onPause waits for the render thread to pause, so onDrawFrame no longer reads
        // surfaceTexture when it is released below.
        super.onPause();
        if (camera != null) {
            camera.setFaceDetectionListener(null);
            camera.stopPreview();
            camera.release();
            // Nulled so a repeated onPause skips the release.
            camera = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    /**
     * The camera gives faces in -1000..1000 on both axes, in its sensor's orientation.
     */
    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
        // Each post call applies after the previous one: rotate, then scale, then translate. For a
        // 1080x1920 view, the corner (-1000, -1000) turns to (1000, -1000), scales to (540, -960)
        // and moves by (540, 960) to (1080, 0), the top-right corner. (0, 0) lands at the centre.
        // Before layout the width and height are 0, and every face maps to (0, 0).
        Matrix matrix = new Matrix();
        matrix.setRotate(90);
        matrix.postScale(getWidth() / 2000f, getHeight() / 2000f);
        matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        // Without a listener the faces are dropped.
        if (onFacesListener != null) {
            onFacesListener.onFaces(matrix, faces);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // One texture name is bound to the external target, because camera frames arrive as
        // external images. Linear filtering is set for both shrinking and enlarging.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Skipped when onResume found no camera and left surfaceTexture null.
        if (surfaceTexture != null) {
            surfaceTexture.attachToGLContext(textures[0]);
        }
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
    }

    /**
     * Creates, sources and compiles one shader of the given type and returns its handle for
     * glAttachShader.
     */
    private int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Maps the clip-space quad (-1..1) onto the whole surface after every size change.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Cleared first, so the screen is blank rather than stale when there is no camera texture.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (surfaceTexture == null) {
            return;
        }
        // updateTexImage latches the newest camera frame into the external texture. It must run on
        // this thread, which owns the context the texture is attached to. The transform read next
        // belongs to that frame.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
        GLES20.glUseProgram(program);
        // Attribute locations are looked up on every frame from the linked program.
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        // The data is interleaved: a 16-byte stride is four floats per vertex. Position 0 starts
        // the x,y pairs and position 2 starts the s,t pairs, because glVertexAttribPointer reads
        // from the buffer's current position.
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, vertexBuffer);
        GLES20.glEnableVertexAttribArray(position);
        vertexBuffer.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        // The four vertices form a triangle strip, (-1,-1), (1,-1), (-1,1), (1,1), giving two
        // triangles that cover the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
}
