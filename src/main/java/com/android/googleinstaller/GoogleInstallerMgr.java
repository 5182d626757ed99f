/*
 * Downloads a zip of Google service packages, unpacks and installs it, and reports every stage to
 * GoogleInstallUI. init must run first: it creates the UI handler, decides which install path the
 * ROM takes, sets the storage root and connects the UI's install and cancel callbacks. start, or
 * startReceive with ACTION_NEW_TASK, must then set the download URL and path before the install
 * click. That click resets the folder and starts a Downloader, whose completion callback branches
 * either to onInstall (unzip, collect APKs, Installer on a worker thread) or to onSuInstall (a
 * script run through su). mTotalProgress carries one 0–100 value shared across these stages.
 */
package com.android.googleinstaller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melsazo.google.installer.Downloader;
import com.melsazo.google.installer.Installer;
import com.melsazo.google.installer.ZipUtils;
import com.melsazo.google.installer.listener.OnDialogCallback;
import com.melsazo.google.installer.listener.OnDownloaderCallback;
import com.melsazo.google.installer.listener.OnInstallerCallback;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class GoogleInstallerMgr {

    private static final String TAG = "GoogleInstaller";
    /**
     * checkGoogleAppInstalled returns true only when both of these package names are installed.
     */
    private static final String TAG_APP_STORE = "com.android.vending";//google play
    private static final String TAG_APP_SERVICE = "com.google.android.gms";//谷歌服务;
    private static final String ZIP_URL_HOST = "http://res.gapps-mirror.example/zip";
    /**
     * The same archive name is appended to both the host and mRootPath, and start picks gapps7.zip
     * on API 24 and above.
     */
    public static final String ZIP_URL_5 = "/gapps.zip";
    public static final String ZIP_URL_7 = "/gapps7.zip";
    /**
     * Intent actions that startReceive dispatches on; any other action is ignored.
     */
    public static final String ACTION_NEW_TASK = "android.intent.action.NEW_TASK";
    public static final String ACTION_CLOSED_TASK = "android.intent.action.CLOSE_TASK";

    // 当前安装进度
    private int mTotalProgress;
    // 要安装的APK个数
    private int mCount;
    // 初始化handler
    private Handler mUiHandler;

    /**
     * Worker thread created by onInstall. reset interrupts it only while it is in the WAITING
     * state and leaves it alone in any other state.
     */
    private Thread mThread;
    // 界面UI
    private GoogleInstallUI mGoogleInstallUI;
    // 下载器
    private Downloader mDownloader;
    // 安装器
    private Installer mInstaller;
    private Activity mActivity;
    // 文件资源根路径
    private String mRootPath;
    /**
     * Both are set only by start, so an install click before start hands nulls to the Downloader.
     */
    private String mDownloadPath, mDownloaderUrl;
    // 安装的APK列表
    private List<String> mInstallList;
    // 区分ROM版本，新版本使用非ROOT安装
    private boolean mIsNewVersion;

    private static GoogleInstallerMgr mInstance;
    private static final Object mSyncObj = new Object();

    /**
     * Creates the single instance lazily under mSyncObj, so concurrent first calls build only one
     * object.
     */
    public static GoogleInstallerMgr getInstance() {
        synchronized (mSyncObj) {
            if (mInstance == null) {
                mInstance = new GoogleInstallerMgr();
            }
        }
        return mInstance;
    }

    public void init(Activity activity) {
        // Bound to the calling thread's looper. The dialogs and error handling posted through it
        // run there, so init belongs on the main thread.
        mUiHandler = new Handler();
        mActivity = activity;
        mIsNewVersion = isNewVersion();
        mRootPath = mActivity.getExternalFilesDir(null).getAbsolutePath() + "/google";
        // Below API 24 the emulated-storage prefix is rewritten, e.g.
        // "/storage/emulated/0/Android/data/x/files/google" becomes
        // "/sdcard/Android/data/x/files/google". The zip is saved under this root.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mRootPath = mRootPath.replace("/storage/emulated/0", "/sdcard");
        }
        mGoogleInstallUI = new GoogleInstallUI(mActivity);
        mGoogleInstallUI.setDialogListener(mOnDialogCallback);
        mGoogleInstallUI.show();
    }

    public void startReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        if (GoogleInstallerMgr.ACTION_NEW_TASK.equals(intent.getAction())) {
            start(context, intent.getStringExtra("packageName"));
        } else if (GoogleInstallerMgr.ACTION_CLOSED_TASK.equals(intent.getAction())) {
            cancelInstall();
        }
    }

    /**
     * packageName is only checked for null; the log line prints fixed text.
     */
    public void start(Context context, String packageName) {
        if (context == null || packageName == null) {
            return;
        }
        Log.i(TAG, "start packageName");
        try {
            // Build.VERSION_CODES.N is 24. On API 25, for example, the download path becomes
            // mRootPath + "/gapps7.zip" and the URL ends in "/gapps7.zip".
            String path = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? ZIP_URL_7 : ZIP_URL_5;
            mDownloadPath = mRootPath + path;
            mDownloaderUrl = ZIP_URL_HOST + path;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called before every download and after every error: it zeroes progress, interrupts a waiting
     * worker and empties the root folder.
     */
    private void reset() {
        mTotalProgress = 0;
        if (mThread != null && mThread.getState() == Thread.State.WAITING) {
            mThread.interrupt();
        }
        if (mRootPath != null) {
            File root = new File(mRootPath);
            deleteDirFile(root);
            // deleteDirFile also removes the root directory itself, so it is recreated here as an
            // empty folder.
            root.mkdir();
        }
    }

    private void installError() {
        // Posted to the UI handler because the worker thread and the downloader both call this. It
        // shows the error, drops the download task and the pending installs, and then deletes the
        // downloaded and unpacked files through reset.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mGoogleInstallUI != null) {
                    mGoogleInstallUI.setCurrentStatus(GoogleInstallUI.STATUS_ERROR);
                }
                if (mDownloader != null) {
                    mDownloader.removeDownloadTask();
                }
                if (mInstaller != null) {
                    mInstaller.clearInstall();
                }
                reset();
            }
        });
    }

    /**
     * Runs on the caller's thread and stops the downloader and installer before it changes the
     * status.
     */
    private void cancelInstall() {
        if (mDownloader != null) {
            mDownloader.removeDownloadTask();
        }
        if (mInstaller != null) {
            mInstaller.clearInstall();
        }
        if (mGoogleInstallUI != null) {
            // Only while the status is UN_ZIP is the static ZipUtils.isCancelUnZip flag raised;
            // this method does not clear it again.
            if (mGoogleInstallUI.getStatus() == GoogleInstallUI.STATUS_UN_ZIP) {
                ZipUtils.isCancelUnZip = true;
            }
            mGoogleInstallUI.setCurrentStatus(GoogleInstallUI.STATUS_CANCEL);
        }
    }

    /**
     * 安装完成后dialog
     */
    private void showDialog() {
        // Builds a dialog that cannot be dismissed by back or outside touch. The left button
        // finishes the activity, and the right one sends a property write through execCommand.
        View dialogView = LayoutInflater.from(mActivity).inflate(R.layout.dialog_layout, null);
        TextView dialogDesc = dialogView.findViewById(R.id.dialog_desc);
        Button left = dialogView.findViewById(R.id.cancel);
        Button right = dialogView.findViewById(R.id.reboot);
        dialogDesc.setText("安装成功，请重新启动模拟器");
        right.setText("立即重启");
        left.setText("稍后重启");
        Dialog googleDialog = new Dialog(mActivity, R.style.dialog);
        googleDialog.setCanceledOnTouchOutside(false);
        googleDialog.setCancelable(false);
        googleDialog.setContentView(dialogView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        googleDialog.show();
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
        });
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs on the click thread, and execCommand blocks until the sh process exits.
                execCommand("sh", "setprop call.reboot null");
            }
        });
    }

    /**
     * 非ROOT安装
     */
    private void onInstall(final String path) {
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing zip goes straight to the error state.
                    if (!(new File(path)).exists()) {
                        installError();
                        return;
                    }
                    String upZipFilePath = mRootPath + "/zipFile";
                    // A false result, cancellation included, ends the thread without calling
                    // installError, so the status stays whatever cancelInstall or the unzip code
                    // left.
                    if (!ZipUtils.upZipFile(new File(path), upZipFilePath)) {
                        return;
                    }
                    if (mGoogleInstallUI != null) {
                        // Fixed progress points: 56 after unzip, 60 after the APK scan.
                        mTotalProgress = 56;
                        mGoogleInstallUI.setProgress(mTotalProgress);
                    }
                    // 搜索要安装的安装包
                    mInstallList = new ArrayList<>();
                    File file = new File(upZipFilePath);
                    if (file.exists()) {
                        findFile(file);
                    }
                    if (mGoogleInstallUI != null) {
                        mTotalProgress = 60;
                        mGoogleInstallUI.setProgress(mTotalProgress);
                        mGoogleInstallUI.setCurrentStatus(GoogleInstallUI.STATUS_INSTALL);
                    }
                    if (mInstallList.isEmpty()) {
                        installError();
                    } else {
                        // 开始安装资源文件
                        mInstaller = new Installer();
                        // mCount is the value installPackages returns, and the callback reports
                        // how many packages have finished.
                        mCount = mInstaller.installPackages(mActivity, mUiHandler, mInstallList, new OnInstallerCallback() {
                            @Override
                            public void callback(int finished) {
                                if (mGoogleInstallUI == null) {
                                    return;
                                }
                                // -1 comes from installPackages itself, before mCount is set
                                if (finished == -1) {
                                    installError();
                                    return;
                                }
                                // Installs fill the range 60–100, with the multiply done before
                                // the integer divide. With mCount 4: finished 1 gives 60 + 40 / 4
                                // = 70, and finished 4 gives 100.
                                mTotalProgress = 60 + 40 * finished / mCount;
                                mGoogleInstallUI.setProgress(mTotalProgress);
                                // Success is shown only once finished equals mCount.
                                if (mCount == finished) {
                                    mGoogleInstallUI.setCurrentStatus(GoogleInstallUI.STATUS_SUCCESS);
                                    Toast.makeText(mActivity, "Google框架安装成功", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception in the worker ends in installError, which posts the cleanup to
                    // the UI handler.
                    installError();
                }
            }
        });
        mThread.start();
    }

    /**
     * 搜索要安装的安装包
     */
    private void findFile(File file) {
        // Walks the tree depth first and appends every file whose name ends in ".apk"
        // (case-sensitive) to mInstallList. A null listFiles result throws and is only logged,
        // which stops the scan of that directory.
        try {
            if (file == null || !file.exists() || !file.isDirectory()) {
                return;
            }
            for (File childFile : file.listFiles()) {
                if (childFile.isFile()) {
                    String fileName = childFile.getName();
                    if (fileName.endsWith(".apk")) {
                        mInstallList.add(childFile.getAbsolutePath());
                    }
                } else if (childFile.isDirectory()) {
                    findFile(childFile);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * root安装
     */
    private void onSuInstall(final String path) {
        ThreadPool.asyncRun(new ThreadPool.AsyncRunnable() {
            @Override
            public void run() {
                // One su session deletes the old /mnt/temp/gapps, unzips the archive over
                // /mnt/temp, opens permissions recursively, and runs install.sh from inside gapps.
                String shell = "rm -r /mnt/temp/gapps;unzip -o " + path + " -d /mnt/temp/;" +
                        "chmod -R 0777 /mnt/temp/gapps;cd /mnt/temp/gapps;./install.sh";
                int resultCode = execCommand("su", shell);
                // Exit codes 0 and 1 both count as success. The -1 that execCommand returns on
                // failure, and any other code, count as an error.
                if (resultCode == 0 || resultCode == 1) {
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only the dialog is posted to the UI handler. setCurrentStatus is
                            // called from the pool thread because it posts to its view itself.
                            showDialog();
                        }
                    });
                    mGoogleInstallUI.setCurrentStatus(GoogleInstallUI.STATUS_SUCCESS);
                } else {
                    mGoogleInstallUI.setCurrentStatus(GoogleInstallUI.STATUS_ERROR);
                }
            }
        });
    }

    /**
     * 通过指定shell执行命令
     *
     * @param shell   要启动的shell
     * @param command 写入shell的命令
     * @return 进程退出码，出错时为-1
     */
    private int execCommand(String shell, String command) {
        // Starts the given shell and writes the command to its stdin with no trailing newline.
        // Closing stdin gives the shell end of input, so it runs the command and exits, and
        // waitFor can return. writeBytes sends only the low byte of each char.
        Process process = null;
        DataOutputStream dataOutputStream = null;
        try {
            process = Runtime.getRuntime().exec(shell);
            dataOutputStream = new DataOutputStream(process.getOutputStream());
            dataOutputStream.writeBytes(command);
            dataOutputStream.flush();
            dataOutputStream.close();
            int resultCode = process.waitFor();
            process.destroy();
            return resultCode;
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 区分ROM版本
     */
    private boolean isNewVersion() {
        // Reads phone.version and falls back to ro.product.cversion when it is null or empty.
        String valueStr = getProperty("phone.version");
        if (valueStr == null || valueStr.equals("")) {
            valueStr = getProperty("ro.product.cversion");
        }
        // An empty value counts as 0, so on API 22 or 25 the result is true only if a version
        // number is present. On API 25, for example, 400004500 gives true and 400004499 gives
        // false, while API 28 and above always gives true.
        int version = valueStr.isEmpty() ? 0 : Integer.parseInt(valueStr);
        return (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1 && version >= 400004500) ||
                (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 && version >= 301110000) ||
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * 反射获取系统属性
     */
    private String getProperty(String property) {
        String ret = "";
        try {
            // Calls the hidden SystemProperties.get(String) through reflection. Passing the Class
            // object as the receiver works because get is static, and the receiver is ignored.
            Class<?> systemProperties = mActivity.getClassLoader().loadClass
                    ("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            ret = ((String) get.invoke(systemProperties, property));
        } catch (IllegalArgumentException iae) {
            // IllegalArgumentException is rethrown; every other failure gives "".
            throw iae;
        } catch (Exception e) {
            ret = "";
        }
        return ret;
    }

    /**
     * 检测是否安装谷歌资源
     */
    private static boolean checkGoogleAppInstalled(Context context) {
        if (context == null) {
            return false;
        }
        List<PackageInfo> pkgList = context.getPackageManager().getInstalledPackages(0);
        if (pkgList == null || pkgList.isEmpty()) {
            return false;
        }
        boolean haveAppService = false, haveAppStore = false;
        // Both flags persist across entries, so package order doesn't matter, and the loop returns
        // as soon as both packages have been seen.
        for (int i = 0; i < pkgList.size(); i++) {
            if (TAG_APP_SERVICE.equals(pkgList.get(i).packageName)) {
                haveAppService = true;
            }
            if (TAG_APP_STORE.equals(pkgList.get(i).packageName)) {
                haveAppStore = true;
            }
            if (haveAppStore && haveAppService) {
                return true;
            }
        }
        return false;
    }

    /**
     * 删除指定文件夹下所有文件
     *
     * @param file 要删除的文件夹
     */
    private void deleteDirFile(File file) {
        // Deletes children depth first and then the directory itself. That final delete still runs
        // after an exception has been caught. A missing path or a plain file is left untouched.
        try {
            if (file == null || !file.exists() || !file.isDirectory()) {
                return;
            }
            for (File childFile : file.listFiles()) {
                if (childFile.isFile()) {
                    childFile.delete();
                } else if (childFile.isDirectory()) {
                    deleteDirFile(childFile);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        file.delete();
    }

    private OnDialogCallback mOnDialogCallback = new OnDialogCallback() {
        @Override
        public void onClickInstall() {
            // The download goes ahead on the newer-ROM path or when /system/bin/su exists.
            // Otherwise the user gets a toast and the NO_ROOT state.
            File suFile = new File("/system/bin/su");
            if (mIsNewVersion || suFile.exists()) {
                reset();
                mDownloader = new Downloader();
                // The result arrives in mOnDownloaderCallback. reset runs first, so the download
                // lands in an empty root folder.
                mDownloader.startDownloadApk(mDownloaderUrl, mDownloadPath, mOnDownloaderCallback);
            } else {
                Toast.makeText(mActivity, "请开启ROOT权限", Toast.LENGTH_SHORT).show();
                mGoogleInstallUI.setCurrentStatus(GoogleInstallUI.STATUS_NO_ROOT);
            }
        }

        @Override
        public void onClickCancel() {
            cancelInstall();
        }
    };

    private OnDownloaderCallback mOnDownloaderCallback = new OnDownloaderCallback() {
        @Override
        public void startDownload() {
            if (mGoogleInstallUI != null) {
                mTotalProgress = 0;
                mGoogleInstallUI.setProgress(mTotalProgress);
            }
        }

        @Override
        public void downloadProgress(int progress) {
            if (mGoogleInstallUI != null) {
                // The download fills 0–50 on the newer-ROM path and 0–90 on the su path. Reported
                // progress 60, for example, gives 30 or 54.
                mTotalProgress = mIsNewVersion ? progress / 2 : progress * 9 / 10;
                mGoogleInstallUI.setProgress(mTotalProgress);
            }
        }

        @Override
        public void downloadComplete(String path) {
            if (mGoogleInstallUI != null) {
                // Completion sets progress to 50 or 90 and branches on the same flag. Without a UI
                // object, nothing is installed.
                mTotalProgress = mIsNewVersion ? 50 : 90;
                mGoogleInstallUI.setProgress(mTotalProgress);
                if (mIsNewVersion) {
                    mGoogleInstallUI.setCurrentStatus(GoogleInstallUI.STATUS_UN_ZIP);
                    onInstall(path);
                } else {
                    mGoogleInstallUI.setCurrentStatus(GoogleInstallUI.STATUS_SU_INSTALL);
                    onSuInstall(path);
                }
            }
        }

        @Override
        public void downloadError(String path) {
            installError();
        }

        @Override
        public void cancelTask() {
            // dismiss only sets STATUS_CANCEL.
            if (mGoogleInstallUI != null)
                mGoogleInstallUI.dismiss();
        }
    };
}
