package com.elvomex.yt.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralrinor.cameraapi.R;
import com.ralrinor.glcamera.utils.DensityUtil;

/**
 * Layout with a centered 50dp icon and an 18dp red dot over it that blinks.
 */
public class WegitView extends RelativeLayout {

    private View pointView = null;
    private int number = 0;

    private Handler handler = new Handler();
    /**
     * Toggles the dot every 600 ms: even counts hide it, odd counts show it.
     */
    private Runnable pointRunnable = new Runnable() {
        @Override
        public void run() {
            if (number % 2 == 0) {
                pointView.setVisibility(GONE);
            } else {
                pointView.setVisibility(VISIBLE);
            }

            number++;

            // Reposts itself through the view: while the view is off the window the post waits in
            // the view's own queue, so the blinking pauses and holds nothing, and resumes when the
            // view is added again.
            postDelayed(pointRunnable, 600);
        }
    };

    public WegitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        //居中
        setGravity(Gravity.CENTER);

        //logo
        ImageView iv = new ImageView(context);
        iv.setImageResource(R.mipmap.app_icon);
        RelativeLayout.LayoutParams layoutParams = new
                RelativeLayout.LayoutParams(DensityUtil.dip2px(context, 50f),
                DensityUtil.dip2px(context, 50f));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        iv.setLayoutParams(layoutParams);
        addView(iv);

        //点
        pointView = new View(context);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(DensityUtil.dip2px(context, 18f),
                DensityUtil.dip2px(context, 18f));
        layoutParams2.addRule(RelativeLayout.CENTER_IN_PARENT);
        pointView.setLayoutParams(layoutParams2);
        pointView.setBackgroundResource(R.drawable.red_point);
        addView(pointView);
        // First toggle 1000 ms after the view is added, which hides the dot since number starts
        // at 0.
        postDelayed(pointRunnable, 1000);
    }
    public WegitView(Context context) {
        this(context,null);
    }

    public WegitView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
}
