/*
 * Runs one full install through MainActivity and prints a line "SCREEN: status | progress |
 * [button]" each time those three texts change. It uses no TestMirror, so downloads go wherever
 * the JVM's proxy settings send them.
 */
package melsazo.ldapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.android.googleinstaller.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The app's start: launches MainActivity under Robolectric, taps 开始安装 and prints each screen
 * until the install ends. Run by the README's start command; the plain test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The emulator ROM's version, as the device gives it.
        ShadowSystemProperties.override("ro.product.cversion", "400004600");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView button = activity.findViewById(R.id.startInstall);
        // Starting from an empty string makes sure the first screen is always printed.
        String shown = print(activity, "");
        button.performClick();
        // Up to 1200 rounds of 100 ms, about two minutes, after which it returns without failing.
        for (int i = 0; i < 1200; i++) {
            // Runs posted main-thread work so background progress reaches the views before they
            // are read.
            shadowOf(Looper.getMainLooper()).idle();
            shown = print(activity, shown);
            // The button reads 开始安装 again after an error or cancel and 确定 after a success, so
            // either label ends the run.
            if (shown.endsWith("[开始安装]") || shown.endsWith("[确定]")) {
                return;
            }
            Thread.sleep(100);
        }
    }

    private static String print(MainActivity activity, String last) {
        String screen = ((TextView) activity.findViewById(R.id.download_status_desc)).getText()
                + " | " + ((TextView) activity.findViewById(R.id.progress_desc)).getText()
                + " | [" + ((TextView) activity.findViewById(R.id.startInstall)).getText() + "]";
        // Only changes are printed, so the output lists each distinct screen once.
        if (!screen.equals(last)) {
            System.out.println("SCREEN: " + screen);
        }
        return screen;
    }
}
