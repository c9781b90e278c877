package com.Zenritro.Roscopei2000;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start here (README): MainActivity launched under Robolectric with the legal-text
 * stand-in, printing what the screen shows. Left out of the test run.
 */
public class AppStart extends AppTest {

    static void printButtons(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Button) {
            System.out.println("[button] " + ((Button) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printButtons(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        printButtons(main.getWindow().getDecorView());
        if (dialog() != null && dialog().isShowing()) {
            System.out.println("[dialog] " + shadowOf(dialog()).getMessage());
            printButtons(dialog().getWindow().getDecorView());
        }
    }
}
