/*
 * Runs the app under Robolectric as a scripted user. Harness.launch builds the launcher activity
 * and each activity it starts. Each step then either fills a field or clicks a view and waits. The
 * printing walks the top window's view tree depth first, then adds the latest dialog if it still
 * shows, and a toast only if the toast count grew since the last print.
 */
package com.brabedor.brabedor;

import static com.brabedor.brabedor.Harness.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// The start: mvn -q test -Dtest=AppStart [-Dsteps="view_id=text;view_id;..."]
// Launches the launcher activity, follows what it starts and prints the screen on top with its visible texts.
// Each step types a text into a view, or taps one, by its id; after each tap the screen is printed again.
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Toasts counted at the last print, so a toast already reported is not printed again.
     */
    private static int toasts;

    @Test
    public void start() {
        Activity top = launch();
        print(top);
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isEmpty()) continue;
            // The limit of 2 keeps any further '=' in the text, so input_password=a=b types a=b.
            String[] idAndText = step.split("=", 2);
            if (idAndText.length == 2) {
                type(top, idAndText[0], idAndText[1]);
                continue;
            }
            // The step must name a view id on the top screen; the lookup goes through the app's
            // package.
            top.findViewById(top.getResources().getIdentifier(step, "id", top.getPackageName())).performClick();
            // Idles the main looper for 1.5 seconds of wall time so the tap's background work can
            // post its result before printing.
            long end = System.currentTimeMillis() + 1500;
            until(() -> System.currentTimeMillis() > end);
            top = follow(shadowOf(app()).getNextStartedActivity(), top);
            print(top);
        }
    }

    private static void print(Activity top) {
        System.out.println("== " + top.getClass().getSimpleName());
        print(top.getWindow().getDecorView());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) System.out.println("dialog: " + shadowOf(dialog).getTitle());
        if (ShadowToast.shownToastCount() > toasts) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text prints the hint in parentheses, or nothing if there is no hint; a checked
            // switch labelled Push prints Push [on].
            String shown = text.length() == 0 ? (text.getHint() == null ? null : "(" + text.getHint() + ")")
                    : view instanceof EditText && text.getInputType() == 0x81 ? "******" // a password
                    : view instanceof CompoundButton ? text.getText() + (((CompoundButton) view).isChecked() ? " [on]" : " [off]")
                    : text.getText().toString();
            String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
            if (shown != null) System.out.println("  " + name + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
