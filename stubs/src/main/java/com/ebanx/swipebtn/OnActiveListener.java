// Stand-in for ebanx's swipe-button library (no registry here serves it): told when the button is swiped.
package com.ebanx.swipebtn;

public interface OnActiveListener {
    void onActive();
}
