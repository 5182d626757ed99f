/*
 * Contract through which a downloader reports start, cancellation, percentage progress, an error
 * message and the finished file's path.
 */
package com.melsazo.google.installer.listener;

public interface OnDownloaderCallback {

    void startDownload();

    void cancelTask();

    void downloadProgress(int percent);

    void downloadError(String errorMsg);

    void downloadComplete(String path);

}
