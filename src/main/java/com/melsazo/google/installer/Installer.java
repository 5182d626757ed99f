/*
 * Installs a list of APK files one at a time without user prompts, putting three required Google
 * packages first. installPackages builds a queue and posts mRunnable to the caller's Handler. Each
 * run takes one path and starts its install, either through a PackageInstaller session whose
 * result comes back as a broadcast, or through a reflective PackageManager call on releases before
 * P. Each finished install posts mRunnable again, so the queue drains one file at a time.
 * clearInstall stops the chain by setting a flag and dropping the handler.
 */
package com.melsazo.google.installer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PackageInstallObserver;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageInstallObserver2;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.melsazo.google.installer.listener.OnInstallerCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class Installer {
	private boolean mIsCancelInstall = false ;

	private boolean mIsInstalling = false ;

	private Context mContext ;
	private int mAllCount = 0 ;
	private Queue<String> mFileQueue ;
	private Handler mUiHandler ;

	private SilentInstallBroadcast mSilentInstallBroadcast ;

	/** Install flags passed to PackageManager.installPackage **/
	public static final int INSTALL_ALLOW_DOWNGRADE = 0x00000080;
	public static final int INSTALL_REPLACE_EXISTING = 0x00000002;
	private static final int INSTALL_CMD = 9 ;

	private static final String ACTION_INSTALL_RESULT = "com.android.CoreService.ACTION_INSTALL_RESULT";

	private OnInstallerCallback mOnInstallerCallback;

	/**
	 * Runs on the UI handler once per queued file. When the queue is empty, poll returns null and
	 * nothing more is posted, which ends the chain. The progress value is the count of files taken
	 * so far: with 4 queued, the first run leaves 3 and reports 1.
	 */
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {

			if(mIsCancelInstall)return;

			mIsInstalling = true ;

			String path = mFileQueue.poll();
			String pkgName = getApkInfo(mContext,path);
			// A file whose archive declares the setup wizard package is skipped by posting the
			// next run straight away.
			if(pkgName !=null && pkgName.equals("com.google.android.setupwizard")){
				installResult(PackageInstaller.STATUS_SUCCESS);
				return;
			}
			if (path != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					registerBroadcast(mContext);
					File file = new File(path);
					new MySilentInstallApkAsyncTask(mContext.getApplicationContext(),mSilentInstallApkListener).execute(file);
				}else{
					silentInstall(mContext,path);
				}
				mOnInstallerCallback.callback(mAllCount - mFileQueue.size());
			}
		}
	};

	/**
	 * Calls installResult whether the session succeeded or failed, so either outcome moves on to
	 * the next file.
	 */
	private SilentInstallApkListener mSilentInstallApkListener = new SilentInstallApkListener() {
		@Override
		public void callback() {
			installResult(PackageInstaller.STATUS_SUCCESS);
		}
	};

	/**
	 * Dropping the handler makes every later installResult a no-op, even for installs already in
	 * flight.
	 */
	public void clearInstall(){
		mIsCancelInstall = true;
		if(mUiHandler != null && mRunnable != null){
			mUiHandler.removeCallbacks(mRunnable);
			mUiHandler = null ;
		}
	}

	/**
	 * Returns the number of queued files, or 0 when it is refused, already running, cancelled or
	 * fails. The caller's list is changed: the matched Google paths are removed from it.
	 */
	public int installPackages(Context context, Handler uiHandler, List<String> filePathList ,final OnInstallerCallback onInstallerCallback){

		try {
			if(mIsInstalling || mIsCancelInstall){
				return 0 ;
			}

			mOnInstallerCallback = onInstallerCallback;
			mContext = context ;
			mUiHandler = uiHandler ;

			String gmsCorePath = null ;
			String servicesFrameworkPath = null ;
			String loginServicePath = null ;
			String extServicesPath = null ;
			String setupWizardPath = null ;

			// Each path fills at most one slot, and only the first match for each slot counts;
			// later matches stay in the list as ordinary files.
			for (int i = 0; i < filePathList.size(); i++) {
				String filePath = filePathList.get(i);

				if(gmsCorePath == null && filePath.contains("PrebuiltGmsCore")){
					gmsCorePath = filePath ;
					continue;
				}
				if(servicesFrameworkPath == null && filePath.contains("GoogleServicesFramework")){
					servicesFrameworkPath = filePath ;
					continue;
				}
				if(loginServicePath == null && filePath.contains("GoogleLoginService")){
					loginServicePath = filePath ;
					continue;
				}
				if(extServicesPath == null && filePath.contains("GoogleExtServices")){
					extServicesPath = filePath ;
					continue;
				}
				if(setupWizardPath == null && filePath.contains("SetupWizard")){
					setupWizardPath = filePath ;
					continue;
				}
			}

			// GmsCore, ServicesFramework and LoginService are required; without all three the
			// callback gets -1 and nothing is queued.
			if(gmsCorePath == null || servicesFrameworkPath == null || loginServicePath == null){
				if(mOnInstallerCallback != null){
					mOnInstallerCallback.callback(-1);
				}
				return 0 ;
			}

			mFileQueue = new LinkedList<>();

			mFileQueue.add(gmsCorePath);
			mFileQueue.add(servicesFrameworkPath);
			mFileQueue.add(loginServicePath);

			filePathList.remove(gmsCorePath);
			filePathList.remove(servicesFrameworkPath);
			filePathList.remove(loginServicePath);

			if(extServicesPath != null){
				mFileQueue.add(extServicesPath);
				filePathList.remove(extServicesPath);
			}

			// The SetupWizard path is dropped from the list and never queued.
			if(setupWizardPath != null){
				filePathList.remove(setupWizardPath);
			}

			for (int i = 0; i < filePathList.size(); i++) {
				mFileQueue.add(filePathList.get(i));
			}

			mAllCount = mFileQueue.size();

			// Starts the chain; the status code passed here is not read.
			installResult(PackageInstaller.STATUS_SUCCESS);

			return mAllCount;

		}catch (Exception e){
			e.printStackTrace();

			if(mOnInstallerCallback != null){
				mOnInstallerCallback.callback(-1);
			}
			return 0;
		}
	}

	/**
	 * code is ignored; any result, including a failure code, posts the next run.
	 */
	private void installResult(int code){
		Handler handler = mUiHandler;
		if (handler != null) {
			handler.post(mRunnable);
		}
	}

	/**
	 * Gives the hidden installPackage call a binder observer whose onPackageInstalled forwards to
	 * this object, which then advances the queue.
	 */
	public class InstallPackageCallback extends PackageInstallObserver{
		private final IPackageInstallObserver2.Stub mBinder = new IPackageInstallObserver2.Stub() {
			@Override
			public void onUserActionRequired(Intent intent) {

			}

			@Override
			public void onPackageInstalled(String basePackageName, int returnCode, String msg, Bundle extras) {
				InstallPackageCallback.this.onPackageInstalled(basePackageName,returnCode,msg,extras);
			}
		};

		@Override
		public IPackageInstallObserver2 getBinder() {
			return this.mBinder;
		}

		@Override
		public void onUserActionRequired(Intent intent) {
			super.onUserActionRequired(intent);
		}

		@Override
		public void onPackageInstalled(String packageName, int returnCode, String msg, Bundle extras) {

			super.onPackageInstalled(packageName, returnCode, msg, extras);

			installResult(returnCode);
		}
	}


	/**
	 * Runs the install on a new thread through the hidden installPackage method found by
	 * reflection on the concrete PackageManager class. The flags are summed to 0x82 so that an
	 * existing package can be replaced and downgraded. On an exception the callback gets -1 and
	 * installResult is not called, so the queue stops there.
	 */
	public void silentInstall(final Context context, final String apkFilePath) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Class<?> pmClass = context.getPackageManager().getClass();
				try {
					final InstallPackageCallback observer = new InstallPackageCallback();
					Method method = pmClass.getDeclaredMethod("installPackage", Uri.class, PackageInstallObserver.class, int.class, String.class);
					method.setAccessible(true);
					Uri uri = Uri.fromFile(new File(apkFilePath));
					method.invoke(context.getPackageManager(), uri, observer, INSTALL_REPLACE_EXISTING + INSTALL_ALLOW_DOWNGRADE, context.getPackageName());
				} catch (Exception e) {
					if (mOnInstallerCallback != null) {
						mOnInstallerCallback.callback(-1);
					}
					e.printStackTrace();
				}
			}
		});
		t.start();
	}

	private static final class MySilentInstallApkAsyncTask extends AsyncTask<File, Void, Boolean> {

		@SuppressLint("StaticFieldLeak")
		private Context mContext;
		private SilentInstallApkListener mInstallListener;

		public MySilentInstallApkAsyncTask(Context context, SilentInstallApkListener listener) {
			mContext = context.getApplicationContext();
			mInstallListener = listener;
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		protected Boolean doInBackground(File... params) {
			if (params != null && params.length > 0) {
				File apkFile = params[0];
				// Creates a full-install session sized to the file, copies the APK into it and
				// commits it. The result arrives later as a broadcast of ACTION_INSTALL_RESULT.
				// Using the sessionId as the request code keeps each PendingIntent separate.
				PackageInstaller packageInstaller = mContext.getPackageManager().getPackageInstaller();
				PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(
						PackageInstaller.SessionParams.MODE_FULL_INSTALL);
				sessionParams.setSize(apkFile.length());

				PackageInstaller.Session session = null;
				int sessionId;
				try {
					sessionId = packageInstaller.createSession(sessionParams);
					session = packageInstaller.openSession(sessionId);
					boolean readResult = readApkFileToSession(session, apkFile);
					if (readResult) {
						try {
							Intent intent = new Intent(ACTION_INSTALL_RESULT);
							intent.putExtra("Cmd", INSTALL_CMD);
							PendingIntent pendingIntent = PendingIntent.getBroadcast(
									mContext, sessionId,
									intent, PendingIntent.FLAG_UPDATE_CURRENT);
							// The true return only means the commit was sent; whether the install
							// worked is not checked before the next file starts.
							session.commit(pendingIntent.getIntentSender());
							return true;
						} catch (Exception e) {
							installFail();
						}
					} else {
						installFail();
					}
				} catch (Exception e) {
					installFail();
				} finally {
					// Closing the session after commit releases this handle and does not cancel
					// the commit.
					if (session != null) {
						session.close();
					}
				}
			} else {
				installFail();
			}
			return false;
		}

		/**
		 * Failure uses the same listener as success, so a failed file still advances the queue.
		 */
		private void installFail() {
			if (mInstallListener != null) {
				mInstallListener.callback();
			}
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		private boolean readApkFileToSession(PackageInstaller.Session session, File apkFile) {
			OutputStream out = null;
			FileInputStream in = null;
			try {
				try {
					out = session.openWrite(apkFile.getAbsolutePath(), -1,
							apkFile.length());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Where the stream by path is refused, the stream by file name takes the APK data
				if (out == null) {
					out = session.openWrite(apkFile.getName(), 0, apkFile.length());
				}
				in = new FileInputStream(apkFile);
				int c;
				// The copy uses a 1 MiB buffer; read returns -1 at end of file.
				byte[] buffer = new byte[1024 * 1024];
				while ((c = in.read(buffer)) != -1) {
					out.write(buffer, 0, c);
				}
				session.fsync(out);
				return true;
			} catch (Exception e) {
				e.printStackTrace(); // doInBackground reports the failure once
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
		}

	}

	/**
	 * Returns null for a null path, a missing file, or an archive the package manager cannot
	 * parse.
	 */
	private String getApkInfo(Context context, String apkpath) {
		PackageManager pm = context.getPackageManager();
		if (apkpath != null && (new File(apkpath)).exists()) {
			PackageInfo packageInfo = pm.getPackageArchiveInfo(apkpath, PackageManager.GET_ACTIVITIES);
			if (packageInfo != null) {
				return packageInfo.applicationInfo.packageName;
			}
		}
		return null ;
	}


	/**
	 * Advances on every broadcast of the action without reading its status extras.
	 */
	class SilentInstallBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			mSilentInstallApkListener.callback();
		}
	}

	/**
	 * Registers only once per Installer; later calls keep the first receiver.
	 */
	private void registerBroadcast(Context context){
		if (mSilentInstallBroadcast == null) {
			mSilentInstallBroadcast = new SilentInstallBroadcast();
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_INSTALL_RESULT);
			context.registerReceiver(mSilentInstallBroadcast, filter);
		}
	}

	/**
	 * The field is not cleared here, so a later registerBroadcast will not register the receiver
	 * again.
	 */
	public void unRegisterBroadcast(Context context){
		if (mSilentInstallBroadcast != null) {
			context.unregisterReceiver(mSilentInstallBroadcast);
		}
	}

	interface SilentInstallApkListener {
		void callback();
	}

}
