/*
 * Drives the install screen's button, status text and progress bar from a numeric status code, and
 * passes button presses on to an OnDialogCallback. The constructor finds the views in the activity
 * and sets itself as the button's click listener. In portrait it also widens the progress area to
 * the screen width. setCurrentStatus posts its view changes to the status view and setProgress
 * posts through a Handler, so worker threads can call both. onClick chooses its action from the
 * button's current label, so the labels that setCurrentStatus sets decide what the next click
 * does.
 */
package com.android.googleinstaller;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsazo.google.installer.listener.OnDialogCallback;

public class GoogleInstallUI implements View.OnClickListener{

    /**
     * Last code passed to setCurrentStatus, read back by getStatus. It is written at once on the
     * caller's thread, before the posted view update runs, and starts at 0, which no case handles.
     */
    private int mCurrentStatus;

    // 操作成功
    public static final int STATUS_SUCCESS = 1;
    // root安装
    public static final int STATUS_SU_INSTALL = 2;
    // 正在解压
    public static final int STATUS_UN_ZIP = 3;
    // 正在安装
    public static final int STATUS_INSTALL = 4;
    // 正在下载
    public static final int STATUS_DOWNLOAD = 5;
    // 安装失败
    public static final int STATUS_ERROR = 6;
    // 取消安装
    public static final int STATUS_CANCEL = 7;
    // 无ROOT权限
    public static final int STATUS_NO_ROOT = 8;

    private ProgressBar progressBar;
    private Button mButton;
    private TextView download_status_desc,progress_desc;
    private RelativeLayout progress_layout;
    /**
     * Bound to the looper of the thread that runs the constructor, so setProgress always changes
     * views on that thread.
     */
    private Handler mHandler = new Handler();
    private OnDialogCallback mOnDialogCallback;

    public GoogleInstallUI(Activity activity){
        this.mButton = activity.findViewById(R.id.startInstall);
        this.progressBar = activity.findViewById(R.id.progressBar);
        this.download_status_desc = activity.findViewById(R.id.download_status_desc);
        this.progress_desc = activity.findViewById(R.id.progress_desc);
        this.progress_layout = activity.findViewById(R.id.progress_layout);
        mButton.setOnClickListener(this);
        // In portrait the progress layout is forced to full screen width. The cast assumes its
        // params are LinearLayout params, and any exception is only logged so construction still
        // completes.
        if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            try {
                DisplayMetrics dm = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) progress_layout.getLayoutParams();
                linearParams.width = dm.widthPixels;
                progress_layout.setLayoutParams(linearParams);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Has no body, so calling it changes nothing on screen.
     */
    public void show() {
    }

    public void setDialogListener(OnDialogCallback listener) {
        this.mOnDialogCallback = listener;
    }

    public void setProgress(final int currentProgress) {
        // The value is not clamped. For example, setProgress(56) sets the bar to 56 and the label
        // to "56%".
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(currentProgress);
                progress_desc.setText(currentProgress + "%");
            }
        });
    }

    public int getStatus() {
        return mCurrentStatus;
    }

    public void setCurrentStatus(final int status){
        mCurrentStatus = status;
        download_status_desc.post(new Runnable() {
            @Override
            public void run() {
                // Every status first turns the button into an enabled cancel button, and the cases
                // below override only what differs, so the default case also ends with a cancel
                // button.
                mButton.setText("取消安装");
                mButton.setEnabled(true);
                mButton.setBackgroundResource(R.drawable.download_cancle_btn_bg);
                switch (status){
                    case STATUS_DOWNLOAD:
                        download_status_desc.setText("正在下载谷歌服务");
                        progress_layout.setVisibility(View.VISIBLE);
                        break;
                    case STATUS_UN_ZIP:
                        download_status_desc.setText("正在解压资源文件");
                        break;
                    case STATUS_INSTALL:
                        download_status_desc.setText("正在安装谷歌服务");
                        break;
                    case STATUS_SU_INSTALL:
                        // The button is disabled while the su script runs, so no cancel click can
                        // arrive during it.
                        mButton.setEnabled(false);
                        download_status_desc.setText("正在安装谷歌服务");
                        break;
                    case STATUS_SUCCESS:
                        mButton.setBackgroundResource(R.drawable.download_btn_bg);
                        mButton.setText("确定");
                        download_status_desc.setText("安装成功");
                        // Because this call is made inside the posted runnable, the 100 is applied
                        // by a second post after this update.
                        setProgress(100);
                        break;
                    case STATUS_ERROR:
                    case STATUS_CANCEL:
                        mButton.setBackgroundResource(R.drawable.download_btn_bg);
                        if(status == STATUS_CANCEL){
                            download_status_desc.setText("已取消安装");
                        }else {
                            download_status_desc.setText("安装出错，请重新开始安装");
                        }
                        // The start label makes the next click in onClick begin a fresh download.
                        mButton.setText("开始安装");
                        setProgress(0);
                        break;
                    // Here the enabled state from the top of the runnable is kept and the progress
                    // bar is not touched.
                    case STATUS_NO_ROOT:
                        mButton.setText("开始安装");
                        mButton.setBackgroundResource(R.drawable.download_btn_bg);
                        download_status_desc.setText("安装失败");
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public void dismiss(){
        // Only shows the cancelled state; no view is removed or hidden.
        setCurrentStatus(STATUS_CANCEL);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.startInstall){
            // The label text routes the click. The start label sets DOWNLOAD and then calls
            // onClickInstall. The cancel label calls onClickCancel and leaves the status change to
            // the callback. The confirm or success label ends the process. Any other label does
            // nothing.
            String value = ((Button)view).getText().toString();
            if(value.equals("开始安装")){
                setCurrentStatus(STATUS_DOWNLOAD);
                if(mOnDialogCallback != null){
                    mOnDialogCallback.onClickInstall();
                }
            }else if(value.equals("取消安装")){
                if(mOnDialogCallback != null){
                    mOnDialogCallback.onClickCancel();
                }
            }else if(value.equals("安装成功") || value.equals("确定")){
                System.exit(0);
            }
        }
    }
}
