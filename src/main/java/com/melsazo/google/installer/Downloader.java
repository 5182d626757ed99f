/*
 * Downloads one URL to a file path on a new thread and reports progress, completion, errors and
 * cancellation to an OnDownloaderCallback. The worker thread only updates the size fields and
 * sends message codes to handler, and handleMessage turns each code into a listener call. As a
 * result the listener runs on the thread whose looper was current when the Downloader was built.
 * Cancellation is a volatile flag that removeDownloadTask sets and the copy loop checks after each
 * chunk is written.
 */
package com.melsazo.google.installer;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.melsazo.google.installer.listener.OnDownloaderCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载类
 *
 * 功能:
 * 1.文件下载
 * 2.取消下载
 *
 * 关于断点续传,暂时无解决方案
 *
 */
public class Downloader {

    /**
     * 下载默认使用HttpURLConnection的方式
     * */

    /**
     * 任务开关
     * */
    private volatile boolean mIsCancel;

    /**
     * Message codes passed from the download thread to handler as msg.what.
     */
    private final static int PROGRESS = 1;  // 下载中
    private final static int COMPLETE = 2;   // 下载完成
    private final static int ERROR = 3;      // 下载错误
    private final static int START = 4;      //开始下载
    private final static int CANCEL = 5;     // 取消下载

    /**
     * 保存文件路径
     * */
    private String mPath;

    /**
     * 设置下载的url
     */
    private String mDownloadUrl;

    /**
     * 连接器
     * */
    private HttpURLConnection mConnection;

    /**
     * 文件总大小
     */
    private int mTotalSize;

    /**
     * 下载文件大小
     */
    private int mCurrentSize;

    private OnDownloaderCallback mDownloadStatusListener;


    /**
     * 下载文件。
     */
    public void startDownloadApk(String downloadUrl, String path,
                                 OnDownloaderCallback downloadStatusListener) {

        // These fields are read later by onDownload on the new thread and by handler when it
        // reports the finished path.
        mDownloadUrl = downloadUrl;
        mPath = path;
        mDownloadStatusListener = downloadStatusListener;

        // 新建线程,执行下载任务
        new Thread(new Runnable() {
            @Override
            public void run() {
                onDownload();
            }
        }).start();

    }

    /**
     * 下载文件
     * */
    private void onDownload() {

        try {
            // Cleared at the start of each run so a flag left from an earlier cancel does not stop
            // this one; the byte count is reset for the same reason.
            mIsCancel = false;

            /**下载属性重新设置**/
            mCurrentSize = 0;//下载文件大小

            //新建连接对象
            mConnection = (HttpURLConnection) new URL(mDownloadUrl).openConnection();
            //设置连接超时
            mConnection.setConnectTimeout(8 * 1000);
            //设置读取超时
            mConnection.setReadTimeout(8 * 1000);

            //连接

            int responseCode = mConnection.getResponseCode();
            // Any status other than 200 ends the run with ERROR before the output file is created.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                handler.sendEmptyMessage(ERROR);
                return;
            }

            //获取文件总大小
            mTotalSize = mConnection.getContentLength();

            //获取文件的输入流
            InputStream is = mConnection.getInputStream();

            //获取文件的输出流
            FileOutputStream fos = new FileOutputStream(mPath);


            //设置byte,用来缓存文件
            byte[] bytes = new byte[1024 * 10];

            //len,每次读出的字节数
            int len = 0;

            // Each chunk of up to 10 KB is written and counted before the cancel check, so a
            // cancel is seen only after the current read returns; one PROGRESS message is sent per
            // chunk.
            while ((len = is.read(bytes)) != -1) {
                //将读出的len个字节写出
                fos.write(bytes, 0, len);

                //将mCurrentSize累加
                mCurrentSize = mCurrentSize + len;

                // On cancel the partial file is closed and deleted, and CANCEL is sent instead of
                // COMPLETE.
                if (mIsCancel) {
                    fos.flush();
                    is.close();
                    fos.close();
                    deleteDownloadFile();
                    mConnection.disconnect();
                    handler.sendEmptyMessage(CANCEL);
                    return;
                }

                handler.sendEmptyMessage(PROGRESS);
            }

            fos.flush();
            is.close();
            fos.close();
            mConnection.disconnect();
            handler.sendEmptyMessage(COMPLETE);
        } catch (IOException e) {
            // Failures to connect, read or write, including the 8-second connect and read
            // timeouts, are all reported as ERROR.
            e.printStackTrace();
            handler.sendEmptyMessage(ERROR);
        }


    }

    /**
     * 不要在外边调用这个参数
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case START:
                    break;
                case PROGRESS:
                    // getContentLength gives -1 when the server sends no length, so no percentage
                    // is reported in that case.
                    if (mTotalSize <= 0) {
                        break; // 服务器未给出文件总大小
                    }
                    // The percentage is truncated: 5,000 of 12,000 bytes gives 0.4167 * 100 =
                    // 41.67, reported as 41.
                    int num = (int) (((float) mCurrentSize / mTotalSize) * 100);
                    mDownloadStatusListener.downloadProgress(num);
                    break;
                case COMPLETE:
                    mDownloadStatusListener.downloadComplete(mPath);
                    break;
                case ERROR:
                    mDownloadStatusListener.downloadError("");
                    break;
                case CANCEL:
                    mDownloadStatusListener.cancelTask();
                    break;
            }

        }
    };


    /**
     * 移除下载任务
     * */
    public void removeDownloadTask() {
        // Until onDownload has opened a connection, the call returns without setting the flag;
        // afterwards the copy loop sees it on its next chunk.
        if (mConnection == null) {
            return;
        }

        //下载任务结束
        mIsCancel = true;
    }

    /**
     * 删除已经下载的文件
     * */
    private void deleteDownloadFile() {

        // With no path set there is no file to delete.
        if (mPath == null || mPath.equals("")) {
            return;
        }

        File file = new File(mPath);
        if (file.exists()) {
            file.delete();
        }

    }


}
