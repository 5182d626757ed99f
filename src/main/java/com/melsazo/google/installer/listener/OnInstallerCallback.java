package com.melsazo.google.installer.listener;

public interface OnInstallerCallback {

    /**
     * This interface defines no event codes or their meanings.
     */
    void callback(int eventCode);

}
