/*
 * Runs network logging work on a dedicated background thread in response to start intents.
 * onStartCommand reads the intent action, and for download and upload also an integer log-type
 * extra, turns it into a message code, and posts that code to TaskHandler. TaskHandler's looper
 * belongs to the HandlerThread created in onCreate, so handleMessage starts the matching task off
 * the main thread, one message at a time in posting order. onCreate must run before any command,
 * because the handler is built there; onDestroy drops queued messages and quits the looper.
 * ScreenReceiver keeps a count and a timestamp in shared preferences to decide whether a
 * screen-off event starts a one-off logging run.
 */
package jp.co.lorrara.networkconnectivity.lib.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.location.ActivityRecognitionResult;

import java.util.Calendar;
import java.util.GregorianCalendar;

import jp.co.lorrara.networkconnectivity.lib.NetworkConnectivity;
import jp.co.lorrara.networkconnectivity.lib.task.LifelogStayTask;
import jp.co.lorrara.networkconnectivity.lib.task.BackgroundTask;
import jp.co.lorrara.networkconnectivity.lib.task.LogTransferTask;
import jp.co.lorrara.networkconnectivity.lib.util.CommonUtil;
import jp.co.lorrara.networkconnectivity.lib.util.DebugLog;
import jp.co.lorrara.networkconnectivity.lib.util.ActivityLogger;
import jp.co.lorrara.networkconnectivity.lib.util.CrashHandler;
import jp.co.lorrara.networkconnectivity.lib.util.NetworkStateUtil;

/**
 * 通信を行うためのService
 */
public class NetworkTestingJobService extends Service {

	/**
	 * Screen On/OFF で一度きりのログを取得する場合に利用する
	 */
	static BroadcastReceiver screenReceiver = null;

	/**
	 * JobService を停止する
	 *
	 * @param context コンテキスト
	 */
	public static void stopNetworkTesting(Context context) {
		// Static, so callers can stop the service without an instance; stopService leads to
		// onDestroy if the service is running.
		DebugLog.log(context, "NetworkTestingJobService", "stopNetworkConnectivityService");
		Intent intent = new Intent(context, NetworkTestingJobService.class);
		context.stopService(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		DebugLog.log(getApplicationContext(), "NetworkTestingJobService", "onBind");
		// Returning null means clients cannot bind; the service is driven only by start intents.
		return null;
	}

	/**
	 * Looper of the worker HandlerThread; quitting it in onDestroy ends that thread.
	 */
	private Looper looper;

	/**
	 * Built in onCreate, so it is null until then; every task started by this service is
	 * dispatched through it.
	 */
	private TaskHandler handler;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate() {
		DebugLog.log(getApplicationContext(), "NetworkTestingJobService", "onCreate");
		super.onCreate();

		HandlerThread thread = new HandlerThread("NetworkTestingJobService",
				android.os.Process.THREAD_PRIORITY_DEFAULT);
		// Installed before start() so that an uncaught exception thrown by any task on this thread
		// goes to CrashHandler.
		thread.setUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));
		thread.start();

		// getLooper() waits until the started thread has prepared its looper, so the handler can
		// be built right after start().
		this.looper = thread.getLooper();
		this.handler = new TaskHandler(this.looper);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		DebugLog.log(getApplicationContext(), "NetworkTestingJobService", "onDestroy");

		// The receiver field is static; it is unregistered only when it has been set.
		if (screenReceiver != null) {
			unregisterReceiver(screenReceiver);
		}

		// Removes every code that onStartCommand can post, so no queued task starts after
		// destruction. A task already inside handleMessage is not interrupted. A new message code
		// must also be added here.
		this.handler.removeMessages(1000);
		this.handler.removeMessages(2000);
		this.handler.removeMessages(3000);
		this.handler.removeMessages(4000);
		this.handler.removeMessages(5000);
		this.handler.removeMessages(6000);
		this.handler.removeMessages(7000);
		this.handler.removeMessages(10000);
		this.handler.removeMessages(11000);
		this.handler.removeMessages(8000);
		this.handler.removeMessages(9000);
		this.handler.removeMessages(12000);
		this.handler.removeMessages(13000);
		this.looper.quit();

		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent does nothing. START_NOT_STICKY asks the system not to recreate the service
		// with a null intent after it is killed.
		if (intent != null) {
			String action = intent.getAction();
			DebugLog.log(getApplicationContext(), "NetworkTestingJobService", "onStartCommand action:" + action);

			// Checked before the network test, so the stay-logging task runs even when offline.
			if ("ACTION_NOTIFICATION_LIFELOG_STAY_ALARM".equals(action)) {
				this.handler.sendEmptyMessage(4000);
				return START_NOT_STICKY;
			}

			// Every remaining action needs the network. Without it the intent is dropped and, with
			// START_NOT_STICKY, it is not redelivered.
			if (!NetworkStateUtil.isNetworkAvailable(getApplicationContext())) {
				return START_NOT_STICKY;
			}

			// The action checks are separate ifs, but an intent carries one action, so at most one
			// of them matches.
			if ("ACTION_NOTIFICATION_ALARM_BACKGROUND".equals(action)) {
				this.handler.sendEmptyMessage(2000);
			}

			if ("ACTION_NOTIFICATION_ALARM_AT_ONCE".equals(action)) {
				this.handler.sendEmptyMessage(1000);
			}

			if ("ACTION_NOTIFICATION_ALARM_DOWNLOAD".equals(action)) {
				Bundle bundle = intent.getExtras();
				// A missing log type defaults to 0 and falls through to code 6000. Example: type
				// 33 posts 10000, which starts LogTransferTask with 33.
				int type = bundle.getInt("INTENT_EXTRA_LOG_TYPE", 0);
				// ログ種別ごとにダウンロード処理のメッセージを振り分ける
				if (type == 37) {
					this.handler.sendEmptyMessage(8000);
				} else if (type == 33) {
					this.handler.sendEmptyMessage(10000);
				} else if (type == 35) {
					this.handler.sendEmptyMessage(12000);
				} else {
					this.handler.sendEmptyMessage(6000);
				}
			}

			if ("ACTION_NOTIFICATION_ALARM_UPLOAD".equals(action)) {
				Bundle bundle = intent.getExtras();
				// Same dispatch for uploads: 38 posts 9000, 34 posts 11000, 36 posts 13000, and
				// any other value posts 7000.
				int type = bundle.getInt("INTENT_EXTRA_LOG_TYPE", 0);
				// ログ種別ごとにアップロード処理のメッセージを振り分ける
				if (type == 38) {
					this.handler.sendEmptyMessage(9000);
				} else if (type == 34) {
					this.handler.sendEmptyMessage(11000);
				} else if (type == 36) {
					this.handler.sendEmptyMessage(13000);
				} else {
					this.handler.sendEmptyMessage(7000);
				}
			}

			// Message 3000 only writes a log line on the worker thread. The activity result itself
			// is handled synchronously here, on the thread that called onStartCommand.
			if ("ACTION_NOTIFICATION_LIFELOG_ACTIVITY_ALARM".equals(action)) {
				this.handler.sendEmptyMessage(3000);

				Bundle bundle = intent.getExtras();
				// The extras key is the same string as the action name.
				ActivityRecognitionResult result = (ActivityRecognitionResult) bundle.get("ACTION_NOTIFICATION_LIFELOG_ACTIVITY_ALARM");

				ActivityLogger.getInstance().handleActivityResult(getApplicationContext(), result);
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * スクリーンレシーバー
	 */
	public class ScreenReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Only screen-off is handled; any other action is ignored.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				SharedPreferences pref = CommonUtil.getPreferences(context);

				//リセット指定時間
				Calendar calendarTmp = new GregorianCalendar();
				// Today's reset boundary, at 04:59:59 with 59 ms, in local time.
				calendarTmp.set(Calendar.HOUR_OF_DAY, 4);
				calendarTmp.set(Calendar.MINUTE, 59);
				calendarTmp.set(Calendar.SECOND, 59);
				calendarTmp.set(Calendar.MILLISECOND, 59);
				long calendarTmpMillis = calendarTmp.getTimeInMillis();
				//前回利用時間
				long screenTime = pref.getLong("pref_key_screen_time", 0);
				long now = System.currentTimeMillis();
				boolean isSave = false;
				//カウンタ初期化
				int cnt = pref.getInt("pref_key_screen_cnt", 0);
				//リセット
				//0-4時はパスするが、４時から0時に戻った時点でリセットが入ってしまう可能性あり。
				Integer hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				// From 01:00 to 04:59 nothing is read or written and isSave stays false. Hour 0
				// still goes through the counting logic.
				if ((hour > 0 && hour <= 4)) {
					// データ登録なし
				} else {
					// Resets the counter when the last save came before today's boundary and now
					// is after it. Example: a save at 22:00 yesterday and screen-off at 06:00
					// today gives cnt 0.
					if (screenTime <= calendarTmpMillis && now > calendarTmpMillis) {
						cnt = 0;
					}

					long time = now - screenTime;

					// A gap of more than 24 hours in either direction also resets the counter.
					// Math.abs covers a clock that was set back.
					if (Math.abs(time) > 1 * 24 * 60 * 60 * 1000) {
						cnt = 0;
					}

					//リセットはあくまで、保存データの中身のリセットのみであって、カウンタリセット後も、保存はされる。
					if (cnt < 5 && time > 60 * 60 * 1000 * 2) {
						// This runs when fewer than 5 saves were made and more than 2 hours
						// (7,200,000 ms) have passed. Example: cnt 4 with the last save 3 h ago
						// becomes cnt 5 and saves; after that no save happens until a reset.
						cnt = cnt + 1;
						isSave = true;
					}

					SharedPreferences.Editor editor = CommonUtil.getPreferences(context).edit();
					// The count is written even when nothing is saved, so a reset persists. The
					// timestamp moves only on a save.
					editor.putInt("pref_key_screen_cnt", cnt);

					if (isSave) {
						//保存
						editor.putLong("pref_key_screen_time", now);
					}
					// commit() writes synchronously before the logging decision below.
					editor.commit();
				}

				//タイムスタンプの時間と、現在時刻の差が、２時間以上開いていれば、計測.
				if (isSave) {
					DebugLog.log(context, "NetworkTestingJobService", "SCREEN OFF OnceLogging");
					NetworkConnectivity.getInstance(context).startLoggingAtOnce();

				} else {
					DebugLog.log(context, "NetworkTestingJobService", "SCREEN ON Measurement");
				}
			}
		}
	}

	/**
	 * ハンドラー
	 */
	private final class TaskHandler extends Handler {

		/**
		 * Binds the handler to the given looper, so handleMessage runs on the worker thread.
		 */
		public TaskHandler(Looper looper) {
			super(looper);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void handleMessage(Message msg) {
			// Each code builds a fresh task and passes it an action string plus two integers.
			// Codes 6000 to 11000 pass true to LogTransferTask, and 12000 and 13000 pass false.
			// Unknown codes go to Handler's default, which does nothing.
			switch (msg.what) {
				case 1000:
					new BackgroundTask(getApplicationContext()).execute("ACTION_NOTIFICATION_ALARM_FOREGROUND",
							19, 16);
					break;
				case 2000:
					new BackgroundTask(getApplicationContext()).execute("ACTION_NOTIFICATION_ALARM_BACKGROUND",
							12, 20);
					break;
				case 3000:
					DebugLog.log(getApplicationContext(), "NetworkTestingJobService", "LifeLog  Update");
					break;
				case 4000:
					new LifelogStayTask(getApplicationContext()).execute("ACTION_NOTIFICATION_LIFELOG_STAY_ALARM", 0, 0);
					break;
				case 6000:
					new LogTransferTask(getApplicationContext(), true).execute("ACTION_NOTIFICATION_ALARM_DOWNLOAD",
							31, 0);
					break;
				case 7000:
					new LogTransferTask(getApplicationContext(), true).execute("ACTION_NOTIFICATION_ALARM_UPLOAD",
							32, 0);
					break;
				case 8000:
					new LogTransferTask(getApplicationContext(), true).execute("ACTION_NOTIFICATION_ALARM_DOWNLOAD",
							37, 0);
					break;
				case 9000:
					new LogTransferTask(getApplicationContext(), true).execute("ACTION_NOTIFICATION_ALARM_UPLOAD",
							38, 0);
					break;
				case 10000:
					new LogTransferTask(getApplicationContext(), true).execute("ACTION_NOTIFICATION_ALARM_DOWNLOAD",
							33, 0);
					break;
				case 11000:
					new LogTransferTask(getApplicationContext(), true).execute("ACTION_NOTIFICATION_ALARM_UPLOAD",
							34, 0);
					break;
				case 12000:
					new LogTransferTask(getApplicationContext(), false).execute("ACTION_NOTIFICATION_ALARM_DOWNLOAD",
							35, 0);
					break;
				case 13000:
					new LogTransferTask(getApplicationContext(), false).execute("ACTION_NOTIFICATION_ALARM_UPLOAD",
							36, 0);
					break;
				default:
					super.handleMessage(msg);
					break;
			}
		}
	}
}
