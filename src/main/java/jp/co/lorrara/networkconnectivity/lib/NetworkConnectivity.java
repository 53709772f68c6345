/*
 * Front end for a network logging library. It stores settings in Preferences or through
 * LoggingStateUtil and starts or stops alarm-driven logging through AlarmReceiver. Callers
 * normally use getInstance, but every construction rewrites the default key, server URL, unsend
 * limit, download URL and app name. startLogging, stopLogging, restartLogging and rebootLogging
 * read and change the logging and stop-alarm state kept by LoggingStateUtil and Preferences rather
 * than fields here. Sending work runs on a new background thread per call, and writeJson stores
 * JSON rows for sendJson to send.
 */
package jp.co.lorrara.networkconnectivity.lib;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import jp.co.lorrara.networkconnectivity.lib.speed.SpeedLogger;
import jp.co.lorrara.networkconnectivity.lib.sender.ContinueLogSender;
import jp.co.lorrara.networkconnectivity.lib.sender.JsonSender;
import jp.co.lorrara.networkconnectivity.lib.db.DatabaseHelper;
import jp.co.lorrara.networkconnectivity.lib.db.DatabaseInitializer;
import jp.co.lorrara.networkconnectivity.lib.db.dto.JsonRawData;
import jp.co.lorrara.networkconnectivity.lib.service.AlarmReceiver;
import jp.co.lorrara.networkconnectivity.lib.service.LocationAlarmThread;
import jp.co.lorrara.networkconnectivity.lib.util.CommonUtil;
import jp.co.lorrara.networkconnectivity.lib.util.DebugLog;
import jp.co.lorrara.networkconnectivity.lib.util.LocationFix;
import jp.co.lorrara.networkconnectivity.lib.util.LoggingStateUtil;
import jp.co.lorrara.networkconnectivity.lib.util.PhoneStateResolver;
import jp.co.lorrara.networkconnectivity.lib.util.Preferences;

/**
 * ネットワークログ解析ライブラリ
 * 
 */
public class NetworkConnectivity {

    /**
     * getInstance keeps whichever Context was passed on the first call; contexts passed later are
     * ignored.
     */
    private Context context = null;

    public static final String PRODUCTION_SERVER_URL = "https://log.connectivity.example/mobile";

    public static final String STAGING_SERVER_URL = "https://stg.connectivity.example/mobile";

    public static final String KEY_ON_NETWORK_CONNECTIVITY_LISTENER_ACTION = "key_on_network_connectivity_listener_action";

    public static final String KEY_ON_NETWORK_CONNECTIVITY_LISTENER_ACTION_SEND = "key_on_network_connectivity_listener_action_send";

    public static final String KEY_ON_NETWORK_CONNECTIVITY_LISTENER_ACTION_NEXT = "key_on_network_connectivity_listener_action_next";

    public static final String KEY_ON_NETWORK_CONNECTIVITY_LISTENER_RESTCNT = "key_on_network_connectivity_listener_restcnt";

    public static final String KEY_ON_NETWORK_CONNECTIVITY_LISTENER_DATA = "key_on_network_connectivity_listener_data";

    public static final String KEY_ON_NETWORK_CONNECTIVITY_LISTENER_RESULT_KEY = "key_on_network_connectivity_listener_result";

    public static final String KEY_ON_NETWORK_CONNECTIVITY_LISTENER_RESULT_SUCCESS = "SUCCESS";

    public static final String KEY_ON_NETWORK_CONNECTIVITY_LISTENER_RESULT_FAIL = "FAIL";

    public static final String KEY_ON_NETWORK_CONNECTIVITY_LISTENER_RESULT_FINISH = "FINISH";

    private static final Boolean defaultFlag = false;

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static NetworkConnectivity instance;

    AlarmReceiver alarmReceiver = new AlarmReceiver();

    /**
     * Holds the callbacks added by registerForegroundLifeCycle so unRegisterForegroundLifeCycle
     * can remove the same object; null while none is registered.
     */
    SpeedLogger lifecycleCallbacks = null;
    
    /**
     * 30 * 60 = 1800 seconds, i.e. thirty minutes.
     */
    public static final int DEFAULT_LOG_INTERVAL_SEC = 30 * 60;
    
    /**
     * Applied by the constructor as the starting limit; setLogUnsendLimit replaces it.
     */
    public static final int DEFAULT_LOG_UNSEND_LIMIT = 1;
    
    public static final String DEFAULT_DOWNLOAD_URL = "http://download.connectivity.example/test.gif";
    public static final String DEFAULT_HTTPS_DOWNLOAD_URL = "https://securedownload.connectivity.example/test.gif";

    /**
     * 初期設定を行います
     * 
     * @param context
     *            Contextオブジェクト
     */
    public NetworkConnectivity(Context context) {
        this.context = context;
        // Because each construction resets the key and server URL here, setAuthenticationKey and
        // setServerUrl only last if called after the instance is created.
        LoggingStateUtil.setAuthenticationKey(this.context, "YOUR_AUTHENTICATION_KEY");
        LoggingStateUtil.setServerUrl(this.context, PRODUCTION_SERVER_URL);
        String appName = CommonUtil.getApplicationName(this.context);
        Preferences pref = new Preferences(this.context);
        // The app name is cached in preferences under "pref_application_name".
        pref.putString("pref_application_name", appName);
        LoggingStateUtil.setLogUnsendLimit(this.context, DEFAULT_LOG_UNSEND_LIMIT);
        LoggingStateUtil.setDownloadUrl(this.context, DEFAULT_DOWNLOAD_URL);


    }
    
    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized NetworkConnectivity getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkConnectivity(context);
        }
        return instance;
    }
    
    /**
     * 広告IDを取得できるかどうかを設定します
     * 
     * @param flg 広告IDを取得できる場合はtrue
     */
    public void canGetAdverbingId(boolean flg) {
        new Preferences(context).putBoolean("pref_key_have_adverb_string", flg);
    }
    
    /**
     * Copies the ConnLibNEW.db database file from the app's databases directory into cacheDir/tmp/
     * and returns the copy's path. It returns null if the source file does not exist or the copy
     * throws an IOException.
     */
    public String getLogFile() {
        String dbFileNamePath = "/data/data/" + context.getPackageName()
                + "/databases/ConnLibNEW.db";
        StringBuilder dbCopyFile = new StringBuilder();
        String tmpDirPath = context.getCacheDir()
                .toString()
                + "/tmp/";
        File tmpDir = new File(tmpDirPath);
        // The tmp directory is wiped and recreated before the source check, so even a null return
        // removes any earlier copy.
        if (tmpDir.exists()) {
            CommonUtil.deleteDirectory(tmpDirPath);
        }
        tmpDir.mkdirs();
        dbCopyFile.append(tmpDirPath).append("ConnLibNEW.db");
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        File srcFile = new File(dbFileNamePath);
        if (!srcFile.exists()) {
            return null;
        }
        File desFile = new File(dbCopyFile.toString());
        try {
            inChannel = new FileInputStream(srcFile).getChannel();
            outChannel = new FileOutputStream(desFile).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Each channel is closed in its own try block with the exception ignored, so a failed
            // first close still lets the second one run.
            if (inChannel != null) {
                try {
                    inChannel.close();
                } catch (IOException e) {
                }
            }
            if (outChannel != null) {
                try {
                    outChannel.close();
                } catch (IOException e) {
                }
            }
        }
        return dbCopyFile.toString();
    }
    
    /**
     * モジュールセッションID固定値を取得します
     * @return モジュールセッションID固定値
     */
    public String getModuleFixedSessionId() {
        return LoggingStateUtil.getModuleFixedSessionId(this.context);
    }
    
    /**
     * モジュールセッションIDを取得します
     * @return モジュールセッションID
     */
    public String getModuleSessionId() {
        return CommonUtil.getModuleSessionId(this.context);
    }
    
    /**
     * バックグラウンドでのログを許可するかどうかを設定します
     * @param flg 許可する場合はtrue
     */
    public void permitBackgroundLog(boolean flg) {
        LoggingStateUtil.setLoggingFlag(this.context, Boolean.valueOf(flg));
    }
    
    /**
     * ログを再開します
     */
    public void rebootLogging() {
        // 停止要求があった場合はスルー
        if (!new Preferences(this.context).getBoolean("pref_is_stop_alarm", false)) {
            // Unlike startLogging, this does not check isLogging first and does not clear the
            // stop-alarm flag; it only sets the logging flag.
            AlarmReceiver.startAlarm(this.context);
            LoggingStateUtil.setLoggingFlag(this.context, true);
        }
    }
    
    /**
     * フォアグラウンドのライフサイクルコールバックを登録します
     * @param application Applicationオブジェクト
     */
    public void registerForegroundLifeCycle(Application application) {
        // 14以上でのみ利用可能
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            lifecycleCallbacks = new SpeedLogger();
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }
    
    /**
     * ログ情報を再開します
     */
    public void restartLogging() {
        // ロギング中の場合は再起動
        if (LoggingStateUtil.isLogging(this.context)) {
            // stopLogging clears the logging flag, so startLogging's isLogging guard does not
            // return early; when not logging, the method does nothing.
            stopLogging();
            startLogging();
        }
    }
    
    /**
     * 滞留ログを送信します
     */
    public void sendContinueLogs() {
        // Each call starts a new thread; the action string is passed to ContinueLogSender.
        new Thread(new ContinueLogSender(this.context,
                "ACTION_NOTIFICATION_ALARM_BYLOCATION")).start();
    }
    
    /**
     * 保存したJSONデータを送信します
     * 
     * @see NetworkConnectivity#writeJson(String) writeJson(String)
     */
    public void sendJson() {
        // Each call starts a new thread running JsonSender.
        new Thread(new JsonSender(this.context)).start();
    }
    
    /**
     * 速度ログに付与するアプリ情報を設定します
     * @param appinfo アプリ情報
     */
    public void sendLogHeadAppOptionInfo(String appinfo) {
        new Preferences(this.context).putString("pref_key_speed_send_log_appptioninfo", appinfo);
    }
    
    /**
     * 認証キーを設定します
     * 
     * @param key 認証キー
     */
    public void setAuthenticationKey(String key) {
        LoggingStateUtil.setAuthenticationKey(this.context, key);
    }
    
    /**
     * 媒体を識別するデバイスキーを設定します
     * 
     * @param key
     */
    public void setDeviceKey(String key) {
        new Preferences(this.context).putString("pref_key_lorrara_device_key", key);
    }
    
    /**
     * 速度計測用のダウンロードURLを設定します
     * 
     */
    public void setDownloadUrl(String url) {
        LoggingStateUtil.setDownloadUrl(this.context, url);
    }
    
    /**
     * 高精度測位に切り替える時に使用します
     * @param isSwitch trueで高精度、falseで低精度になります
     */
    public void setHighLocationPrecise(boolean isSwitch) {
        // Stored as "H" for high precision and "L" for low precision.
        String gpsFlag = isSwitch ? "H" : "L";
        LoggingStateUtil.setLocationPrecision(this.context, gpsFlag);
    }
    
    /**
     * デバッグ出力を有効、無効に切り替えます
     * 
     * @param isDebugMode trueの場合はdebugログ出力されます
     */
    public void setIsDebugMode(Boolean isDebugMode) {
        new Preferences(this.context).putBoolean("pref_key_lorrara_debug_log_output", isDebugMode);
    }

    /**
     * ログを記録しない時間帯を適用するかどうかを設定します
     * 
     * @param isExcludeHoursFlag
     *            記録しない時間帯を適用する場合は true
     */
    public void setLogExcludeHoursFlag(boolean isExcludeHoursFlag) {
        new Preferences(this.context).putBoolean("pref_log_exclude_hours_flag_new", isExcludeHoursFlag);
    }
    
    /**
     * ログ情報を保存する間隔(秒)を指定します。
     * 
     * @param intervalSec ログ間隔
     */
    public void setLogIntervalSec(int intervalSec) {
        // Stored as seconds under "pref_log_interval_key" with no range check; for example, 1800
        // means thirty minutes.
        new Preferences(this.context).putInt("pref_log_interval_key", intervalSec
                );
    }
    
    /**
     * ログを記録から送信対象とするまでの滞留上限を設定します
     * @param limit ログ滞留上限
     */
    public void setLogUnsendLimit(int limit) {
        LoggingStateUtil.setLogUnsendLimit(this.context, limit);
    }
    
    /**
     * ログ送信後のListenerを設定します
     * @param action Actionを設定する
     */
    public void setOnNetworkConnectivityListener(String action) {
        String key = "pref_on_network_connectivity_listener_key";
        new Preferences(this.context).putString(key, action);
    }
    
    /**
     * ログのアップロードのオン、オフを設定します
     * 
     * @param isLogServerUpdate ログのアップロードをする場合に true
     */
    public void setPauseLogging(boolean isLogServerUpdate) {
        new Preferences(this.context).putBoolean("pref_key_log_server_update_onoff", isLogServerUpdate);
    }
    
    /**
     * スクリーンのオンオフを検出したい場合は利用してください。
     * @param isScreenOnFlag 
     */
    public void setScreenLogOnFlag(boolean isScreenOnFlag) {
        new Preferences(this.context).putBoolean("pref_key_log_screen_onoff", isScreenOnFlag);
    }
    
    /**
     * ログ送信先URLを設定します
     * 
     * @param url 測位ログ送信先URL
     */
    public void setServerUrl(String url) {
        LoggingStateUtil.setServerUrl(this.context, url);
    }
    
    /**
     * ユーザーセッションIDを設定します。
     * @param id ユーザセッションID
     */
    public void setUniqueSessionId(String id) {
        new Preferences(this.context).putString("pref_key_log_uniquesessionid", id);
    }
    
    /**
     * wifi状態をログに取得したい場合に利用してください
     * @param isWifiOnFlag
     */
    public void setWifiTraceFlag(boolean isWifiOnFlag) {
        new Preferences(this.context).putBoolean("pref_key_log_wifitrace_log_onoff", isWifiOnFlag);
    }
    
    /**
     * Alarmを開始し、ログ情報の記録、送信を開始します。
     */
    public void startLogging() {
        //ロギング中の場合は処理を行わない
        if (LoggingStateUtil.isLogging(this.context)) {
            // Repeated calls while logging do nothing, so the alarm is not restarted and the
            // stop-alarm flag is left as is.
            return;
        }
        AlarmReceiver.startAlarm(this.context);
        LoggingStateUtil.setLoggingFlag(this.context, true);
        // Clears the stop-alarm flag that stopLogging sets.
        LoggingStateUtil.setStopAlarmFlag(this.context, false);
    }
    
    /**
     * ログを即時取得、送信します
     */
    public void startLoggingAtOnce() {
        // Passes the fixed arguments 19 and 16; the one-argument overload passes a caller-chosen
        // hour instead.
        AlarmReceiver.startLoggingAtOnce(this.context, 19, 16);
    }
    
    /**
     * ログを即時取得、送信します
     * @param hour 時間
     */
    public void startLoggingAtOnce(int hour) {
        AlarmReceiver.startLoggingAtOnceWithHour(this.context, hour);
    }
    
    /**
     * 自分のアプリで測位を行った時に呼び出して下さい
     */
    public void startLoggingByLocation(LocationFix locationFix) {
        // Builds a separate AlarmReceiver bound to the application context, with a
        // PhoneStateResolver refreshed by update(). It stores the fix in the static
        // AlarmReceiver.helper and runs the receiver on a LocationAlarmThread.
        AlarmReceiver receiver = new AlarmReceiver();
        receiver.appContext = this.context
                .getApplicationContext();
        receiver.statusHolder = new PhoneStateResolver(
                receiver.appContext);
        receiver.statusHolder.update();
        // helper is assigned before the null check, so a null fix still overwrites the static
        // value before returning.
        AlarmReceiver.helper = locationFix;
        if (locationFix == null) {
            DebugLog.log(receiver.appContext, "AlarmReceiver", "CustomLocation=NULL");
            return;
        }
        // A fix with longitude exactly 0 or latitude exactly 0 is logged and dropped without
        // starting the thread.
        if (AlarmReceiver.helper.longitude == 0 || AlarmReceiver.helper.latitude == 0) {
            DebugLog.log(receiver.appContext, "AlarmReceiver",
                    "getLongitude=0 OR getLatitude = 0");
            return;
        }
        // スレッド処理起動
        new LocationAlarmThread(receiver).start();
    }
    
    public void startScreenOnLoggingAtOnce() {
        // Goes through the same path as startLoggingAtOnce(int), with a fixed argument of 30.
        AlarmReceiver.startLoggingAtOnceWithHour(this.context, 30);
    }
    
    /**
     * 計測要求フラグをtrueに変更します。
     * 
     */
    public void startSpeedLogging() {
        // Only sets the measurement request flag; stopSpeedLogging clears it again.
        SpeedLogger.setSpeedLogging(this.context, true);
    }
    
    /**
     * SpeedLogを即時に取得、送信する
     */
    public void startSpeedLoggingAtOnce() {
        // Sends the download action through AlarmReceiver.startAction at once.
        AlarmReceiver.startAction(this.context,
                "ACTION_NOTIFICATION_ALARM_DOWNLOAD");
    }
    
    /**
     * バックグラウンド速度測定を停止します
     */
    public void stopBackgroundSpeedLogging() {
        AlarmReceiver.stopSpeedAlarm(this.context);
    }
    
    /**
     * 滞留ログの送信を停止するようにフラグを変更します
     */
    public void stopContinueLogSend() {
        LoggingStateUtil.setContinueLogSend(this.context, false);
    }
    
    /**
     * SDKのロギング自体を停止します
     */
    public void stopLogging() {
        // Clears the logging flag so a later startLogging passes its isLogging check, and sets the
        // stop-alarm flag that startLogging clears again.
        LoggingStateUtil.setLoggingFlag(this.context, false);
        LoggingStateUtil.setStopAlarmFlag(this.context, true);
        AlarmReceiver.stopAlarm(this.context);
    }
    
    /**
     * 計測停止地点でフラグをfalseに変更
     */
    public void stopSpeedLogging() {
        SpeedLogger.setSpeedLogging(this.context, false);
    }
    
    /**
     * フォアグラウンドのライフサイクルコールバックの登録を解除します
     * @param application Applicationオブジェクト
     */
    public void unRegisterForegroundLifeCycle(Application application) {
        // 14以上でのみ利用可能
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && lifecycleCallbacks != null) {
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            lifecycleCallbacks = null;
        }
    }
    
    /**
     * JSONデータをDBのJsonRawDataテーブルに書き込みます
     * 
     * @param jsonStr
     */
    public void writeJson(String jsonStr) {
        // Initialization runs on every write, before the row is built.
        DatabaseInitializer.initialize();
        JsonRawData jsonData = new JsonRawData(jsonStr);
        ContentValues values = new ContentValues();
        values.put("id", jsonData.id);
        values.put("json", jsonData.json);
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        try {
            // A failed insert returns -1 and is logged with a message, and a thrown exception is
            // logged with its stack; neither case reaches the caller.
            if (db.insert("JsonRawData", null, values) == -1L) {
                DebugLog.log(context, "JsonRawDataDao", "Error. failed to insert Database.");
            }
        } catch (Exception e) {
            DebugLog.logError(context, "JsonRawDataDao", "save", e);
        }
    }
    
}
