/*
 * Robolectric tests drive the GoogleInstaller singleton through start, startReceive and its
 * dialog's buttons, with TestMirror serving the gapps zip over HTTP. Each test gets a new activity
 * and mirror, but the installer object is shared, so setUp re-runs init and tearDown sends the
 * close action to dismiss any dialog left showing. The checks read dialog texts and layout
 * visibility, the latest toast, files extracted under the external cache dir, and the number of
 * package installer sessions.
 */
package com.melsazo.google.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import com.android.googleinstaller.R;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import melsazo.ldapp.TestMirror;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The other version's installer, driven through its public calls as a host app would. */
@RunWith(RobolectricTestRunner.class)
public class GoogleInstallerTest {

    /**
     * The path the download is expected at; with nothing served here, the mirror answers 404.
     */
    private static final String ZIP = "/zip/gapps7.zip";
    /**
     * The dialog title expected after any failed install.
     */
    private static final String ERROR = "安装Google服务出错，请重新开始安装";

    private TestMirror mirror;
    private Activity activity;
    private GoogleInstaller installer;

    @Before
    public void setUp() throws Exception {
        mirror = new TestMirror();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The same installer serves every test, so init binds it to this test's fresh activity.
        installer = GoogleInstaller.getInstance();
        installer.init(activity);
    }

    @After
    public void tearDown() {
        // The singleton keeps its dialog: close it for the next test.
        installer.startReceive(activity, new Intent(GoogleInstaller.ACTION_CLOSED_TASK));
        mirror.close();
    }

    @Test
    public void startShowsTheDialogUnlessGoogleAppsAreInstalled() {
        // Robolectric's package manager starts without the two Google packages, so a dialog is
        // expected.
        installer.start(activity, activity.getPackageName());
        assertTrue(ShadowDialog.getLatestDialog() instanceof GoogleInstallDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        installer.startReceive(activity, new Intent(GoogleInstaller.ACTION_CLOSED_TASK));
        // Reset so getLatestDialog gives null unless the next start shows a new dialog.
        ShadowDialog.reset();

        // With both packages registered, start is expected to show nothing.
        for (String packageName : new String[] {"com.android.vending", "com.google.android.gms"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
        installer.start(activity, activity.getPackageName());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void installDownloadsUnzipsInstallsEachApkThenCloses() throws Exception {
        // An extra APK plus the three core ones, so four installer sessions are expected, one per
        // APK, not only the core ones.
        mirror.serve(ZIP, TestMirror.zip("app/Other/Other.apk", TestMirror.CORE[0], TestMirror.CORE[1], TestMirror.CORE[2]));
        Dialog dialog = show();
        click(dialog, R.id.install_btn);
        // The title and layout switch on the click itself, before any download finishes.
        assertEquals("正在安装", text(dialog, R.id.title_tv));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.installing_layout).getVisibility());

        // Both conditions must hold together; waitUntil idles the main looper between checks so
        // posted UI work runs.
        TestMirror.waitUntil(() -> !dialog.isShowing()
                && activity.getPackageManager().getPackageInstaller().getAllSessions().size() == 4);
        assertEquals("Google框架安装成功", ShadowToast.getTextOfLatestToast());
        assertEquals("100%", text(dialog, R.id.progress_tv));
        // Non-core APKs are extracted too, under externalCacheDir/google with the zip's folders
        // kept.
        assertTrue(new File(activity.getExternalCacheDir(), "google/app/Other/Other.apk").exists());
    }

    @Test
    public void noInstallAndCancelCloseTheDialogAndStopTheDownload() throws Exception {
        // Declining closes the dialog without any download.
        click(show(), R.id.no_install_btn);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        mirror.serve(ZIP, TestMirror.zip(TestMirror.CORE));
        // The gate holds the mirror at half the file, so the cancel below lands mid-download.
        mirror.gate = new CountDownLatch(1);
        Dialog dialog = show();
        click(dialog, R.id.install_btn);
        // A nonzero percentage proves some bytes arrived before the cancel.
        TestMirror.waitUntil(() -> text(dialog, R.id.progress_tv).matches("[1-9]\\d*%"));
        click(dialog, R.id.cancel_install_btn);
        assertFalse(dialog.isShowing());
        // Released so the server thread can finish; the partial zip is then expected to be deleted
        // and no session opened.
        mirror.gate.countDown();
        TestMirror.waitUntil(() -> !new File(activity.getExternalCacheDir(), "google/gapps7.zip").exists());
        assertTrue(activity.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void mirrorFailureAndZipsWithoutTheCoreApksShowTheError() throws Exception {
        Dialog dialog = show();
        // Four failures in turn: nothing served (404), no APKs, only one core APK, and a zip cut
        // to 100 bytes; the null case must come first because the mirror keeps the last file
        // served.
        for (byte[] zip : new byte[][] {null, TestMirror.zip("readme.txt"), TestMirror.zip(TestMirror.CORE[0]),
                Arrays.copyOf(TestMirror.zip(TestMirror.CORE), 100)}) {
            if (zip != null) {
                mirror.serve(ZIP, zip);
            }
            click(dialog, R.id.install_btn);
            // The same dialog is reused, which works only because an error shows the install
            // layout again so the next click can start over.
            TestMirror.waitUntil(() -> ERROR.equals(text(dialog, R.id.title_tv)));
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.install_layout).getVisibility());
            assertEquals(View.INVISIBLE, dialog.findViewById(R.id.installing_layout).getVisibility());
        }
    }

    @Test
    public void newTaskShowsTheDialogAndCloseTaskClosesIt() {
        // A new-task intent with a packageName extra shows the dialog as start does.
        installer.startReceive(activity, new Intent(GoogleInstaller.ACTION_NEW_TASK)
                .putExtra("packageName", activity.getPackageName()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // An intent without an action must leave the dialog showing.
        installer.startReceive(activity, new Intent()); // no action: ignored
        installer.startReceive(activity, new Intent(GoogleInstaller.ACTION_CLOSED_TASK));
        assertFalse(dialog.isShowing());
    }

    private Dialog show() {
        // Assumes start opens a dialog, which holds while the Google packages are absent.
        installer.start(activity, activity.getPackageName());
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
