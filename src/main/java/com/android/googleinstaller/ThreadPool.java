/*
 * Runs blocking HTTP GET and POST requests and other background work on one shared, lazily created
 * executor, then hands results back on the main looper. The synchronous httpGet and httpPost
 * return the response body as a string, or null when any exception occurs. Their asynchronous
 * overloads wrap them in an AsyncRunnable: run executes on a worker thread, then post runs on the
 * main thread and picks onResponse or onError by whether the body is null. post schedules plain
 * Runnables on the same main-thread Handler.
 */
package com.android.googleinstaller;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {

	private static ThreadPoolExecutor mExecutor;
	
	private static Handler mMainHandler;
	
	public static String httpGet(String urlStr) {

		String responseMsg = null;

		try {
			URL url = new URL(urlStr);

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setUseCaches(false); // 不适用缓存
			connection.setConnectTimeout(5000); // 5秒
			connection.setRequestMethod("GET");

			// readStream blocks until the server ends the body; a connect timeout or an error
			// status throws here, and the method returns null.
			responseMsg = readStream(connection.getInputStream());
			
			connection.getInputStream().close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return responseMsg;
	}
	
	public static void httpGet(final String url, final HttpResponse response) {
		asyncRun(new AsyncRunnable() {

			private String content = null;

			@Override
			public void run() {
				content = httpGet(url);
			}

			@Override
			public void post() {
				// A null body, whether from an exception or a failed request, is reported as
				// onError; with a null response neither callback runs.
				if (response != null && content != null) {
					response.onResponse(content);
				} else if (response != null) {
					response.onError();
				}
			}
		});
	}

	public static String httpPost(String urlStr, byte[] params) {

		String responseMsg = null;

		try {
			URL url = new URL(urlStr);

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setUseCaches(false); // 不适用缓存
			connection.setDoOutput(true);
			connection.setConnectTimeout(5000);
			connection.setRequestMethod("POST");

			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// A null params throws here and is caught, so the call returns null without sending
			// anything.
			connection.setRequestProperty("Content-Length", String.valueOf(params.length));

			// The body is written before the response is read, because asking for the input stream
			// is what completes the request.
			connection.getOutputStream().write(params);

			responseMsg = readStream(connection.getInputStream());
			
			connection.getOutputStream().close();
			connection.getInputStream().close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return responseMsg;

	}
	
	public static void httpPost(final String url, final byte[] body, final HttpResponse response) {
		asyncRun(new AsyncRunnable() {

			private String content = null;

			@Override
			public void run() {
				content = httpPost(url, body);
			}

			@Override
			public void post() {
				if (response != null && content != null) {
					response.onResponse(content);
				} else if (response != null) {
					response.onError();
				}
			}
		});
	}
	
	// 将要运行的内容post到主线程执行
	public static void post(Runnable task) {
		getMainHandler().post(task);
	}
	
	public static void post(Runnable task, int millis) {
		getMainHandler().postDelayed(task, millis);
	}

	// 将长时间的操作(网络交易，IO操作，繁杂的计算),放到线程中去做, 再将运行结果通过Handler传到主线程中
	public static void asyncRun(final AsyncRunnable runnable) {
		// post is queued on the main thread only after run returns, so post can read fields that
		// run set; if run throws, post is never queued.
		getExecutor().execute(new Runnable() {
			public void run() {
				runnable.run();
				getMainHandler().post(new Runnable() {
					public void run() {
						runnable.post();
					}
				});
			}
		});
	}
	
	private static ThreadPoolExecutor getExecutor() {
		if (mExecutor == null) {
			// Three core threads, up to eight in all, with idle extras ended after ten seconds;
			// extra threads start only once the 100-slot queue is full, and beyond that execute
			// rejects the task with an exception.
			mExecutor = new ThreadPoolExecutor(
					3, 8, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(100)
					);
		}
		
		return mExecutor;
	}
	
	private static Handler getMainHandler() {
		if (mMainHandler == null) {
			mMainHandler = new Handler(Looper.getMainLooper());
		}
		
		return mMainHandler;
	}
	
	private static String readStream(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		
		// Bytes are gathered whole and decoded with the platform default charset.
		return out.toString();
	}

	/**
	 * Both methods are empty so callers override only the step they need.
	 */
	public static class AsyncRunnable {
		public void run() {
		}

		public void post() {
		}
	}
	
	public interface HttpResponse {
		public void onResponse(String resp);
		public void onError();
	}
}
