/*
 * Checks MainActivity's first screen: the start label, the visible status text and the hidden
 * progress layout, both with and without the ro.product.cversion property set.
 */
package melsazo.ldapp;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;

import com.android.googleinstaller.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsStartButtonAndStatus() {
        // Set before the activity is built so its setup reads this value.
        ShadowSystemProperties.override("ro.product.cversion", "400004600");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("开始安装", ((Button) activity.findViewById(R.id.startInstall)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_status_desc).getVisibility());
        // The progress row stays hidden until an install is started.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_layout).getVisibility());
    }

    @Test
    public void launchWithoutTheRomVersionShowsTheStartButton() {
        // No override, so the property is unset; the start button must still show.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("开始安装", ((Button) activity.findViewById(R.id.startInstall)).getText().toString());
    }
}
