// Stand-in for the elegant-number-button library (no registry here serves it): a minus button, the number and a
// plus button; the buttons step the number within its range and tell the listener.
package com.cepheuen.elegantnumberbutton.view;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Unlike the library's view, which can be declared in a layout file and starts out showing its
 * initial number, this stub has only a Context constructor and shows no number until setNumber is
 * called.
 */
public class ElegantNumberButton extends LinearLayout {
    private final TextView number;
    private int min = Integer.MIN_VALUE;
    private int max = Integer.MAX_VALUE;
    private OnValueChangeListener listener;

    public interface OnValueChangeListener {
        void onValueChange(ElegantNumberButton view, int oldValue, int newValue);
    }

    public ElegantNumberButton(Context context) {
        super(context);
        number = new TextView(context);
        addView(stepButton(context, "-", -1));
        addView(number);
        addView(stepButton(context, "+", 1));
    }

    private Button stepButton(Context context, String text, final int step) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int oldValue = Integer.parseInt(getNumber());
                int newValue = oldValue + step;
                if (newValue >= min && newValue <= max) {
                    setNumber(String.valueOf(newValue));
                    if (listener != null) {
                        listener.onValueChange(ElegantNumberButton.this, oldValue, newValue);
                    }
                }
            }
        });
        return button;
    }

    public void setNumber(String value) {
        number.setText(value);
    }

    public String getNumber() {
        return number.getText().toString();
    }

    public void setRange(Integer min, Integer max) {
        this.min = min;
        this.max = max;
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }
}
