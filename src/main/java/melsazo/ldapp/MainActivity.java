/*
 * Launcher activity that shows a title-less layout, then initialises and starts the installer
 * manager singleton for its own package.
 */
package melsazo.ldapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.android.googleinstaller.GoogleInstallerMgr;
import com.android.googleinstaller.R;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView, since Android throws when a window feature is
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        GoogleInstallerMgr.getInstance().init(this);
        // Runs after init on the same instance.
        GoogleInstallerMgr.getInstance().start(this, getPackageName());
    }
}
