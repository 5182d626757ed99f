package com.melsazo.google.installer.listener;

public interface OnInstallerCallback {

    /**
     * @param installedCount how many APKs have started to install, or -1 on an error
     */
    void callback(int installedCount);

}
