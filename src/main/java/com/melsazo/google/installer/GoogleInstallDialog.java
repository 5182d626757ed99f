/*
 * Builds and shows a non-cancellable dialog with install, no-install and cancel buttons and a
 * progress bar, from a layout looked up by name at run time. Button clicks are forwarded to an
 * OnDialogCallback, and the install button first switches the dialog to its installing view.
 * setProgress can be called from any thread because it posts to a Handler bound to the thread that
 * built the dialog. showError changes views directly and so must be called on that thread.
 */
package com.melsazo.google.installer;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melsazo.google.installer.listener.OnDialogCallback;

public class GoogleInstallDialog extends Dialog implements OnClickListener {

    private Context mContext;

    private LinearLayout installing_layout;

    private LinearLayout install_layout;

    private ProgressBar progressBar;

    private TextView progress_tv,title_tv;

    private OnDialogCallback mOnDialogCallback;

    private Handler mHandler;

    /**
     * The style is looked up by the name dialog in the host package; getIdentifier gives 0 when
     * the package has no such style.
     */
    public GoogleInstallDialog(Context context) {
        // dialog默认样式文件应该放在自己自己的包内
        super(context, getResId(context, "style", "dialog"));

        mContext = context;

        // Handler() binds to the looper of the constructing thread, which is where setProgress
        // updates run.
        mHandler = new Handler();

        initView();

    }

    public void setDialogListener(OnDialogCallback listener) {

        mOnDialogCallback = listener;

    }


    /**
     * Every view is found by resource name through getResId rather than by generated ids, so the
     * layout must use exactly these id names.
     */
    private void initView() {

        final View dialogView = View.inflate(mContext,
                getResId(mContext, "layout", "google_install_dialog_layout"),
                null);
        dialogView.findViewById(getResId(mContext, "id", "cancel_install_btn")).setOnClickListener(this);
        dialogView.findViewById(getResId(mContext, "id", "no_install_btn")).setOnClickListener(this);
        dialogView.findViewById(getResId(mContext, "id", "install_btn")).setOnClickListener(this);
        title_tv = dialogView.findViewById(getResId(mContext, "id", "title_tv"));
        progress_tv = dialogView.findViewById(getResId(mContext, "id", "progress_tv"));
        installing_layout = dialogView.findViewById(getResId(mContext, "id", "installing_layout"));
        install_layout = dialogView.findViewById(getResId(mContext, "id", "install_layout"));

        progressBar = dialogView
                .findViewById(getResId(mContext, "id", "progressBar"));
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(dialogView);
        // The dialog is shown here, inside the constructor, so creating one also displays it.
        show();
        // 如果是横屏将宽度减小
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            Window window = this.getWindow();
            if (window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                // In landscape the width becomes the screen width divided by 2.5, i.e. 40%: 1920
                // pixels gives 768.
                lp.width = (int) (dm.widthPixels / 2.5);
                window.setAttributes(lp);
            }
        }

    }

    @Override
    public void onClick(View v) {
        // Ids are looked up again by name on each click, because they are not compile-time
        // constants here.
        if (v.getId() == getResId(mContext, "id", "cancel_install_btn")) {
            if (mOnDialogCallback != null) {
                mOnDialogCallback.onClickCancel();
            }

        }else if (v.getId() == getResId(mContext, "id", "no_install_btn")) {
            if (mOnDialogCallback != null) {
                mOnDialogCallback.onClickCancel();
            }
        } else if (v.getId() == getResId(mContext, "id", "install_btn")){
            // The view switches before the callback runs, and in this program that callback starts
            // the download.
            showInstall();
            if (mOnDialogCallback != null) {
                mOnDialogCallback.onClickInstall();
            }
        }
    }

    /**
     * Callable from the download and install threads, because the view update is posted to
     * mHandler.
     */
    public void setProgress(final int progress) {
        mHandler.post(new Runnable() {
            public void run() {
                progressBar.setProgress(progress);
                progress_tv.setText(progress + "%");
            }

        });
    }

    private void showInstall(){

        installing_layout.setVisibility(View.VISIBLE);
        install_layout.setVisibility(View.INVISIBLE);
        title_tv.setText("正在安装");

    }

    public void showError(){

        // Returns to the install view, so the user can start again with the install button.
        title_tv.setText("安装Google服务出错，请重新开始安装");
        installing_layout.setVisibility(View.INVISIBLE);
        install_layout.setVisibility(View.VISIBLE);

    }

    /**
     * getIdentifier returns 0 when the app's package has no resource of that type and name.
     */
    private static int getResId(Context context, String resType, String resName){

        Resources resources = context.getResources();
        return resources.getIdentifier(resName, resType, context.getPackageName());

    }

}
