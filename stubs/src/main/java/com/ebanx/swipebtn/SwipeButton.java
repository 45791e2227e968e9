// Stand-in for ebanx's swipe-button library (no registry here serves it): a button showing its text that calls
// its OnActiveListener once each time it is swiped across most of its width.
package com.ebanx.swipebtn;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class SwipeButton extends TextView {
    private OnActiveListener onActiveListener;
    private float startX;

    public SwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // its look: a rounded track with white text, green while activated (a gate in range), grey otherwise
        float dp = getResources().getDisplayMetrics().density;
        StateListDrawable track = new StateListDrawable();
        track.addState(new int[] {android.R.attr.state_activated}, track(0xFF2E7D32, dp));
        track.addState(new int[0], track(0xFF757575, dp));
        setBackground(new InsetDrawable(track, (int) (4 * dp)));
        setTextColor(Color.WHITE);
        setPadding((int) (24 * dp), (int) (16 * dp), (int) (24 * dp), (int) (16 * dp));
    }

    private static GradientDrawable track(int color, float dp) {
        GradientDrawable track = new GradientDrawable();
        track.setColor(color);
        track.setCornerRadius(8 * dp);
        return track;
    }

    public void setOnActiveListener(OnActiveListener onActiveListener) {
        this.onActiveListener = onActiveListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_UP && event.getX() - startX > getWidth() * 0.8f
                && onActiveListener != null) {
            onActiveListener.onActive();
        }
        return true;
    }
}
