/*
 * Uploads log files from an "AcmeLib" directory, which is on external storage when it is mounted
 * and in the app files directory otherwise. It sends one multipart request per selected file,
 * deletes each file whose upload succeeded (except in debug mode), and calls the listener once
 * with the combined result. Debug mode selects every file. Otherwise the Wi-Fi state and a date
 * string decide the selection. The static running flag is true while any instance's run is in
 * progress.
 */
package com.beltanex.sdk.task;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.text.format.DateFormat;

import com.beltanex.sdk.FYUploadLogListener;
import com.beltanex.sdk.FyLog;
import com.beltanex.sdk.request.HttpClient;
import com.beltanex.sdk.request.HttpResponse;
import com.beltanex.sdk.request.RequestParams;
import com.beltanex.sdk.util.ConfigUtils;
import com.beltanex.sdk.util.NetUtils;
import com.beltanex.sdk.vo.CommonResult;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

/**
 * ### 上传日志
 */
final class TaskUploadLog implements Runnable {
	
	/**
	 * Shared by all instances; set at the start of run and cleared in finally. It is volatile so
	 * other threads see the change.
	 */
	protected static volatile boolean running = false;

	private Context context;
	private FYUploadLogListener listener;
	private final boolean isDebug;
	
	TaskUploadLog(Context context, boolean isDebug, FYUploadLogListener listener) {
		this.context = context;
		this.isDebug = isDebug;
		this.listener = listener;
	}

	@Override
	public final void run() {
		// Looper.prepare throws if this thread already has a Looper, as a pool thread that ran an
		// earlier upload does. The looper is quit before Looper.loop at the end, so loop returns
		// once it has run what was posted to it, and the pool thread is free again.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		
		try {
			running = true;
			String fileCreateDate;
			final boolean isInWiFi;
			if(NetUtils.isWifiConnected(context)) {
				// wifi下上传今天以外的日志
				fileCreateDate = NetUtils.formatDate("yyyyMMdd");
				isInWiFi = true;
			} else {
				// 非wifi网络下只上传昨天的日志
				fileCreateDate =DateFormat.format("yyyyMMdd", 
						getIntervalDays(Calendar.DAY_OF_MONTH, -1)).toString();
				// isInWiFi inverts the filename test below, so both branches share one loop.
				isInWiFi = false;
			}
			File logFileDir = null;
			if (NetUtils.isSdCardMounted()) {
				logFileDir = new File(Environment.getExternalStorageDirectory()
						.getPath() + File.separator + "AcmeLib");
			} else {
				// Used when no SD card is mounted; the directory name matches the external one.
				logFileDir = new File(context.getFilesDir() + File.separator + "AcmeLib");
			}

			FyLog.logDebug();
			if (logFileDir.exists() && logFileDir.isDirectory()) {
				final File[] logFiles = logFileDir.listFiles();
				if (logFiles != null && logFiles.length != 0) {
					boolean uploadResult = true;
					HttpClient httpClient = new HttpClient();
					for (File logFile : logFiles) {
						
						String logFileName = logFile.getName();
						// Example with date string D: on Wi-Fi, log_D.txt is skipped and log_X.txt
						// is sent; off Wi-Fi, only log_D.txt is sent. Debug sends both.
						if (isDebug||(isInWiFi?!logFileName.contains(fileCreateDate):logFileName.contains(fileCreateDate))) {
							final RequestParams requestParams = new RequestParams(ConfigUtils.getLogUploadUrl(context));
							requestParams.setHost(ConfigUtils.getServerHost(context));
							{
								String fileNameStr = logFile.getName();
								// The date parameter is the text between the first "_" and the
								// first ".", e.g. "fy_abc.log" gives "abc". Without "_", the
								// substring starts at 0. A name with no "." or with "." before "_"
								// throws, which ends the run as false.
								int startIndex = fileNameStr.indexOf("_");
								int endIndex = fileNameStr.indexOf(".");
								String fileDate = fileNameStr.substring(startIndex + 1,
										endIndex);
								requestParams.putParam("fileCreateDate", fileDate);
							}
							requestParams.putFile("filename", logFile);
							requestParams.putParam("from", "android");
							
							// 上传到服务器
							HttpResponse httpResponse = httpClient.execute(requestParams);
							FyLog.logDebug();
							
							final CommonResult commonResult = httpResponse.parseResult();
							// Only a successful upload deletes the file outside debug mode; failed
							// files stay in the directory for a later run.
							if (commonResult.isSuccess()) {
								if (!isDebug) {
									logFile.delete();
									FyLog.logDebug();
								} else {
									FyLog.logDebug();
								}
							}
							
							final boolean result = commonResult.isSuccess();
							FyLog.logDebug();
							
							// One failed file makes the whole run report false, but the remaining
							// files are still attempted.
							uploadResult &= result;
						} else {
							FyLog.logDebug();
						}
					}
					FyLog.logDebug();
					if (uploadResult) {
						notifyFinished(true);
					} else {
						notifyFinished(false);
					}
				} else {
					// An empty or unreadable directory counts as success, with nothing sent.
					FyLog.logEnd();
					notifyFinished(true);
				}
			} else {
				// A missing log directory also counts as success.
				FyLog.logEnd();
				notifyFinished(true);
			}
		} catch (Exception e) {
			FyLog.logError("TaskUploadLog", "Exception", e);
			// An exception stops the loop early; files already uploaded and deleted are not
			// restored.
			notifyFinished(false);
		} finally {
			running = false;
		}
		
		Looper.myLooper().quitSafely();
		Looper.loop();
	}

	/**
	 * The listener is optional; with null, results are only logged.
	 */
	private void notifyFinished(boolean isSuccess) {
		if (listener != null) {
			listener.onFinished(isSuccess);
		}
	}
	
	/**
	 * 获取前后N的时间
	 * 
	 * @param intervalType DAY
	 * @param param 参数
	 * @return 调整后的时间
	 */
	Date getIntervalDays(int intervalType, int param) {
		// Example: getIntervalDays(DAY_OF_MONTH, -1) returns this moment one day earlier.
		// Calendar.add rolls across months, so on the 1st it gives the last day of the previous
		// month.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(intervalType, param);
		return calendar.getTime();
	}
}
