/*
 * Two-method callback for an install click and a cancel click.
 */
package com.melsazo.google.installer.listener;

public interface OnDialogCallback {

    void onClickInstall();

    void onClickCancel();

}
