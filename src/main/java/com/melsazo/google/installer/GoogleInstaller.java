/*
 * Drives the whole flow of fetching an archive of packages, unpacking it and installing every APK
 * in it, while one dialog shows a combined 0 to 100 progress. start does nothing when both
 * packages named by TAG_APP_STORE and TAG_APP_SERVICE are installed; otherwise it picks an archive
 * by SDK level and shows the dialog. The install button calls reset and a new Downloader. The
 * download callback unpacks the file on a new thread, collects .apk paths with findFile and passes
 * them to an Installer. Progress is split as 50 for download, 6 for unpacking, 4 for listing and
 * 40 for installing. init must run before start, which relies on the context, folder and handler
 * that init sets.
 */
package com.melsazo.google.installer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.melsazo.google.installer.listener.OnDialogCallback;
import com.melsazo.google.installer.listener.OnDownloaderCallback;
import com.melsazo.google.installer.listener.OnInstallerCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GoogleInstaller {

    private final static String TAG = "GoogleInstaller";

    /*
     * 启动标识
     */
    public final static String ACTION_NEW_TASK = "android.intent.action.NEW_TASK";

    public final static String ACTION_CLOSED_TASK = "android.intent.action.CLOSE_TASK";

    private static final String TAG_APP_STORE = "com.android.vending"; // GMS商店

    private static final String TAG_APP_SERVICE = "com.google.android.gms"; // GMS服务

    public static final String ZIP_URL_5 = "/gapps.zip";

    public static final String ZIP_URL_7 = "/gapps7.zip";

    private static final String ZIP_URL_HOST = "http://downloads.example/zip";

    private String mDownloaderUrl,mRootPath,mDownloadPath;

    private Downloader mDownloader;

    private Installer mInstaller;

    private List<String> mInstallList;

    // 要安装的APK个数
    private int mCount;

    private int mTotalProgress;

    private static GoogleInstaller mInstance;

    private static final Object mSyncObj = new Object();

    private Context mContext;

    private GoogleInstallDialog mGoogleInstallDialog;

    private Handler mUiHandler;


    /**
     * One shared instance, created on the first call while holding mSyncObj.
     */
    public static GoogleInstaller getInstance(){

        synchronized (mSyncObj) {

            if (mInstance == null) {
                mInstance = new GoogleInstaller();
            }

            return mInstance;

        }

    }

    public void init(Context pContext){

        // The Handler binds to the calling thread's looper, and installError and the Installer
        // callbacks run through it, so init belongs on the thread that owns the UI.
        mUiHandler = new Handler();

        mContext = pContext;

        // Everything is downloaded and unpacked under this folder, and reset deletes it whole.
        mRootPath = mContext.getExternalCacheDir().getAbsolutePath() + "/google";


    }

    public void startReceive(Context pContext, Intent pIntent){

        if (pContext == null || pIntent == null) {
            return;
        }

        // The package name comes from the intent extra named packageName; any other action is
        // ignored.
        if (ACTION_NEW_TASK.equals(pIntent.getAction())) {

            start(pContext, pIntent.getStringExtra("packageName"));

        }else if (ACTION_CLOSED_TASK.equals(pIntent.getAction())) {

            cancelInstall();

        }

    }

    public void start(Context context, String packageName){

        if (context == null) {
            return;
        }

        if (packageName == null) {
            return;
        }

        Log.i(TAG, "start packageName");

        try {

            // Nothing is shown when both target packages are already present.
            if (checkGoogleAppInstalled(mContext)) {
                Log.i(TAG, "check google is installed");
                return;
            }

            // 准备Gapp包的url和下载路径
            String zipUrl = ZIP_URL_5;
            // API 24 and newer get ZIP_URL_7 and older versions get ZIP_URL_5; the same suffix
            // names both the remote file and the local copy under mRootPath.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                zipUrl = ZIP_URL_7;
            }
            mDownloadPath = mRootPath + zipUrl;
            mDownloaderUrl = ZIP_URL_HOST + zipUrl;


            // An empty name passes the null check but shows nothing, and while a dialog exists a
            // second start creates no new one.
            if (!packageName.isEmpty()) {

                if (mGoogleInstallDialog == null) {

                    Log.d(TAG,"installer show!");

                    mGoogleInstallDialog = new GoogleInstallDialog(mContext);
                    mGoogleInstallDialog.setDialogListener(mOnDialogCallback);
                    mGoogleInstallDialog.show();

                }

            }
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Deletes mRootPath with everything in it and recreates it empty, so files from an earlier
     * attempt are not installed again and the download folder exists.
     */
    private void reset(){

        mTotalProgress = 0;

        if (mRootPath != null) {
            File root = new File(mRootPath);
            deleteDirFile(root);
            root.mkdir();
        }

    }

    private void deleteDirFile(File root){

        try {

            // Files are removed before their folder, because File.delete only removes directories
            // that are empty.
            if (root != null && root.exists() && root.isDirectory()) {

                for (File file : root.listFiles()) {
                    if (file.isFile()) {
                        file.delete();
                    } else if(file.isDirectory()) {
                        deleteDirFile(file);
                    }
                }
            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        root.delete();

    }

    private void installError(){
        // Posted to mUiHandler because it is called from the download handler, the install thread
        // and Installer callbacks; it shows the retry view, stops any download, clears the
        // Installer's list and wipes the folder.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {

                if (mGoogleInstallDialog != null) {
                    mGoogleInstallDialog.showError();
                }
                if (mDownloader != null) {
                    mDownloader.removeDownloadTask();// 如果正在下载，将取消下载动作
                }
                if (mInstaller != null) {
                    mInstaller.clearInstall();// 清空安装包列表
                }
                reset();
            }
        });

    }

    /**
     * Dialog传过来的取消事件
     */
    private void cancelInstall() {

        // Setting the dialog to null makes the download and install callbacks stop reporting, and
        // lets a later start build a new dialog.
        if (mGoogleInstallDialog != null) {
            mGoogleInstallDialog.dismiss();
            mGoogleInstallDialog = null;
        }
        if (mDownloader != null) {
            mDownloader.removeDownloadTask();// 如果正在下载，将取消下载动作
        }
        if (mInstaller != null) {
            mInstaller.clearInstall();// 清空安装包列表
        }

    }

    private OnDialogCallback mOnDialogCallback =new OnDialogCallback() {
        @Override
        public void onClickInstall() {
            reset();
            // A new Downloader for each attempt; reset has just recreated the folder that
            // FileOutputStream writes into.
            mDownloader = new Downloader();
            mDownloader.startDownloadApk(mDownloaderUrl, mDownloadPath, mOnDownloaderCallback);
        }
        @Override
        public void onClickCancel() {
            cancelInstall();
        }
    };

    private OnDownloaderCallback mOnDownloaderCallback = new OnDownloaderCallback() {
        @Override
        public void startDownload() {
            if (mGoogleInstallDialog != null) {
                mTotalProgress = 0;
                mGoogleInstallDialog.setProgress(mTotalProgress);

            }

        }

        @Override
        public void downloadProgress(int progress) {
            if (mGoogleInstallDialog != null) {
                // The download fills the first half, so 70% downloaded shows as 35.
                mTotalProgress = progress / 2;// 下载占50%
                mGoogleInstallDialog.setProgress(mTotalProgress);
            }

        }

        @Override
        public void downloadComplete(String path) {
            if (mGoogleInstallDialog != null) {
                mTotalProgress = 50;
                mGoogleInstallDialog.setProgress(mTotalProgress);
                // Installing starts only while a dialog is still open, so a cancelled run stops
                // after the download.
                onInstall(path);
            }

        }

        @Override
        public void downloadError(String error) {

            installError();

        }

        @Override
        public void cancelTask() {

        }
    };

    /**
     * 安装
     *
     * @param path 安装包文件路径
     * */
    private void onInstall(final String path) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                try {

                    // A missing archive is reported as an error instead of being unpacked.
                    if (!new File(path).exists()) {
                        // 未下载文件
                        installError();
                        return;
                    }

                    // The archive is unpacked beside itself in mRootPath; findFile also meets the
                    // zip there but skips it, since only names ending in .apk are listed.
                    ZipUtils.upZipFile(new File(path), mRootPath);// 解压

                    if (mGoogleInstallDialog != null) {
                        // 解压占用6%进度
                        mTotalProgress = 50 + 6;
                        mGoogleInstallDialog.setProgress(mTotalProgress);
                    }

                    // A fresh list for each run, which findFile fills recursively through this
                    // field.
                    mInstallList = new ArrayList<>();
                    File rootFile = new File(mRootPath);
                    if (rootFile.exists()) {
                        findFile(rootFile);
                    }

                    if (mGoogleInstallDialog != null) {
                        // 计算安装包占用4%进度
                        mTotalProgress = 50 + 6 + 4;
                        mGoogleInstallDialog.setProgress(mTotalProgress);
                    }

                    if (mInstallList.isEmpty()) {
                        installError();
                        return;
                    }

                    mInstaller = new Installer();
                    // The return value is stored in mCount and used as the total in the callback
                    // below.
                    mCount = mInstaller.installPackages(mContext, mUiHandler, mInstallList, new OnInstallerCallback() {

                        @Override
                        public void callback(int installedCount) {

                            if (mGoogleInstallDialog == null) {
                                return;
                            }

                            // A count of -1 is treated as a failed install and takes the error
                            // path.
                            if (installedCount == -1) {
                                installError();
                                return;
                            }

                            // 安装包安装占用剩余40%进度(50+6+4=60)
                            mTotalProgress = 60 + 40*installedCount/mCount;
                            // The remaining 40 points are shared out with integer division: 3 of 7
                            // installed gives 60 + 120 / 7 = 60 + 17 = 77.
                            mGoogleInstallDialog.setProgress(mTotalProgress);

                            // When every package is installed, the dialog closes and the Installer
                            // is told to unregister its broadcast receiver.
                            if (mCount == installedCount) {
                                mGoogleInstallDialog.dismiss();
                                mInstaller.unRegisterBroadcast(mContext);
                                Toast.makeText(mContext, "Google框架安装成功", Toast.LENGTH_LONG).show();
                            }

                        }
                    });


                } catch (Exception e) {

                    // Any failure while unpacking, listing or starting the Installer takes the
                    // same error path.
                    e.printStackTrace();
                    installError();

                }

            }
        }).start();

    }

    /**
     * 遍历目录
     * */
    private void findFile(File root){

        try {

            if (root == null || !root.exists() || !root.isDirectory()) {
                return;
            }

            // Folders are searched recursively; if listFiles returns null it throws into the
            // catch, and the list keeps whatever was found before.
            for (File file : root.listFiles()) {
                if (file.isFile()) {
                    if (file.getName().endsWith(".apk")) {
                        mInstallList.add(file.getAbsolutePath());
                    }
                } else if(file.isDirectory()) {
                    findFile(file);
                }
            }


        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    private static boolean checkGoogleAppInstalled(Context context) {

        if (context == null) {
            return false;
        }

        // Scans every installed package and returns true as soon as both names have been seen, in
        // either order.
        List<PackageInfo> pinfo = context.getPackageManager().getInstalledPackages(0);
        if (pinfo == null || pinfo.isEmpty()) {
            return false;
        }

        boolean haveAppStore = false;
        boolean haveAppService = false;

        for (int i = 0; i < pinfo.size(); i++) {
            if (TAG_APP_SERVICE.equals(pinfo.get(i).packageName)) {
                haveAppService = true;
            }

            if (TAG_APP_STORE.equals(pinfo.get(i).packageName)) {
                haveAppStore = true;
            }

            if (haveAppStore && haveAppService) {
                return true;
            }
        }

        return false;
    }

}
