/*
 * Robolectric tests tap MainActivity's start button and follow the status text, progress text and
 * button label through download, extraction and installation, with TestMirror standing in for the
 * download host. A shadow of PackageInstaller.Session counts the bytes written into sessions, so a
 * test can confirm each APK's contents reached the installer. Every test sets the
 * ro.product.cversion system property before the activity is built, and extracted files are
 * expected under externalFilesDir/google/zipFile.
 */
package melsazo.ldapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.googleinstaller.GoogleInstallerMgr;
import com.android.googleinstaller.R;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs, tapped through MainActivity against the tests' mirror. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstallTest.CountingSession.class)
public class InstallTest {

    /**
     * The path the app is expected to fetch; nothing served there gives a 404.
     */
    private static final String ZIP = "/zip/gapps7.zip";
    /**
     * The status text expected after every failure case.
     */
    private static final String ERROR = "安装出错，请重新开始安装";

    private TestMirror mirror;
    private MainActivity activity;
    private File root;

    /** Robolectric's session drops what is written to it: this one counts the bytes. */
    @Implements(PackageInstaller.Session.class)
    public static class CountingSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static because Robolectric creates the shadow instances itself and the tests hold no
         * reference to them; setUp zeroes it.
         */
        static final AtomicLong written = new AtomicLong();

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offset, long length) throws IOException {
            // Only the array form of write is overridden, and it forwards nothing to the wrapped
            // stream, so only the lengths are kept.
            return new FilterOutputStream(super.openWrite(name, offset, length)) {
                @Override
                public void write(byte[] b, int off, int len) {
                    written.addAndGet(len);
                }
            };
        }
    }

    @Before
    public void setUp() throws Exception {
        CountingSession.written.set(0);
        // Set before the activity is built so its setup sees this value.
        ShadowSystemProperties.override("ro.product.cversion", "400004600");
        mirror = new TestMirror();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The download and extraction folder the assertions read from.
        root = new File(activity.getExternalFilesDir(null), "google");
    }

    @After
    public void tearDown() {
        mirror.close();
    }

    @Test
    public void installDownloadsUnzipsAndInstallsEachApk() throws Exception {
        mirror.serve(ZIP, TestMirror.zip("app/Other/Other.apk", TestMirror.CORE[0], TestMirror.CORE[1], TestMirror.CORE[2]));
        // The gate holds the mirror at half the zip, so the in-progress screen can be checked.
        mirror.gate = new CountDownLatch(1);
        tap();
        // A nonzero percentage proves bytes arrived while the rest is held.
        TestMirror.waitUntil(() -> text(R.id.progress_desc).matches("[1-9]\\d*%"));
        assertEquals("正在下载谷歌服务", text(R.id.download_status_desc));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_layout).getVisibility());

        // Released so the second half of the zip is sent and the install can finish.
        mirror.gate.countDown();
        installEnds();
        assertEquals("安装成功", text(R.id.download_status_desc));
        assertEquals("100%", text(R.id.progress_desc));
        assertEquals("确定", text(R.id.startInstall));
        assertEquals("Google框架安装成功", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(root, "zipFile/app/Other/Other.apk").exists());
        assertEquals(4, activity.getPackageManager().getPackageInstaller().getAllSessions().size());
        // Each entry holds 2048 bytes, so four APKs give 4 × 2048 = 8192 bytes; it is waited for
        // since writing may still run after the label changes.
        TestMirror.waitUntil(() -> CountingSession.written.get() == 4 * 2048);
    }

    @Test
    public void cancelDuringDownloadDeletesThePartialZipAndStartAgainInstalls() throws Exception {
        mirror.serve(ZIP, TestMirror.zip(TestMirror.CORE));
        mirror.gate = new CountDownLatch(1);
        tap();
        TestMirror.waitUntil(() -> text(R.id.progress_desc).matches("[1-9]\\d*%"));
        // The second tap lands while the button reads 取消安装, which cancels the download.
        tap();
        // Released so the connection ends and the app can delete the partial zip.
        mirror.gate.countDown();
        TestMirror.waitUntil(() -> !new File(root, "gapps7.zip").exists());
        // One more idle runs UI updates posted after the deletion, before the texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已取消安装", text(R.id.download_status_desc));
        assertEquals("0%", text(R.id.progress_desc));
        assertEquals("开始安装", text(R.id.startInstall));

        // The gate was already counted down, so this run downloads the whole file without pausing.
        tap();
        installEnds();
        assertEquals("安装成功", text(R.id.download_status_desc));
    }

    @Test
    public void mirrorFailuresAndZipsWithoutTheCoreApksShowTheError() throws Exception {
        tap(); // nothing served: 404
        installEnds();
        assertEquals(ERROR, text(R.id.download_status_desc));
        assertEquals("开始安装", text(R.id.startInstall));

        // A zip without any APK must fail.
        mirror.serve(ZIP, TestMirror.zip("readme.txt"));
        tap();
        installEnds();
        assertEquals(ERROR, text(R.id.download_status_desc));

        // An extra APK plus only one core APK also fails, so all three core names are needed.
        mirror.serve(ZIP, TestMirror.zip("app/Other/Other.apk", TestMirror.CORE[0]));
        tap();
        installEnds();
        assertEquals(ERROR, text(R.id.download_status_desc));

        mirror.serve(ZIP, Arrays.copyOf(TestMirror.zip(TestMirror.CORE), 100)); // truncated
        tap();
        installEnds();
        assertEquals(ERROR, text(R.id.download_status_desc));

        // The proxy properties stay set after close, so the request goes to a port nobody listens
        // on.
        mirror.close(); // unreachable
        tap();
        installEnds();
        assertEquals(ERROR, text(R.id.download_status_desc));
    }

    @Test
    public void newTaskPreparesTheDownloadAndCloseTaskCancelsIt() throws Exception {
        // The manager is driven directly with intents, as a host app would send them.
        GoogleInstallerMgr mgr = GoogleInstallerMgr.getInstance();
        mgr.startReceive(activity, new Intent(GoogleInstallerMgr.ACTION_NEW_TASK)
                .putExtra("packageName", activity.getPackageName()));
        mirror.serve(ZIP, TestMirror.zip(TestMirror.CORE));
        mirror.gate = new CountDownLatch(1);
        tap();
        TestMirror.waitUntil(() -> text(R.id.progress_desc).matches("[1-9]\\d*%"));

        // An intent without an action must not disturb the running download.
        mgr.startReceive(activity, new Intent()); // no action: ignored
        mgr.startReceive(activity, new Intent(GoogleInstallerMgr.ACTION_CLOSED_TASK));
        mirror.gate.countDown();
        // Releasing the gate lets the cut download end, after which the partial zip is expected to
        // be deleted.
        TestMirror.waitUntil(() -> !new File(root, "gapps7.zip").exists());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已取消安装", text(R.id.download_status_desc));
        assertEquals("开始安装", text(R.id.startInstall));
    }

    private void tap() {
        // The same button starts, cancels and confirms, depending on its current label.
        activity.findViewById(R.id.startInstall).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The button reads 取消安装 from the tap until the install ends. */
    private void installEnds() throws InterruptedException {
        TestMirror.waitUntil(() -> !text(R.id.startInstall).equals("取消安装"));
    }
}
