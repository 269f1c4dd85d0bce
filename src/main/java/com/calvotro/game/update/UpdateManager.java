/*
 * Shows a notice that a new client must be installed, and on confirmation downloads the APK from
 * the given URL on a background thread and opens the system installer on the saved file.
 * showNoticeDialog leads to showDownloadDialog, which shows a progress dialog and then starts the
 * worker. The worker reports progress, success and failure back through a main-looper Handler,
 * because dialogs and activity starts belong on the UI thread. mDownloadDialog is shared between
 * these steps.
 */
package com.calvotro.game.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Tells the player that a new client must be installed, downloads its APK and starts the install.
 */
public class UpdateManager {//{{{

	private final Context mContext;
	private final String mUrl;
	// The server's content length, -1 when it sent none.
	private final int mLength;

	/**
	 * Bound to the main looper, so runnables the worker posts run on the UI thread whichever
	 * thread built this manager.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private ProgressDialog mDownloadDialog;

	public UpdateManager(Context context, String url) {
		// -1 marks the size as unknown, so the notice leaves the size line out.
		this(context, url, -1);
	}

	public UpdateManager(Context context, String url, int length) {
		mContext = context;
		mUrl = url;
		mLength = length;
	}

	public void showNoticeDialog() {
		String message = "发现新版本，需要安装新的客户端才能继续游戏。";
		// Zero or -1 leaves the size out; 3145728 bytes / 1048576 gives "3.00MB".
		if (mLength > 0) {
			message += "\n大小：" + String.format("%.2f", mLength / 1048576f) + "MB";
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("版本更新");
		builder.setMessage(message);
		// Not cancelable and with only a positive button, so the player can leave the notice only
		// by starting the update.
		builder.setCancelable(false);
		builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		builder.create().show();
	}

	@SuppressWarnings("deprecation")
	public void showDownloadDialog() {
		// Set before the worker thread starts, so every runnable the worker posts finds it
		// assigned.
		mDownloadDialog = new ProgressDialog(mContext);
		mDownloadDialog.setTitle("正在更新");
		mDownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDownloadDialog.setCancelable(false);
		mDownloadDialog.show();

		new Thread(new Runnable() {
			public void run() {
				download();
			}
		}).start();
	}

	private void download() {
		// A fixed name, so each download overwrites the file from the one before.
		final File apk = new File(mContext.getExternalFilesDir(null), "update.apk");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(mUrl).openConnection();
			// Any status but 200 goes to the failure toast below.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			// The worker uses the server's length, not mLength; when the server sends none it is
			// -1, and progress stays at 0.
			final int length = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(apk);
			byte[] buffer = new byte[8192];
			int count = 0;
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
				count += n;
				// The long multiply keeps count * 100 from overflowing int; 1572864 of 3145728
				// bytes gives 50.
				final int progress = length > 0 ? (int) (count * 100L / length) : 0;
				mHandler.post(new Runnable() {
					public void run() {
						mDownloadDialog.setProgress(progress);
					}
				});
			}
			out.close();
			in.close();

			mHandler.post(new Runnable() {
				public void run() {
					mDownloadDialog.dismiss();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// NEW_TASK lets a context that may not be an activity start the installer.
					intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.post(new Runnable() {
				public void run() {
					mDownloadDialog.dismiss();
					Toast.makeText(mContext, "下载失败，请检查网络后重试", Toast.LENGTH_LONG).show();
				}
			});
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

}//}}}
