// Stand-in for ebanx's swipe-button library (no registry here serves it): a button showing its text that calls
// its OnActiveListener once each time it is swiped across most of its width.
package com.ebanx.swipebtn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class SwipeButton extends TextView {
    private OnActiveListener onActiveListener;
    private float startX;

    public SwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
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
