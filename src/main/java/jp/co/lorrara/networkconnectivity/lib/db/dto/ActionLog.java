/*
 * Builds one Serializable log record that snapshots device, test-result, radio and location state
 * at the moment it is constructed; the no-argument constructor instead leaves every field null
 * (isSend false) for filling through the setters. The capturing constructor works in a fixed
 * order: device and locale identity, battery, traffic deltas, latency then ping results, activity
 * and speed results, the radio block from PhoneStateResolver (refined by registered cell info,
 * then overridden by a RadioSnapshot), Wi-Fi scan count, service state, record identity, location
 * and time zone. Most radio integers use Integer.MAX_VALUE to mean no reading. Records built one
 * after another are linked through Preferences keys holding the last traffic counters and the last
 * logging key, so the order of construction changes their values.
 */
package jp.co.lorrara.networkconnectivity.lib.db.dto;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import jp.co.lorrara.networkconnectivity.lib.nettest.LatencyResult;
import jp.co.lorrara.networkconnectivity.lib.nettest.NetworkTestResult;
import jp.co.lorrara.networkconnectivity.lib.nettest.ping.PingResult;
import jp.co.lorrara.networkconnectivity.lib.speedtest.SpeedTestResult;
import jp.co.lorrara.networkconnectivity.lib.util.ActivityLogger;
import jp.co.lorrara.networkconnectivity.lib.util.CellInfo;
import jp.co.lorrara.networkconnectivity.lib.util.CommonUtil;
import jp.co.lorrara.networkconnectivity.lib.util.DebugLog;
import jp.co.lorrara.networkconnectivity.lib.util.LocationFix;
import jp.co.lorrara.networkconnectivity.lib.util.LoggingStateUtil;
import jp.co.lorrara.networkconnectivity.lib.util.PhoneStateResolver;
import jp.co.lorrara.networkconnectivity.lib.util.Preferences;
import jp.co.lorrara.networkconnectivity.lib.util.RadioSnapshot;
import jp.co.lorrara.networkconnectivity.lib.util.SignalInfo;
import jp.co.lorrara.networkconnectivity.lib.util.StringUtil;

/**
 * Every getter and setter below only reads or writes its own field, so all ranges, sentinels and
 * fallbacks described here come from the capturing constructor; a record rebuilt through the
 * setters carries whatever values the caller supplies.
 */
public class ActionLog implements Serializable {

    /**
     * Neither constructor assigns this; it stays null until setId is called.
     */
    private Integer id;
    /**
     * The initializer runs for both constructors, so every new record starts as not sent;
     * getIsSend, isSend, setIsSend and setSend all read or write this one field.
     */
    private Boolean isSend = false;

    /**
     * The capturing constructor never assigns any field from here through callState; they stay
     * null unless their setters are used.
     */
    private Double endCPU;
    private Double endMemory;
    private Double startCPU;
    private Double startMemory;
    private Integer ber;
    private Integer roaming;
    private Integer snr;
    private Integer gsm;
    private Integer wiFiRssi;
    private Integer wiFiSpeed;
    private Integer callState;
    /**
     * Left null unless a PhoneStateResolver is passed and both the Wi-Fi state and coarse location
     * permissions are held; zero then means Wi-Fi was not enabled or the scan list was null or
     * empty.
     */
    private Integer wiFiScanCount;

    /**
     * None of the fields in this group is assigned by the capturing constructor; only their
     * setters fill them.
     */
    private Integer phsCallState;
    private String phsCarrier;
    private String phsConnectSlot;
    private String phsMobulationType;
    private String phsRedistedCsid;
    private String phsRssi;
    private Integer phsServiceState;
    private String phsSlotError;

    /**
     * Not assigned by the capturing constructor; the system ID it does read goes into cdmaSystemID
     * further down.
     */
    private Integer cdmaSystemIDLv17;
    /**
     * actionType and logType are copied straight from the constructor arguments, and logType also
     * decides whether traffic deltas are recorded.
     */
    private Integer actionType;
    private Integer logType;
    private String applicationVersion;
    private String deviceType;
    private String osVersion;
    private String firmwareNo;
    private String securityPatch;
    private String sessionID;
    private String oldSessionID;
    /**
     * Whatever CommonUtil.getMobileDataOffFlag returns for the context, written to the debug log
     * right after.
     */
    private Integer mobileDataOffFlag;

    /**
     * The country and language codes are null when StringUtil.isValidCode rejects the default
     * locale's value, so a blank or malformed locale never reaches the record.
     */
    private String  localeCountryCode;
    private String  localeLangCode;
    private String  localeCurrencyCode;
    private String  fixedSessionID;
    private String  advertID;

    /**
     * Percentage from the battery sticky intent, or null when either the level or the scale extra
     * is absent.
     */
    private Integer batteryLevel;
    private Integer locationStatus;
    /**
     * Per-record byte deltas since the counters saved by the previous qualifying record; set only
     * for log types 12 and 20 and only when TrafficStats supports the total and mobile counters,
     * otherwise all four stay null.
     */
    private Long mobileDownBytes;
    private Long mobileUpBytes;
    private Long wifiDownBytes;
    private Long wifiUpBytes;

    /**
     * Copied from networkTestResult.latency when present; errorCode and errorInfo may instead come
     * from the ping result when the latency result left them empty.
     */
    private Long latencyTime;
    private String latencyUrl;
    private Integer responseCode;
    private String errorCode;
    private Date startTestAt;
    private Date midTestAt;
    private Date endTestAt;
    private Long latencyRunTime;
    private Long connectionRunTime;
    private String errorInfo;

    /**
     * 8 unless the ping error code is one of the three codes matched in the constructor; null when
     * there is no ping result.
     */
    private Integer pingResult;
    private Long pingRtt;

    /**
     * Not assigned by the capturing constructor.
     */
    private String latencyClassName;

    /**
     * Copied from the ActivityLogger argument and left null when it is null.
     */
    private Date activityDate;
    private Integer activityType;
    private Integer activityConfidence;

    /**
     * Copied field for field from the SpeedTestResult argument; all stay null when it is null.
     */
    private Date speedStartAt;
    private Double speedValue;
    private Long speedSize;
    private Integer speedStatus;
    private Long speedTime;
    private Integer speedParameterKey;
    private String speedErrorCode;
    private Date speedEndAt;
    private Double speedJitter;
    private Double speedRtt;
    private Double speedPacketLossRate;
    private Double speedRunTime;
    private String speedApiVer;
    private Float speedPhase;

    /**
     * Cell identity read from the legacy cell location and resolver first, then replaced by
     * registered cell values that are not Integer.MAX_VALUE; MAX_VALUE itself means no reading.
     */
    private Integer baseStationID;
    private Integer baseStationLatitude;
    private Integer baseStationLongitude;
    private Integer networkID;
    private Integer cid;
    private Integer lac;
    private Integer psc;
    private Integer radioNetworkType;
    private Integer networkType;
    private Integer dataRadioNetworkType;
    private Integer voiceRadioNetworkType;
    private Integer radioPhoneType;
    private Integer pictBar;
    /**
     * rssi and ecio pick between the CDMA and EVDO getters by phone and network type, while the
     * cdma and evdo fields below always read their own getter.
     */
    private Integer rssi;
    private Integer ecio;
    private Integer signalStrength;
    private Integer cdmaEcio;
    private Integer cdmaRssi;
    private Integer evdoEcio;
    private Integer evdoRssi;
    private Integer lteSignalStrength;
    private Integer lteRsrp;
    private Integer lteRsrq;
    private Integer lteRssnr;
    private Integer lteCqi;

    private String carrier;
    private String plmn;
    private Integer dataState;
    private Integer screenState;

    private String simPlmn;
    private String simCarrier;
    private Integer simState;
    private String networkIsoCc;
    private String simIsoCc;

    private String networkApn;
    private Integer networkMode;

    private Integer whiteListMode;

    /**
     * This group is pre-set to Integer.MAX_VALUE whenever a PhoneStateResolver is present, and
     * values from the registered cell info replace the sentinel only on API 17 and above.
     */
    private Integer cdmaSystemID;
    private Integer evdoSnr;
    private Integer rscp;
    private Integer asuLevel;
    private Integer signalStrengthDbm;
    private Integer lteTac;
    private Integer lteCi;
    private Integer lteRssi;
    private Integer ltePci;
    private Integer evdoDbm;
    private Integer evdoLevel;
    private Integer cdmaDbm;
    private Integer cdmaLevel;
    private Integer signalStrengthLevel;
    /**
     * These may be replaced afterwards by RadioSnapshot values; the live readings survive in the
     * end-prefixed copies for RSRP and RSRQ.
     */
    private Integer lteRsrpV2;
    private Integer lteRsrqV2;
    private Integer lteRssnrV2;
    private Integer arfcn;
    /**
     * Set only on API 17 and above; null on older releases or without a PhoneStateResolver.
     */
    private String cellType;
    private String registedCellType;
    /**
     * Derived by splitting cid; enbID is filled only on LTE and rncID only on other types, the
     * other staying Integer.MAX_VALUE.
     */
    private Integer enbID;
    private Integer rncID;
    /**
     * Only one of ecgi and cgi is built for a record, chosen by whether the live radio network
     * type is LTE.
     */
    private String ecgi;
    private String cgi;
    private Integer cellID;
    /**
     * Holds a value only for the UMTS-family network types and only when cdmaRssi is inside the
     * accepted window; Integer.MAX_VALUE otherwise.
     */
    private Integer ecno;

    /**
     * dozeMode and powerSaveMode may be overwritten by a RadioSnapshot; airplaneMode is always the
     * live setting.
     */
    private Integer dozeMode;
    private Integer airplaneMode;
    private Integer powerSaveMode;

    /**
     * Copies of the live readings taken just before a RadioSnapshot may overwrite the unprefixed
     * fields, so with a snapshot the two sets can differ, and without one they are equal.
     */
    private Integer endRadioNetworkType;
    private Integer endNetworkType;
    private Integer endLteRsrpV2;
    private Integer endLteRsrqV2;
    private Integer endDozeMode;
    private Integer endPowerSaveMode;
    private String endEcgi;

    /**
     * getState of the resolver's ServiceState, or Integer.MAX_VALUE when there is no resolver or
     * no ServiceState.
     */
    private Integer serviceState;

    /**
     * createAt is the construction time and createID a fresh random UUID string, both set on every
     * capturing construction.
     */
    private Date createAt;
    private String createID;

    /**
     * Groups records: a moved-logger record starts a new key equal to its own createID, and the
     * following records reuse it until the next moved-logger record.
     */
    private String sameLoggingKey;


    /**
     * Copied from the LocationFix argument; without one, latitude and longitude become 0.0 and the
     * rest become null.
     */
    private Double currentLatitude;
    private Double currentLongitude;
    private Double altitude;
    private Double accuracy;
    private Date updateAt;
    private Double course;
    private Double speed;
    private String gpsType;
    private Integer satelliteCount;
    private Integer mockLocationFlag;
    private Float bearingAccuracy;
    private Float speedAccuracy;
    private Double verticalAccuracy;

    /**
     * Time zone ID and its raw offset in seconds from the device default zone at construction
     * time.
     */
    private String timeZone;
    private Integer timeZoneOffset;
    private String moduleVersion;
    private Integer dataSaverMode;

    public ActionLog() {

    }

    /**
     * networkTestResult is dereferenced without a null check, so it must be non-null; the other
     * object arguments may be null and their sections are then skipped or given defaults. The call
     * also has side effects: it writes traffic counters, SIM caches and the last logging key to
     * preferences, which later records read back.
     */
    public ActionLog(Context context, PhoneStateResolver phoneStateResolver, LocationFix locationFix, NetworkTestResult networkTestResult, RadioSnapshot radioSnapshot, ActivityLogger activityLogger, SpeedTestResult speedTestResult, int actionType, int logType, boolean isMovedLogger) {

        this.actionType = actionType;
        this.logType = logType;

        // Identity values come first and do not depend on any argument other than context.
        this.applicationVersion = CommonUtil.getApplicationVersion(context);
        // 端末種別名 Build.MODEL
        this.deviceType = Build.MODEL;

        // OSバージョン
        this.osVersion = Build.VERSION.RELEASE;

        // ファームウェアバージョン Build.ID
        this.firmwareNo = CommonUtil.truncate(Build.ID, 50);

        // SecurityPatch Android6以上の Build.VERSION.SECURITY_PATCH
        this.securityPatch = CommonUtil.truncate(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Build.VERSION.SECURITY_PATCH : null, 20);

        // セッションID
        this.sessionID = CommonUtil.getSessionId(context);
        // Null when no old session ID was ever stored under this key.
        this.oldSessionID = new Preferences(context).getString("pref_key_lorrara_old_sessionid", null);

        this.mobileDataOffFlag = CommonUtil.getMobileDataOffFlag(context);
        DebugLog.log(context, "LOG", "mobileDataOffFlag:" + this.mobileDataOffFlag);

        // 地域コード
        String locationCountry = Locale.getDefault().getCountry();
        // Rejected codes become null rather than being stored as they are.
        if(!StringUtil.isValidCode(locationCountry))
        {
            locationCountry = null;
        }
        this.localeCountryCode = locationCountry;
        DebugLog.log(context, "LOG", "localeCountryCode:" + this.localeCountryCode);

        // 言語コード
        String locationLang = Locale.getDefault().getLanguage();
        // Same validation as the country code, applied to the language code.
        if(!StringUtil.isValidCode(locationLang))
        {
            locationLang = null;
        }
        this.localeLangCode = locationLang;
        DebugLog.log(context, "LOG", "localeLangCode:" + this.localeLangCode);

        // 通貨コード
        this.localeCurrencyCode = CommonUtil.getCurrencyCode(context);
        DebugLog.log(context, "LOG", "localeCurrencyCode:" + this.localeCurrencyCode);

        // 固定セッションID
        this.fixedSessionID = LoggingStateUtil.getFixedSessionId(context);
        DebugLog.log(context, "LOG", "fixedSessionID:" + this.fixedSessionID);

        // 広告ID
        Preferences preferences = new Preferences(context);
        // The flag is read from the Preferences instance created just above.
        boolean isAdidLogopt = preferences.getBoolean("pref_key_have_adverb_string", false);
        if(isAdidLogopt){
            this.advertID = null;
            DebugLog.log(context, "LOG", "advertID:" + this.advertID);
        }
        else
        {
            DebugLog.log(context, "LOG", "advertID: build no");
        }

        // バッテリーレベル
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // Both extras default to -1 when absent, which the next check treats as no reading.
        int rawlevel = batteryIntent.getIntExtra("level", -1);
        int scale = batteryIntent.getIntExtra("scale", -1);
        // Integer arithmetic multiplies before dividing: level 7 on scale 9 gives 700 / 9 = 77,
        // and level 45 on scale 100 gives 45.
        if (rawlevel != -1 && scale != -1) {
            this.batteryLevel = rawlevel * 100 / scale;
        }
        else
        {
            this.batteryLevel = null;
        }
        DebugLog.log(context, "LOG", "batteryLevel:" + this.batteryLevel);

        // ロケーションステータス
        this.locationStatus = CommonUtil.getLocationStatus(context);
        DebugLog.log(context, "LOG", "locationStatus:" + this.locationStatus);

        // ログタイプが12か20の時のみ通信量を記録する
        if(logType == 12 || logType == 20) {

            // 今回のデータ通信量を取得する
            long allRxBytes = TrafficStats.getTotalRxBytes();
            // Device-wide totals since the system counters started; these are cumulative, so
            // deltas are taken against saved values below.
            long allTxBytes = TrafficStats.getTotalTxBytes();

            // 今回のデータ通信量は４つ
            long[] totalbytes = null;
            // When either total is UNSUPPORTED, totalbytes stays null and no delta or saved
            // counter is touched.
            if (allRxBytes != TrafficStats.UNSUPPORTED && allTxBytes != TrafficStats.UNSUPPORTED) {

                // モバイルネットワークのデータ通信量
                long mobileUpload = TrafficStats.getMobileTxBytes();
                long mobileDownload = TrafficStats.getMobileRxBytes();

                // Wi-Fi traffic is not read directly; it is taken as total minus mobile, so both
                // mobile counters must also be supported.
                if (mobileUpload != TrafficStats.UNSUPPORTED && mobileDownload != TrafficStats.UNSUPPORTED) {
                    // wifiのデータ通信量
                    long wifiUpload = allTxBytes - mobileUpload;
                    // The subtraction is clamped at zero: total Tx 5000 with mobile Tx 3000 gives
                    // Wi-Fi 2000, while mobile Tx above total gives 0.
                    if (wifiUpload < 0) wifiUpload = 0;
                    long wifiDownload = allRxBytes - mobileDownload;
                    if (wifiDownload < 0) wifiDownload = 0;
                    // アレイに保存する
                    // Index order is mobile up, mobile down, Wi-Fi up, Wi-Fi down.
                    totalbytes = new long[]{mobileUpload, mobileDownload, wifiUpload, wifiDownload};
                    DebugLog.log(context, "Commons", "srcmobileUpload:" + String.valueOf(mobileUpload));
                    DebugLog.log(context, "Commons", "srcmobileDownload:" + String.valueOf(mobileDownload));
                    DebugLog.log(context, "Commons", "srcwifiUpload:" + String.valueOf(wifiUpload));
                    DebugLog.log(context, "Commons", "srcwifiDownload:" + String.valueOf(wifiDownload));
                }
            }

            // These locals shadow nothing from the block above, which ended; they hold the deltas,
            // not the raw totals.
            long[] savedTotalbytes = null;
            long mobileUpload = 0;
            long mobileDownload = 0;
            long wifiUpload = 0;
            long wifiDownload = 0;
            if (totalbytes != null) {
                // 前回保存したデータ通信量を取得する
                long lastmobileUpload = new Preferences(context).getLong("pref_key_traffic_mobileup");
                long lastmobileDownload = new Preferences(context).getLong("pref_key_traffic_mobiledown");
                long lastwifiUpload = new Preferences(context).getLong("pref_key_traffic_wifiup");
                long lastwifiDownload = new Preferences(context).getLong("pref_key_traffic_wifidown");

                DebugLog.log(context, "Commons", "lastmobileUpload:" + String.valueOf(lastmobileUpload));
                DebugLog.log(context, "Commons", "lastmobileDownload:" + String.valueOf(lastmobileDownload));
                DebugLog.log(context, "Commons", "lastwifiUpload:" + String.valueOf(lastwifiUpload));
                DebugLog.log(context, "Commons", "lastwifiDownload:" + String.valueOf(lastwifiDownload));

                // この計算過程で値が負の時は今回の値を入れてしまう
                mobileDownload = totalbytes[1] - lastmobileDownload;
                // A negative delta means the counter went below the saved value, as after the
                // system counters restart, so the whole current value is used: saved 10000 and
                // current 4000 records 4000, while current 15000 records 5000.
                if (mobileDownload < 0) mobileDownload = totalbytes[1];

                mobileUpload = totalbytes[0] - lastmobileUpload;
                if (mobileUpload < 0) mobileUpload = totalbytes[0];

                wifiDownload = totalbytes[3] - lastwifiDownload;
                if (wifiDownload < 0) wifiDownload = totalbytes[3];

                wifiUpload = totalbytes[2] - lastwifiUpload;
                if (wifiUpload < 0) wifiUpload = totalbytes[2];

                // 取得した値を保存する
                LoggingStateUtil.saveMobileUpBytes(context, totalbytes[0]);
                LoggingStateUtil.saveMobileDownBytes(context, totalbytes[1]);
                LoggingStateUtil.saveWifiUpBytes(context, totalbytes[2]);
                LoggingStateUtil.saveWifiDownBytes(context, totalbytes[3]);

                // The order here is down before up, unlike totalbytes, and the assignments below
                // read it in this order.
                savedTotalbytes = new long[]{mobileDownload, mobileUpload, wifiDownload, wifiUpload};
            }

            // Non-null only when both TrafficStats checks passed; otherwise the four byte fields
            // stay null.
            if (savedTotalbytes != null && savedTotalbytes.length == 4) {
                this.mobileDownBytes = savedTotalbytes[0];
                this.mobileUpBytes = savedTotalbytes[1];
                this.wifiDownBytes = savedTotalbytes[2];
                this.wifiUpBytes = savedTotalbytes[3];

                Log.d("mobileDownBytes", String.valueOf(savedTotalbytes[0]));
                Log.d("mobileUpBytes", String.valueOf(savedTotalbytes[1]));
                Log.d("wifiDownBytes", String.valueOf(savedTotalbytes[2]));
                Log.d("wifiUpBytes", String.valueOf(savedTotalbytes[3]));

            }
        }

        // LatencyResultから取得
        LatencyResult latencyResult = networkTestResult.latency;
        // Every latency field, including errorCode and errorInfo, is taken from the latency result
        // first so the ping block can tell whether they are empty.
        if (latencyResult != null){
            this.latencyTime = latencyResult.time;
            this.latencyUrl = latencyResult.url;
            this.responseCode = latencyResult.responseCode;
            this.errorCode = latencyResult.errorCode;
            this.startTestAt = latencyResult.startAt;
            this.midTestAt = latencyResult.midAt;
            this.endTestAt = latencyResult.endAt;
            this.latencyRunTime = latencyResult.runTime;
            DebugLog.log(context, "LOG", "latencyRunTime:" + this.latencyRunTime);
            this.connectionRunTime = latencyResult.connectionRunTime;
            DebugLog.log(context, "LOG", "connectionRunTime:" + this.connectionRunTime);
            this.errorInfo = latencyResult.errorInfo;
            DebugLog.log(context, "LOG", "errorInfo:" + this.errorInfo);
        }

        // Pingの結果
        PingResult pingResult = networkTestResult.ping;
        // Ping error text and code fill errorInfo and errorCode only when latency left them null
        // or empty, so a latency error takes precedence.
        if (pingResult != null ){
            if(pingResult.getErrorInfo() != null){
                if (TextUtils.isEmpty(this.errorInfo)) {
                    this.errorInfo = pingResult.getErrorInfo();
                }
                DebugLog.log(context, "LOG", "pingErrorInfo:" + pingResult.getErrorInfo());
            }
            if(pingResult.errorCode != null){
                if (TextUtils.isEmpty(this.errorCode)) {
                    this.errorCode = pingResult.errorCode;
                }
                DebugLog.log(context, "LOG", "pingErrorCode:" + pingResult.errorCode);
            }
            // エラーコードから結果の値を決める
            int tempPingResult = 8;
            if (!TextUtils.isEmpty(pingResult.errorCode)) {
                if (pingResult.errorCode.equals("-3002")) {
                    tempPingResult = 11;
                } else if (pingResult.errorCode.equals("-3001")) {
                    tempPingResult = 12;
                } else if (pingResult.errorCode.equals("-3999")) {
                    tempPingResult = 100;
                }
            }
            this.pingResult = tempPingResult;
            DebugLog.log(context, "LOG", "pingResult:" + this.pingResult);
            // A negative rtt leaves pingRtt null.
            if (pingResult.rtt >= 0L) {
                this.pingRtt = pingResult.rtt;
                DebugLog.log(context, "LOG", "pingRtt:" + this.pingRtt);
            }
        }

        // 行動認識の結果
        if (activityLogger != null){
            this.activityDate = activityLogger.date;
            this.activityType = activityLogger.type;
            this.activityConfidence = activityLogger.confidence;
            DebugLog.log(context, "LOG", "activityType:" + this.activityType);
        }else{
            DebugLog.log(context, "LOG", "lifeLogResolver = null");
        }

        // 速度測定の結果
        if (speedTestResult != null){
            this.speedStartAt = speedTestResult.startAt;
            this.speedValue = speedTestResult.value;
            this.speedSize = speedTestResult.size;
            this.speedStatus = speedTestResult.status;
            this.speedTime = speedTestResult.time;
            this.speedParameterKey = speedTestResult.parameterKey;
            this.speedErrorCode = speedTestResult.errorCode;
            this.speedEndAt = speedTestResult.endAt;
            this.speedJitter = speedTestResult.jitter;
            this.speedRtt = speedTestResult.rtt;
            this.speedPacketLossRate = speedTestResult.packetLossRate;
            this.speedRunTime = speedTestResult.runTime;
            this.speedApiVer = speedTestResult.apiVer;
            this.speedPhase = speedTestResult.phase;
            DebugLog.log(context, "LOG", "speedParameterKey:" + this.speedParameterKey);
            DebugLog.log(context, "LOG", "speedErrorCode:" + this.speedErrorCode);
            DebugLog.log(context, "LOG", "speedValue:" + this.speedValue);
            DebugLog.log(context, "LOG", "speedStatus:" + this.speedStatus);
            DebugLog.log(context, "LOG", "speedSize:" + this.speedSize);
            DebugLog.log(context, "LOG", "speedJitter:" + this.speedJitter);
            DebugLog.log(context, "LOG", "speedRtt:" + this.speedRtt);
            DebugLog.log(context, "LOG", "speedPacketLossRate:" + this.speedPacketLossRate);
            DebugLog.log(context, "LOG", "speedRunTime:" + this.speedRunTime);
            DebugLog.log(context, "LOG", "speedTime:" + this.speedTime);
            DebugLog.log(context, "LOG", "speedApiVer:" + this.speedApiVer);
            DebugLog.log(context, "LOG", "speedPhase:" + this.speedPhase);
        }

        // PhoneStateResolverから取得
        if (phoneStateResolver != null) {
            // The base station fields need a CdmaCellLocation; a null or GSM cell location gives
            // Integer.MAX_VALUE, and any other non-GSM type is cast to CDMA.
            this.baseStationID = (null == phoneStateResolver.cellLocation || phoneStateResolver.cellLocation instanceof GsmCellLocation) ? Integer.MAX_VALUE : ((CdmaCellLocation) phoneStateResolver.cellLocation).getBaseStationId();
            this.baseStationLatitude = (null == phoneStateResolver.cellLocation || phoneStateResolver.cellLocation instanceof GsmCellLocation) ? Integer.MAX_VALUE : ((CdmaCellLocation) phoneStateResolver.cellLocation).getBaseStationLatitude();
            this.baseStationLongitude = (null == phoneStateResolver.cellLocation || phoneStateResolver.cellLocation instanceof GsmCellLocation) ? Integer.MAX_VALUE : ((CdmaCellLocation) phoneStateResolver.cellLocation).getBaseStationLongitude();
            this.networkID = phoneStateResolver.getNetworkId();
            this.cid = phoneStateResolver.getCid();
            // The reverse of the base station rule: a LAC is read only from a GsmCellLocation.
            this.lac = null == phoneStateResolver.cellLocation || !(phoneStateResolver.cellLocation instanceof GsmCellLocation) ? Integer.MAX_VALUE : ((GsmCellLocation) phoneStateResolver.cellLocation).getLac();
            this.psc = phoneStateResolver.getPsc();
            // The raw TelephonyManager type is kept here and also passed to the resolver to derive
            // networkType.
            this.radioNetworkType = phoneStateResolver.telephonyManager.getNetworkType();
            this.networkType = phoneStateResolver.getNetworkType(this.radioNetworkType);
            this.dataRadioNetworkType = Integer.MAX_VALUE;
            // Both the READ_PHONE_STATE permission and API 24 (N) are required; otherwise the
            // value stays Integer.MAX_VALUE.
            if (CommonUtil.hasPermission(phoneStateResolver.context, Manifest.permission.READ_PHONE_STATE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                this.dataRadioNetworkType = phoneStateResolver.telephonyManager.getDataNetworkType();
            }
            DebugLog.log(context, "LOG", "dataRadioNetworkType:" + this.dataRadioNetworkType);
            this.voiceRadioNetworkType = Integer.MAX_VALUE;
            if (CommonUtil.hasPermission(phoneStateResolver.context, Manifest.permission.READ_PHONE_STATE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                this.voiceRadioNetworkType = phoneStateResolver.telephonyManager.getVoiceNetworkType();
            }
            DebugLog.log(context, "LOG", "voiceRadioNetworkType:" + this.voiceRadioNetworkType);
            // Raw phone type from TelephonyManager, stored without mapping.
            this.radioPhoneType = phoneStateResolver.telephonyManager.getPhoneType();

            // アンテナ本数
            int level;
            // Integer.MAX_VALUE when there is no SignalStrength, 99 when the resolver reports the
            // signal as not available, the resolver's own level when it gives one, and otherwise a
            // 0 to 4 level derived below.
            if (phoneStateResolver.signalStrength == null) {
                level = Integer.MAX_VALUE;
            } else if (phoneStateResolver.isSignalAvailable()) {
                level = phoneStateResolver.getSignalLevel();
                if (level == Integer.MAX_VALUE) {
                    // レベルが取得できない時は信号値から0～4のレベルを算出する
                    if (phoneStateResolver.isCdma()) {
                        int qualityLevel;
                        // The radio technology codes listed here take the EVDO branch; any other
                        // CDMA case takes the CDMA branch, and a null ServiceState always does.
                        if (phoneStateResolver.serviceState != null && (phoneStateResolver.getRadioTechnology() == 7 || phoneStateResolver.getRadioTechnology() == 8 || phoneStateResolver.getRadioTechnology() == 12)) {
                            // EVDO
                            int dbm = phoneStateResolver.signalStrength.getEvdoDbm();
                            int snrValue = phoneStateResolver.signalStrength.getEvdoSnr();
                            // Strength level from dBm: -80 dBm fails -65 and -75 but passes -90,
                            // giving 2.
                            if (dbm >= -65) {
                                level = 4;
                            } else if (dbm >= -75) {
                                level = 3;
                            } else if (dbm >= -90) {
                                level = 2;
                            } else if (dbm >= -105) {
                                level = 1;
                            } else {
                                level = 0;
                            }
                            // Quality level from SNR: SNR 6 passes 5 but not 7, giving 3; zero or
                            // below gives 0.
                            if (snrValue >= 7) {
                                qualityLevel = 4;
                            } else if (snrValue >= 5) {
                                qualityLevel = 3;
                            } else if (snrValue >= 3) {
                                qualityLevel = 2;
                            } else if (snrValue > 0) {
                                qualityLevel = 1;
                            } else {
                                qualityLevel = 0;
                            }
                            // The lower of strength and quality wins: strength 2 with quality 3
                            // stays 2, strength 4 with quality 1 becomes 1.
                            if (level >= qualityLevel) {
                                level = qualityLevel;
                            }
                        } else {
                            // CDMA
                            int dbm = phoneStateResolver.signalStrength.getCdmaDbm();
                            int ecioValue = phoneStateResolver.signalStrength.getCdmaEcio();
                            // CDMA strength level from dBm: -80 dBm passes -85, giving 3.
                            if (dbm >= -75) {
                                level = 4;
                            } else if (dbm >= -85) {
                                level = 3;
                            } else if (dbm >= -95) {
                                level = 2;
                            } else if (dbm >= -100) {
                                level = 1;
                            } else {
                                level = 0;
                            }
                            // Ec/Io quality uses the raw getter value: -120 passes -130, giving 2,
                            // so with strength 3 the final level is 2.
                            if (ecioValue >= -90) {
                                qualityLevel = 4;
                            } else if (ecioValue >= -110) {
                                qualityLevel = 3;
                            } else if (ecioValue >= -130) {
                                qualityLevel = 2;
                            } else if (ecioValue >= -150) {
                                qualityLevel = 1;
                            } else {
                                qualityLevel = 0;
                            }
                            if (level >= qualityLevel) {
                                level = qualityLevel;
                            }
                        }
                    } else {
                        // GSM
                        int gsmSignalStrength = phoneStateResolver.signalStrength.getGsmSignalStrength();
                        // 99 from getGsmSignalStrength means no reading and is kept as level 99;
                        // otherwise 10 gives 3, 4 gives 1 and 2 gives 0.
                        if (gsmSignalStrength != 99) {
                            if (gsmSignalStrength <= 2) {
                                level = 0;
                            } else if (gsmSignalStrength >= 12) {
                                level = 4;
                            } else if (gsmSignalStrength >= 8) {
                                level = 3;
                            } else if (gsmSignalStrength >= 5) {
                                level = 2;
                            } else {
                                level = 1;
                            }
                        } else {
                            level = 99;
                        }
                    }
                }
            } else {
                // Signal present but reported not available by the resolver.
                level = 99;
            }
            // Holds 0 to 4, 99 or Integer.MAX_VALUE depending on which branch above ran.
            this.pictBar = level;

            // Only a CDMA phone on network type NETWORK_TYPE_CDMA reads the CDMA
            // getters. Every other combination reads the EVDO getters. ecio below follows the same
            // rule.
            this.rssi = phoneStateResolver.signalStrength == null ?
                    Integer.MAX_VALUE :
                    (phoneStateResolver.telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA &&
                            phoneStateResolver.telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_CDMA) ?
                            phoneStateResolver.signalStrength.getCdmaDbm() :
                            phoneStateResolver.signalStrength.getEvdoDbm();
            this.ecio = phoneStateResolver.signalStrength == null ?
                    Integer.MAX_VALUE :
                    (phoneStateResolver.telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA &&
                            phoneStateResolver.telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_CDMA) ?
                            phoneStateResolver.signalStrength.getCdmaEcio() :
                            phoneStateResolver.signalStrength.getEvdoEcio();
            // Raw GSM signal strength; it also feeds the first rscp calculation below.
            this.signalStrength = phoneStateResolver.signalStrength == null ?
                    Integer.MAX_VALUE :
                    phoneStateResolver.signalStrength.getGsmSignalStrength();
            this.cdmaEcio = phoneStateResolver.signalStrength == null ?
                    Integer.MAX_VALUE :
                    phoneStateResolver.signalStrength.getCdmaEcio();
            this.cdmaRssi = phoneStateResolver.signalStrength == null ?
                    Integer.MAX_VALUE :
                    phoneStateResolver.signalStrength.getCdmaDbm();
            this.evdoEcio = phoneStateResolver.signalStrength == null ?
                    Integer.MAX_VALUE :
                    phoneStateResolver.signalStrength.getEvdoEcio();
            this.evdoRssi = phoneStateResolver.signalStrength == null ?
                    Integer.MAX_VALUE :
                    phoneStateResolver.signalStrength.getEvdoDbm();

            // LTEの値はBundleから取得する
            int lteSignalStrength = Integer.MAX_VALUE;
            if (phoneStateResolver.signalStrength != null) {
                Bundle bundle = phoneStateResolver.getSignalExtras();
                if(bundle != null) {
                    lteSignalStrength = bundle.getInt("LteSignalStrength");
                }
            }
            this.lteSignalStrength = lteSignalStrength;

            int lteRsrp = Integer.MAX_VALUE;
            if (phoneStateResolver.signalStrength != null) {
                Bundle bundle = phoneStateResolver.getSignalExtras();
                if(bundle != null) {
                    lteRsrp = bundle.getInt("LteRsrp");
                }
            }
            this.lteRsrp = lteRsrp;

            int lteRsrq = Integer.MAX_VALUE;
            if (phoneStateResolver.signalStrength != null) {
                Bundle bundle = phoneStateResolver.getSignalExtras();
                if(bundle != null) {
                    lteRsrq = bundle.getInt("LteRsrq");
                }
            }
            this.lteRsrq = lteRsrq;

            int lteRssnr = Integer.MAX_VALUE;
            if (phoneStateResolver.signalStrength != null) {
                Bundle bundle = phoneStateResolver.getSignalExtras();
                if(bundle != null) {
                    lteRssnr = bundle.getInt("LteRssnr");
                }
            }
            this.lteRssnr = lteRssnr;
            // Only RSSNR among the LTE bundle values is written to the debug log.
            DebugLog.log(context, "LOG", "lteRssnr:" + this.lteRssnr);

            int lteCqi = Integer.MAX_VALUE;
            if (phoneStateResolver.signalStrength != null) {
                Bundle bundle = phoneStateResolver.getSignalExtras();
                if(bundle != null) {
                    lteCqi = bundle.getInt("LteCqi");
                }
            }
            this.lteCqi = lteCqi;

            // An empty operator name falls back to the CarrierName entry cached in the
            // SignalStrengthResolver preferences, and to an empty string when nothing is cached;
            // this block reads that entry but never writes it.
            String networkOperatorName = phoneStateResolver.telephonyManager.getNetworkOperatorName();
            this.carrier = TextUtils.isEmpty(networkOperatorName) ?
                    phoneStateResolver.context.getSharedPreferences("SignalStrengthResolver", Context.MODE_PRIVATE)
                            .getString("CarrierName", "") : networkOperatorName;
            this.plmn = phoneStateResolver.getPlmn();
            // telephonyManager was already used above without a check, so the MAX_VALUE branch
            // does not change the result here.
            this.dataState = phoneStateResolver.telephonyManager == null ? Integer.MAX_VALUE : phoneStateResolver.telephonyManager.getDataState();
            // 1 only when a PowerManager is present and reports the screen on; 0 in every other
            // case.
            this.screenState = !(null != phoneStateResolver.powerManager) || !phoneStateResolver.powerManager.isScreenOn() ? 0 : 1;
            // A non-empty SIM operator is cached under PLMNSIM with commit, which writes
            // synchronously, and an empty one is replaced by the cached value, so a temporarily
            // unreadable SIM still yields the last known PLMN.
            String simOperator = phoneStateResolver.telephonyManager.getSimOperator();
            if (TextUtils.isEmpty(simOperator)) {
                simOperator = phoneStateResolver.context.getSharedPreferences("SignalStrengthResolver", Context.MODE_PRIVATE)
                        .getString("PLMNSIM", "");
            } else {
                SharedPreferences.Editor editor = phoneStateResolver.context.getSharedPreferences("SignalStrengthResolver", Context.MODE_PRIVATE).edit();
                editor.putString("PLMNSIM", simOperator);
                editor.commit();
            }

            // The PLMN, live or cached, is kept only when StringUtil.isValidPlmn accepts it;
            // otherwise null.
            this.simPlmn = !StringUtil.isValidPlmn(simOperator) ? null : simOperator;
            // The same cache-or-fallback pattern for the SIM operator name under CarrierNameSIM,
            // but without validation, so it may be an empty string.
            simOperator = phoneStateResolver.telephonyManager.getSimOperatorName();
            if (TextUtils.isEmpty(simOperator)) {
                simOperator = phoneStateResolver.context.getSharedPreferences("SignalStrengthResolver", Context.MODE_PRIVATE)
                        .getString("CarrierNameSIM", "");
            } else {
                SharedPreferences.Editor editor = phoneStateResolver.context.getSharedPreferences("SignalStrengthResolver", Context.MODE_PRIVATE).edit();
                editor.putString("CarrierNameSIM", simOperator);
                editor.commit();
            }
            this.simCarrier = simOperator;
            this.simState = phoneStateResolver.telephonyManager.getSimState();
            simOperator = phoneStateResolver.telephonyManager.getNetworkCountryIso();
            // Country ISO codes are uppercased with Locale.US so results do not depend on the
            // device locale: "jp" becomes "JP"; empty or invalid codes give null.
            this.networkIsoCc = !TextUtils.isEmpty(simOperator) && StringUtil.isValidIsoCode(simOperator) ? simOperator.toUpperCase(Locale.US) : null;
            simOperator = phoneStateResolver.telephonyManager.getSimCountryIso();
            this.simIsoCc = !TextUtils.isEmpty(simOperator) && StringUtil.isValidIsoCode(simOperator) ? simOperator.toUpperCase(Locale.US) : null;
            DebugLog.log(context, "LOG", "simIsoCc:" + this.simIsoCc);
            ConnectivityManager connectivityManager = (ConnectivityManager) phoneStateResolver.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            // The APN is taken from the active network's extra info only when that network is
            // mobile; Wi-Fi, no active network or empty extra info all give null.
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                String extraInfo = networkInfo.getExtraInfo();
                if (!TextUtils.isEmpty(extraInfo)) {
                    // APN名を最大30文字まで保存
                    this.networkApn = CommonUtil.truncate(extraInfo, 30);
                } else {
                    this.networkApn = null;
                }
            } else {
                this.networkApn = null;
            }
            DebugLog.log(context, "LOG", "networkApn:" + this.networkApn);
            this.networkMode = phoneStateResolver.getNetworkMode();
            DebugLog.log(context, "LOG", "networkMode:" + this.networkMode);

            // バッテリー最適化の対象外かどうか
            this.whiteListMode = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (phoneStateResolver.powerManager != null) {
                    String packageName = phoneStateResolver.context.getPackageName();
                    if (phoneStateResolver.powerManager.isIgnoringBatteryOptimizations(packageName)) {
                        this.whiteListMode = 1;
                    }
                }
            }

            DebugLog.log(context, "LOG", "whiteListMode:" + this.whiteListMode);
            // Same rule as the base station fields: only a non-GSM, non-null cell location yields
            // a system ID.
            this.cdmaSystemID = phoneStateResolver.cellLocation == null || phoneStateResolver.cellLocation instanceof GsmCellLocation
                    ? Integer.MAX_VALUE : ((CdmaCellLocation)phoneStateResolver.cellLocation)
                    .getSystemId();
            this.evdoSnr = phoneStateResolver.signalStrength == null ? Integer.MAX_VALUE
                    : phoneStateResolver.signalStrength.getEvdoSnr();
            // First rscp estimate from the GSM strength and CDMA dBm just set; it is recomputed
            // from asuLevel later when cell info provides one.
            this.rscp = PhoneStateResolver.calculateRscp(this.radioNetworkType.intValue(), this.signalStrength.intValue(), this.cdmaRssi.intValue());

            // 初期値はMAX値
            this.asuLevel = Integer.MAX_VALUE;
            this.signalStrengthDbm = Integer.MAX_VALUE;
            this.lteTac = Integer.MAX_VALUE;
            this.lteCi = Integer.MAX_VALUE;
            this.lteRssi = Integer.MAX_VALUE;
            this.ltePci = Integer.MAX_VALUE;
            this.evdoDbm = Integer.MAX_VALUE;
            this.evdoLevel = Integer.MAX_VALUE;
            this.cdmaDbm = Integer.MAX_VALUE;
            this.cdmaLevel = Integer.MAX_VALUE;
            this.signalStrengthLevel = Integer.MAX_VALUE;
            this.lteRsrpV2 = Integer.MAX_VALUE;
            this.lteRsrqV2 = Integer.MAX_VALUE;
            this.lteRssnrV2 = Integer.MAX_VALUE;
            this.arfcn = Integer.MAX_VALUE;

            // API レベル 17 以降要求
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                // CellInfoの一覧を取得する
                List cellInfoList = phoneStateResolver.getCellInfoList();

                // netTypeを取得
                String nettype = phoneStateResolver.getCellType();
                this.cellType = nettype;

                // 登録されたCellInfoと信号情報を取得する
                Object[] cellInfoAndSignalInfo = PhoneStateResolver.resolveCellInfo(cellInfoList, nettype);
                CellInfo registerCellInfo = (CellInfo) cellInfoAndSignalInfo[0];
                SignalInfo signalInfo = (SignalInfo) cellInfoAndSignalInfo[1];

                // Truncated to 10 characters before storing.
                this.registedCellType = CommonUtil.truncate(registerCellInfo.registedType, 10);
                DebugLog.log(context, "LOG", "registedCellType:" + this.registedCellType);
                // Registered cell values replace the legacy cell location values only when they
                // are not Integer.MAX_VALUE, so a partial cell info keeps the earlier readings for
                // the rest.
                if (registerCellInfo.cid != Integer.MAX_VALUE) this.cid = registerCellInfo.cid;
                if (registerCellInfo.lac != Integer.MAX_VALUE) this.lac = registerCellInfo.lac;
                if (registerCellInfo.psc != Integer.MAX_VALUE) this.psc = registerCellInfo.psc;
                if (registerCellInfo.lteTac != Integer.MAX_VALUE) this.lteTac = registerCellInfo.lteTac;
                if (registerCellInfo.lteCi != Integer.MAX_VALUE) this.lteCi = registerCellInfo.lteCi;
                if (registerCellInfo.ltePci != Integer.MAX_VALUE) this.ltePci = registerCellInfo.ltePci;
                if (registerCellInfo.cdmaSystemId != Integer.MAX_VALUE) this.cdmaSystemID = registerCellInfo.cdmaSystemId;
                if (registerCellInfo.baseStationId != Integer.MAX_VALUE) this.baseStationID = registerCellInfo.baseStationId;
                if (registerCellInfo.baseStationLatitude != Integer.MAX_VALUE) this.baseStationLatitude = registerCellInfo.baseStationLatitude;
                if (registerCellInfo.baseStationLongitude != Integer.MAX_VALUE) this.baseStationLongitude = registerCellInfo.baseStationLongitude;

                if (signalInfo.asuLevel != Integer.MAX_VALUE) {
                    this.asuLevel = signalInfo.asuLevel;
                    // LTEの時はasuLevelからlteRssiを計算する
                    int nType = this.radioNetworkType;
                    int lteRssivalue = this.asuLevel;
                    int lteRssi = Integer.MAX_VALUE;
                    if(nType == TelephonyManager.NETWORK_TYPE_LTE) {
                        if ( (lteRssivalue != 99) && (lteRssivalue != Integer.MAX_VALUE) ) {
                            if (lteRssivalue >= 0) {
                                lteRssi = -94 + lteRssivalue;
                            } else {
                                lteRssi = -94 + -lteRssivalue;
                            }
                        }
                    }else{
                        ;// 4G以外はMAXのままにしておく
                    }
                    this.lteRssi = lteRssi;
                    // Recomputed with asuLevel in place of the GSM strength, so when SignalInfo
                    // has an ASU it decides rscp.
                    this.rscp = PhoneStateResolver.calculateRscp(this.radioNetworkType.intValue(), this.asuLevel.intValue(), this.cdmaRssi.intValue());
                }

                if (signalInfo.signalStrengthLevel != Integer.MAX_VALUE) {
                    this.signalStrengthLevel = signalInfo.signalStrengthLevel;
                }

                if (signalInfo.signalStrengthDbm != Integer.MAX_VALUE) {
                    this.signalStrengthDbm = signalInfo.signalStrengthDbm;
                }

                if (signalInfo.evdoDbm != Integer.MAX_VALUE) this.evdoDbm = signalInfo.evdoDbm;
                if (signalInfo.evdoLevel != Integer.MAX_VALUE) this.evdoLevel = signalInfo.evdoLevel;
                // An EVDO SNR of -1 is treated like the sentinel and leaves the earlier
                // SignalStrength reading in place.
                if (signalInfo.evdoSnr != Integer.MAX_VALUE && signalInfo.evdoSnr != -1) this.evdoSnr = signalInfo.evdoSnr;

                if (signalInfo.cdmaLevel != Integer.MAX_VALUE) this.cdmaLevel = signalInfo.cdmaLevel;
                if (signalInfo.cdmaDbm != Integer.MAX_VALUE) this.cdmaDbm = signalInfo.cdmaDbm;

                if (signalInfo.lteRsrpV2 != Integer.MAX_VALUE) this.lteRsrpV2 = signalInfo.lteRsrpV2;
                if (signalInfo.lteRsrqV2 != Integer.MAX_VALUE) this.lteRsrqV2 = signalInfo.lteRsrqV2;
                if (signalInfo.lteRssnrV2 != Integer.MAX_VALUE) this.lteRssnrV2 = signalInfo.lteRssnrV2;
                // Unlike the fields above, arfcn is copied without a sentinel check, so it may
                // still be Integer.MAX_VALUE.
                this.arfcn = registerCellInfo.arfcn;
                DebugLog.log(context, "LOG", "arfcn:" + this.arfcn);
            }

            // cidを上位のID（eNB ID / RNC ID）とセルIDに分ける
            int cid,nType;
            // Splits cid by the live radio type: on LTE the upper bits above the low 8 go to the
            // ID and the low 8 bits to the cell, so 0x1A2B3C gives 0x1A2B and 0x3C.
            cid = this.cid;
            nType = this.radioNetworkType;
            int[] nidcid = new int[]{Integer.MAX_VALUE,Integer.MAX_VALUE};
            if ((cid != Integer.MAX_VALUE) && (cid != (-1))) {
                if (nType == TelephonyManager.NETWORK_TYPE_LTE) {

                    nidcid[0] = cid >> 0x8;

                    nidcid[1] = 0xff & cid;
                } else{

                    // Off LTE, a cid above 0xFFFF splits at 16 bits, so 0x12ABCD gives 0x12 and
                    // 0xABCD; cid 0 leaves both halves at the sentinel; any other value becomes
                    // the ID with no cell part.
                    if(cid > 0x0000FFFF) {
                        nidcid[0] = cid >> 0x10;

                        nidcid[1] = 0xFFFF & cid;
                    }
                    else if(cid == 0){
                        ;// 0の時は何もしない
                    }
                    else{
                        nidcid[0] = cid;
                        nidcid[1] = Integer.MAX_VALUE;
                    }
                }
            }

            // Reset here so the half not matching the network type stays at the sentinel.
            this.enbID = Integer.MAX_VALUE;
            this.rncID = Integer.MAX_VALUE;

            // Both builders receive the cid after the registered cell override and the PLMN from
            // the resolver; ecgi or cgi not built here stays null.
            if (this.radioNetworkType == TelephonyManager.NETWORK_TYPE_LTE) {
                if (nidcid[0] != Integer.MAX_VALUE){
                    this.enbID = nidcid[0];
                }
                this.ecgi = PhoneStateResolver.buildEcgi(this.radioNetworkType,this.cid,this.plmn);
            } else {
                if (nidcid[0] != Integer.MAX_VALUE){
                    this.rncID = nidcid[0];
                }
                this.cgi = PhoneStateResolver.buildCgi(this.radioNetworkType,this.cid,this.plmn,this.lac);
            }
            // Cell part of the split, Integer.MAX_VALUE when cid was the sentinel, -1 or 0, or was
            // at most 0xFFFF off LTE.
            this.cellID = nidcid[1];

            // UMTS系（UMTS, HSDPA, HSUPA, HSPA, HSPAP）のみEcNoを設定する
            int umtsRssi = this.cdmaRssi;
            int tempecno = this.cdmaEcio;
            if ((nType == TelephonyManager.NETWORK_TYPE_UMTS || nType == TelephonyManager.NETWORK_TYPE_HSDPA || nType == TelephonyManager.NETWORK_TYPE_HSUPA
                    || nType == TelephonyManager.NETWORK_TYPE_HSPA || nType == TelephonyManager.NETWORK_TYPE_HSPAP)
                    && umtsRssi > -120 && umtsRssi <= -32) {
                // Values in [-20, -1) are kept; values in (-200, -20) are divided by 10 with
                // truncation, so -85 becomes -8; anything else, such as 0 or -250, becomes
                // Integer.MAX_VALUE.
                if (tempecno < -20 || tempecno >= -1) {
                    if (tempecno > -200 && tempecno < -20) {
                        tempecno = tempecno / 10;
                    } else {
                        tempecno = Integer.MAX_VALUE;
                    }
                }
            } else {
                tempecno = Integer.MAX_VALUE;
            }
            this.ecno = tempecno;

            // Doze/省電力
            this.dozeMode = phoneStateResolver.getDozeMode();
            DebugLog.log(context, "LOG", "dozeMode:" + this.dozeMode);

            int nFlightMode;
            // Before API 17 the airplane setting lived in Settings.System, afterwards in
            // Settings.Global; both reads default to 0, and any non-zero value is recorded as 1.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                nFlightMode = Settings.System.getInt(phoneStateResolver.context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
            }
            else{
                // for --- 4.2
                nFlightMode = Settings.Global.getInt(phoneStateResolver.context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
            }
            this.airplaneMode = (nFlightMode != 0) ? 1 : 0;

            this.powerSaveMode = phoneStateResolver.getPowerSaveMode();

            // Copied before the snapshot override so the end fields always hold the live readings.
            this.endRadioNetworkType = this.radioNetworkType;
            this.endNetworkType = this.networkType;
            this.endLteRsrpV2 = this.lteRsrpV2;
            this.endLteRsrqV2 = this.lteRsrqV2;
            this.endDozeMode = this.dozeMode;
            this.endPowerSaveMode = this.powerSaveMode;
            this.endEcgi = this.ecgi;
            DebugLog.log(context, "LOG", "endEcgi:" + this.endEcgi);

            // radioSnapshotがある時はその値で上書きする
            if (radioSnapshot != null){
                // A RadioSnapshot replaces network types, RSRP, RSRQ, doze, power save and ecgi
                // with its own values, while every other radio field keeps the live reading.
                this.radioNetworkType = radioSnapshot.radioNetworkType;
                this.networkType = radioSnapshot.networkType;
                this.lteRsrpV2 = radioSnapshot.lteRsrpV2;
                DebugLog.log(context, "LOG", "lteRsrpV2:" + this.lteRsrpV2);
                this.lteRsrqV2 = radioSnapshot.lteRsrqV2;
                DebugLog.log(context, "LOG", "lteRsrqV2:" + this.lteRsrqV2);
                this.dozeMode = radioSnapshot.dozeMode;
                DebugLog.log(context, "LOG", "dozeMode:" + this.dozeMode);
                this.powerSaveMode = radioSnapshot.powerSaveMode;
                DebugLog.log(context, "LOG", "powerSaveMode:" + this.powerSaveMode);
                this.ecgi = radioSnapshot.ecgi;
                DebugLog.log(context, "LOG", "ecgi:" + this.ecgi);
            }
        }

        // wifiManagerからスキャン結果の件数を取得
        if(phoneStateResolver != null) {
            // The count is taken only when both permissions are held and Wi-Fi is enabled;
            // getScanResults returns the latest results the system already has, and no scan is
            // started here.
            if(CommonUtil.hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE) && CommonUtil.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                List<ScanResult> results;
                int size = 0;
                if (phoneStateResolver.wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                    results = phoneStateResolver.wifiManager.getScanResults();
                    if(results != null){
                        if (results.size() > 0) size = results.size();
                    }
                }
                this.wiFiScanCount = size;
            }
        }

        // Read again here rather than inside the resolver block so it is set even without a
        // resolver.
        this.serviceState = phoneStateResolver != null && phoneStateResolver.serviceState != null ? phoneStateResolver.serviceState.getState() : Integer.MAX_VALUE;

        // A new UUID per record, so createID is unique per record even when sameLoggingKey is
        // shared.
        this.createAt = new Date();
        this.createID = UUID.randomUUID().toString();

        // A moved-logger record becomes the head of a group by storing its own createID, and later
        // records join that group until the next one.
        if(isMovedLogger){

            this.sameLoggingKey = this.createID;
            // 次のログで使うためにキーを保存しておく
            new Preferences(context).putString("pref_key_log_last_unique_key", this.createID);

        }else{

            // 直前に保存したキーを取得する
            this.sameLoggingKey = new Preferences(context).getString("pref_key_log_last_unique_key", null);
        }


        if(locationFix != null){

            this.currentLatitude = locationFix.latitude;
            this.currentLongitude = locationFix.longitude;
            this.altitude = locationFix.altitude;
            this.accuracy = locationFix.accuracy;

            // locationFix.time is taken as milliseconds for the Date constructor.
            this.updateAt = new Date(locationFix.time);
            this.course = locationFix.course;
            this.speed = locationFix.speed;
            // The provider type gets an "L" prefix for a legacy provider, then "HP" or "LP" by
            // high-accuracy mode, so provider "abc" from a legacy provider in high-accuracy mode
            // becomes "HPLabc".
            String gpsType = locationFix.providerType;
            if (locationFix.legacyProvider) {
                gpsType = "L" + gpsType;
            }

            if (CommonUtil.isHighAccuracyMode(context)){
                gpsType = "HP" + gpsType;
            }else{
                gpsType = "LP" + gpsType;
            }
            this.gpsType = gpsType;
            this.satelliteCount = locationFix.satelliteCount;
            // Set only on API 18 (JELLY_BEAN_MR2) and above; otherwise, as in the no-location
            // branch, it stays null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                this.mockLocationFlag = locationFix.mockLocation ? 1 : 0;
            }
            this.bearingAccuracy = locationFix.bearingAccuracy;
            this.speedAccuracy = locationFix.speedAccuracy;
            // Vertical accuracy is unboxed to float and widened to double; it stays null when the
            // locationFix value is null.
            float accuracy = 0;
            if (locationFix.verticalAccuracy != null) {
                accuracy = locationFix.verticalAccuracy;
                this.verticalAccuracy = (double)accuracy;
            }
        }else{
            // Coordinates become 0.0 rather than null while the other location fields become null,
            // so readers must use updateAt or gpsType, not latitude, to tell that no location was
            // present.
            this.currentLatitude = 0.0;
            this.currentLongitude = 0.0;
            this.altitude = null;
            this.accuracy = null;
            this.bearingAccuracy = null;
            this.speedAccuracy = null;
            this.verticalAccuracy = null;
            this.updateAt = null;
            this.course = null;
            this.speed = null;
            this.gpsType = null;
            this.satelliteCount = null;
        }

        // タイムゾーン
        this.timeZone = TimeZone.getDefault().getID();
        // getRawOffset excludes daylight saving: a zone with a raw offset of 32400000 ms gives
        // 32400.
        this.timeZoneOffset = TimeZone.getDefault().getRawOffset() / 1000; // ミリ秒→秒
        // Uses the same high-accuracy check as the gpsType prefix, so the two agree within one
        // record.
        this.moduleVersion = CommonUtil.isHighAccuracyMode(context) ? "4.01" : "4.0101";
        // データセーバーモード
        this.dataSaverMode = CommonUtil.getDataSaverMode(context);
    }

    /**
     * Null until assigned through setId.
     */
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * May be an empty string when the live name was empty and nothing was cached.
     */
    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public String getPlmn() {
        return plmn;
    }

    public void setPlmn(String plmn) {
        this.plmn = plmn;
    }

    /**
     * Whatever CommonUtil.getDataSaverMode returned at construction.
     */
    public Integer getDataSaverMode() {
        return dataSaverMode;
    }

    public void setDataSaverMode(Integer dataSaverMode) {
        this.dataSaverMode = dataSaverMode;
    }

    public Integer getDataState() {
        return dataState;
    }

    public void setDataState(Integer dataState) {
        this.dataState = dataState;
    }

    /**
     * Always 0 or 1 when built with a PhoneStateResolver, null without one.
     */
    public Integer getScreenState() {
        return screenState;
    }

    public void setScreenState(Integer screenState) {
        this.screenState = screenState;
    }

    /**
     * Null when the live or cached PLMN failed validation.
     */
    public String getSimPlmn() {
        return simPlmn;
    }

    public void setSimPlmn(String simPlmn) {
        this.simPlmn = simPlmn;
    }

    public String getSimCarrier() {
        return simCarrier;
    }

    public void setSimCarrier(String simCarrier) {
        this.simCarrier = simCarrier;
    }

    public Integer getSimState() {
        return simState;
    }

    public void setSimState(Integer simState) {
        this.simState = simState;
    }

    /**
     * Uppercased two-letter form, or null.
     */
    public String getNetworkIsoCc() {
        return networkIsoCc;
    }

    public void setNetworkIsoCc(String networkIsoCc) {
        this.networkIsoCc = networkIsoCc;
    }

    public String getSimIsoCc() {
        return simIsoCc;
    }

    public void setSimIsoCc(String simIsoCc) {
        this.simIsoCc = simIsoCc;
    }

    /**
     * Null when permissions were missing or no resolver was given.
     */
    public Integer getWiFiScanCount() {
        return wiFiScanCount;
    }

    public void setWiFiScanCount(Integer wiFiScanCount) {
        this.wiFiScanCount = wiFiScanCount;
    }

    /**
     * Not filled by the capturing constructor.
     */
    public Integer getWiFiRssi() {
        return wiFiRssi;
    }

    public void setWiFiRssi(Integer wiFiRssi) {
        this.wiFiRssi = wiFiRssi;
    }

    public Integer getWiFiSpeed() {
        return wiFiSpeed;
    }

    public void setWiFiSpeed(Integer wiFiSpeed) {
        this.wiFiSpeed = wiFiSpeed;
    }

    /**
     * At most 30 characters, present only when the active network was mobile.
     */
    public String getNetworkApn() {
        return networkApn;
    }

    public void setNetworkApn(String networkApn) {
        this.networkApn = networkApn;
    }

    public Integer getNetworkMode() {
        return networkMode;
    }

    public void setNetworkMode(Integer networkMode) {
        this.networkMode = networkMode;
    }

    /**
     * 0 or 1 with a resolver, null without one.
     */
    public Integer getWhiteListMode() {
        return whiteListMode;
    }

    public void setWhiteListMode(Integer whiteListMode) {
        this.whiteListMode = whiteListMode;
    }

    /**
     * Null when the ping RTT was negative or there was no ping result.
     */
    public Long getPingRtt() {
        return pingRtt;
    }

    public void setPingRtt(Long pingRtt) {
        this.pingRtt = pingRtt;
    }

    /**
     * One of 8, 11, 12 or 100 when a ping result was present.
     */
    public Integer getPingResult() {
        return pingResult;
    }

    public void setPingResult(Integer pingResult) {
        this.pingResult = pingResult;
    }

    public Integer getCdmaSystemID() {
        return cdmaSystemID;
    }

    public void setCdmaSystemID(Integer cdmaSystemID) {
        this.cdmaSystemID = cdmaSystemID;
    }

    public Integer getEvdoSnr() {
        return evdoSnr;
    }

    public void setEvdoSnr(Integer evdoSnr) {
        this.evdoSnr = evdoSnr;
    }

    /**
     * Computed by PhoneStateResolver.calculateRscp from either the GSM strength or the ASU level.
     */
    public Integer getRscp() {
        return rscp;
    }

    public void setRscp(Integer rscp) {
        this.rscp = rscp;
    }

    public Integer getLteCi() {
        return lteCi;
    }

    public void setLteCi(Integer lteCi) {
        this.lteCi = lteCi;
    }

    public Integer getLtePci() {
        return ltePci;
    }

    public void setLtePci(Integer ltePci) {
        this.ltePci = ltePci;
    }

    public Integer getLteTac() {
        return lteTac;
    }

    public void setLteTac(Integer lteTac) {
        this.lteTac = lteTac;
    }

    /**
     * Integer.MAX_VALUE unless cell info supplied a dBm value.
     */
    public Integer getSignalStrengthDbm() {
        return signalStrengthDbm;
    }

    public void setSignalStrengthDbm(Integer signalStrengthDbm) {
        this.signalStrengthDbm = signalStrengthDbm;
    }

    public Integer getEvdoRssi() {
        return evdoRssi;
    }

    public void setEvdoRssi(Integer evdoRssi) {
        this.evdoRssi = evdoRssi;
    }

    public Integer getEvdoEcio() {
        return evdoEcio;
    }

    public void setEvdoEcio(Integer evdoEcio) {
        this.evdoEcio = evdoEcio;
    }

    public Integer getCdmaRssi() {
        return cdmaRssi;
    }

    public void setCdmaRssi(Integer cdmaRssi) {
        this.cdmaRssi = cdmaRssi;
    }

    public Integer getCdmaEcio() {
        return cdmaEcio;
    }

    public void setCdmaEcio(Integer cdmaEcio) {
        this.cdmaEcio = cdmaEcio;
    }

    /**
     * Not filled by the capturing constructor.
     */
    public Integer getBer() {
        return ber;
    }

    public void setBer(Integer ber) {
        this.ber = ber;
    }

    public Integer getRoaming() {
        return roaming;
    }

    public void setRoaming(Integer roaming) {
        this.roaming = roaming;
    }

    public Integer getSnr() {
        return snr;
    }

    public void setSnr(Integer snr) {
        this.snr = snr;
    }

    public Integer getGsm() {
        return gsm;
    }

    public void setGsm(Integer gsm) {
        this.gsm = gsm;
    }

    public Integer getCallState() {
        return callState;
    }

    public void setCallState(Integer callState) {
        this.callState = callState;
    }

    /**
     * ServiceState state code, or Integer.MAX_VALUE.
     */
    public Integer getServiceState() {
        return serviceState;
    }

    public void setServiceState(Integer serviceState) {
        this.serviceState = serviceState;
    }

    /**
     * Construction time of the capturing constructor.
     */
    public Date getCreateAt() {
        return createAt;
    }

    public void setCreateAt(Date createAt) {
        this.createAt = createAt;
    }

    public String getCreateID() {
        return createID;
    }

    public void setCreateID(String createID) {
        this.createID = createID;
    }

    /**
     * Shared by all records since the last moved-logger record; may be null.
     */
    public String getSameLoggingKey() {
        return sameLoggingKey;
    }

    public void setSameLoggingKey(String sameLoggingKey) {
        this.sameLoggingKey = sameLoggingKey;
    }

    /**
     * getIsSend and isSend return the same field.
     */
    public Boolean getIsSend() {
        return isSend;
    }

    public Boolean isSend() {
        return isSend;
    }

    public void setIsSend(Boolean isSend) {
        this.isSend = isSend;
    }

    /**
     * Same effect as setIsSend.
     */
    public void setSend(Boolean isSend) {
        this.isSend = isSend;
    }

    public Integer getActionType() {
        return actionType;
    }

    public void setActionType(Integer actionType) {
        this.actionType = actionType;
    }

    public Integer getLogType() {
        return logType;
    }

    public void setLogType(Integer logType) {
        this.logType = logType;
    }

    /**
     * Latency test timestamps come only from the LatencyResult.
     */
    public Date getStartTestAt() {
        return startTestAt;
    }

    public void setStartTestAt(Date startTestAt) {
        this.startTestAt = startTestAt;
    }

    public Date getMidTestAt() {
        return midTestAt;
    }

    public void setMidTestAt(Date midTestAt) {
        this.midTestAt = midTestAt;
    }

    public Date getEndTestAt() {
        return endTestAt;
    }

    public void setEndTestAt(Date endTestAt) {
        this.endTestAt = endTestAt;
    }

    public Long getLatencyRunTime() {
        return latencyRunTime;
    }

    public void setLatencyRunTime(Long latencyRunTime) {
        this.latencyRunTime = latencyRunTime;
    }

    public Long getConnectionRunTime() {
        return connectionRunTime;
    }

    public void setConnectionRunTime(Long connectionRunTime) {
        this.connectionRunTime = connectionRunTime;
    }

    /**
     * May come from the registered cell info rather than the legacy cell location.
     */
    public Integer getBaseStationID() {
        return baseStationID;
    }

    public void setBaseStationID(Integer baseStationID) {
        this.baseStationID = baseStationID;
    }

    public Integer getBaseStationLatitude() {
        return baseStationLatitude;
    }

    public void setBaseStationLatitude(Integer baseStationLatitude) {
        this.baseStationLatitude = baseStationLatitude;
    }

    public Integer getBaseStationLongitude() {
        return baseStationLongitude;
    }

    public void setBaseStationLongitude(Integer baseStationLongitude) {
        this.baseStationLongitude = baseStationLongitude;
    }

    public Integer getNetworkID() {
        return networkID;
    }

    public void setNetworkID(Integer networkID) {
        this.networkID = networkID;
    }

    /**
     * May be replaced by the registered cell's cid on API 17 and above.
     */
    public Integer getCid() {
        return cid;
    }

    public void setCid(Integer cid) {
        this.cid = cid;
    }

    public Integer getLac() {
        return lac;
    }

    public void setLac(Integer lac) {
        this.lac = lac;
    }

    public Integer getPsc() {
        return psc;
    }

    public void setPsc(Integer psc) {
        this.psc = psc;
    }

    /**
     * Holds the RadioSnapshot value when one was supplied; getEndRadioNetworkType keeps the live
     * one.
     */
    public Integer getRadioNetworkType() {
        return radioNetworkType;
    }

    // アクセス関数
    public Integer getNetworkType() {
        return networkType;
    }
    public void setNetworkType(Integer networkType) {
        this.networkType = networkType;
    }

    public void setRadioNetworkType(Integer radioNetworkType) {
        this.radioNetworkType = radioNetworkType;
    }

    public Integer getDataRadioNetworkType() {
        return dataRadioNetworkType;
    }

    public void setDataRadioNetworkType(Integer dataRadioNetworkType) {
        this.dataRadioNetworkType = dataRadioNetworkType;
    }

    public Integer getVoiceRadioNetworkType() {
        return voiceRadioNetworkType;
    }

    public void setVoiceRadioNetworkType(Integer voiceRadioNetworkType) {
        this.voiceRadioNetworkType = voiceRadioNetworkType;
    }

    public Integer getRadioPhoneType() {
        return radioPhoneType;
    }

    public void setRadioPhoneType(Integer radioPhoneType) {
        this.radioPhoneType = radioPhoneType;
    }

    /**
     * 0 to 4, 99 or Integer.MAX_VALUE.
     */
    public Integer getPictBar() {
        return pictBar;
    }

    public void setPictBar(Integer pictBar) {
        this.pictBar = pictBar;
    }

    /**
     * CDMA dBm only on a CDMA phone with NETWORK_TYPE_CDMA, EVDO dBm otherwise.
     */
    public Integer getRssi() {
        return rssi;
    }

    public void setRssi(Integer rssi) {
        this.rssi = rssi;
    }

    public Integer getEcio() {
        return ecio;
    }

    public void setEcio(Integer ecio) {
        this.ecio = ecio;
    }

    public Integer getSignalStrength() {
        return signalStrength;
    }

    public void setSignalStrength(Integer signalStrength) {
        this.signalStrength = signalStrength;
    }

    /**
     * 0 when the extras Bundle lacked the key, Integer.MAX_VALUE when no Bundle was available.
     */
    public Integer getLteSignalStrength() {
        return lteSignalStrength;
    }

    public void setLteSignalStrength(Integer lteSignalStrength) {
        this.lteSignalStrength = lteSignalStrength;
    }

    public Integer getLteRsrp() {
        return lteRsrp;
    }

    public void setLteRsrp(Integer lteRsrp) {
        this.lteRsrp = lteRsrp;
    }

    public Integer getLteRsrq() {
        return lteRsrq;
    }

    public void setLteRsrq(Integer lteRsrq) {
        this.lteRsrq = lteRsrq;
    }

    public Integer getLteRssnr() {
        return lteRssnr;
    }

    public void setLteRssnr(Integer lteRssnr) {
        this.lteRssnr = lteRssnr;
    }

    public Integer getLteCqi() {
        return lteCqi;
    }

    public void setLteCqi(Integer lteCqi) {
        this.lteCqi = lteCqi;
    }

    /**
     * Null below API 17.
     */
    public String getCellType() {
        return cellType;
    }

    public void setCellType(String cellType) {
        this.cellType = cellType;
    }

    public Integer getAsuLevel() {
        return asuLevel;
    }

    public void setAsuLevel(Integer asuLevel) {
        this.asuLevel = asuLevel;
    }

    public Integer getSignalStrengthLevel() {
        return signalStrengthLevel;
    }

    public void setSignalStrengthLevel(Integer signalStrengthLevel) {
        this.signalStrengthLevel = signalStrengthLevel;
    }

    public String getRegistedCellType() {
        return registedCellType;
    }

    public void setRegistedCellType(String registedCellType) {
        this.registedCellType = registedCellType;
    }

    public Integer getEvdoLevel() {
        return evdoLevel;
    }

    public void setEvdoLevel(Integer evdoLevel) {
        this.evdoLevel = evdoLevel;
    }

    public Integer getCdmaLevel() {
        return cdmaLevel;
    }

    public void setCdmaLevel(Integer cdmaLevel) {
        this.cdmaLevel = cdmaLevel;
    }

    public Integer getCdmaDbm() {
        return cdmaDbm;
    }

    public void setCdmaDbm(Integer cdmaDbm) {
        this.cdmaDbm = cdmaDbm;
    }

    public Integer getEvdoDbm() {
        return evdoDbm;
    }

    public void setEvdoDbm(Integer evdoDbm) {
        this.evdoDbm = evdoDbm;
    }

    /**
     * May hold the RadioSnapshot value; getEndLteRsrpV2 returns the live reading.
     */
    public Integer getLteRsrpV2() {
        return lteRsrpV2;
    }

    public void setLteRsrpV2(Integer lteRsrpV2) {
        this.lteRsrpV2 = lteRsrpV2;
    }

    public Integer getLteRsrqV2() {
        return lteRsrqV2;
    }

    public void setLteRsrqV2(Integer lteRsrqV2) {
        this.lteRsrqV2 = lteRsrqV2;
    }

    public Integer getLteRssnrV2() {
        return lteRssnrV2;
    }

    public void setLteRssnrV2(Integer lteRssnrV2) {
        this.lteRssnrV2 = lteRssnrV2;
    }

    public Integer getDozeMode() {
        return dozeMode;
    }

    public void setDozeMode(Integer dozeMode) {
        this.dozeMode = dozeMode;
    }

    /**
     * 0 or 1 from the system airplane setting.
     */
    public Integer getAirplaneMode() {
        return airplaneMode;
    }

    public void setAirplaneMode(Integer airplaneMode) {
        this.airplaneMode = airplaneMode;
    }

    public Integer getPowerSaveMode() {
        return powerSaveMode;
    }

    public void setPowerSaveMode(Integer powerSaveMode) {
        this.powerSaveMode = powerSaveMode;
    }

    /**
     * 0.0 when no location was supplied.
     */
    public Double getCurrentLatitude() {
        return currentLatitude;
    }

    public void setCurrentLatitude(Double currentLatitude) {
        this.currentLatitude = currentLatitude;
    }

    public Double getCurrentLongitude() {
        return currentLongitude;
    }

    public void setCurrentLongitude(Double currentLongitude) {
        this.currentLongitude = currentLongitude;
    }

    public Double getAltitude() {
        return altitude;
    }

    public void setAltitude(Double altitude) {
        this.altitude = altitude;
    }

    public Double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(Double accuracy) {
        this.accuracy = accuracy;
    }

    public Float getBearingAccuracy() {
        return bearingAccuracy;
    }

    public void setBearingAccuracy(Float bearingAccuracy) {
        this.bearingAccuracy = bearingAccuracy;
    }

    public Float getSpeedAccuracy() {
        return speedAccuracy;
    }

    public void setSpeedAccuracy(Float speedAccuracy) {
        this.speedAccuracy = speedAccuracy;
    }

    public Double getVerticalAccuracy() {
        return verticalAccuracy;
    }

    public void setVerticalAccuracy(Double verticalAccuracy) {
        this.verticalAccuracy = verticalAccuracy;
    }

    /**
     * Null when no location was supplied.
     */
    public Date getUpdateAt() {
        return updateAt;
    }

    public void setUpdateAt(Date updateAt) {
        this.updateAt = updateAt;
    }

    // nullになることもあり
    public Double getCourse() {
        return course;
    }

    public void setCourse(Double course) {
        this.course = course;
    }

    public Double getSpeed() {
        return speed;
    }

    public void setSpeed(Double speed) {
        this.speed = speed;
    }

    /**
     * Prefixed provider type, null without a location.
     */
    public String getGpsType() {
        return gpsType;
    }

    public void setGpsType(String gpsType) {
        this.gpsType = gpsType;
    }

    public Integer getSatelliteCount() {
        return satelliteCount;
    }

    public void setSatelliteCount(Integer satelliteCount) {
        this.satelliteCount = satelliteCount;
    }

    /**
     * 0 or 1, or null below API 18 or without a location.
     */
    public Integer getMockLocationFlag() {
        return mockLocationFlag;
    }

    public void setMockLocationFlag(Integer mockLocationFlag) {
        this.mockLocationFlag = mockLocationFlag;
    }

    public Date getActivityDate() {
        return activityDate;
    }

    public void setActivityDate(Date activityDate) {
        this.activityDate = activityDate;
    }

    public Integer getActivityType() {
        return activityType;
    }

    public void setActivityType(Integer activityType) {
        this.activityType = activityType;
    }

    public Integer getActivityConfidence() {
        return activityConfidence;
    }

    public void setActivityConfidence(Integer activityConfidence) {
        this.activityConfidence = activityConfidence;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getFirmwareNo() {
        return firmwareNo;
    }

    public void setFirmwareNo(String firmwareNo) {
        this.firmwareNo = firmwareNo;
    }

    /**
     * At most 20 characters, null below API 23.
     */
    public String getSecurityPatch() {
        return securityPatch;
    }

    public void setSecurityPatch(String securityPatch) {
        this.securityPatch = securityPatch;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getLatencyUrl() {
        return latencyUrl;
    }

    public void setLatencyUrl(String latencyUrl) {
        this.latencyUrl = latencyUrl;
    }

    public Long getLatencyTime() {
        return latencyTime;
    }

    public void setLatencyTime(Long latencyTime) {
        this.latencyTime = latencyTime;
    }

    public Integer getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(Integer responseCode) {
        this.responseCode = responseCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * Seconds, excluding daylight saving.
     */
    public Integer getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public void setTimeZoneOffset(Integer timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    /**
     * One of two fixed strings chosen by high-accuracy mode.
     */
    public String getModuleVersion() {
        return moduleVersion;
    }

    public void setModuleVersion(String moduleVersion) {
        this.moduleVersion = moduleVersion;
    }

    /**
     * Read from preferences at construction.
     */
    public String getOldSessionID() {
        return oldSessionID;
    }

    public void setOldSessionID(String oldSessionID) {
        this.oldSessionID = oldSessionID;
    }

    public Integer getMobileDataOffFlag() {
        return mobileDataOffFlag;
    }

    public void setMobileDataOffFlag(Integer mobileDataOffFlag) {
        this.mobileDataOffFlag = mobileDataOffFlag;
    }

    /**
     * Null when the locale country failed validation.
     */
    public String getLocaleCountryCode() {
        return localeCountryCode;
    }

    public void setLocaleCountryCode(String localeCountryCode) {
        this.localeCountryCode = localeCountryCode;
    }

    public String getLocaleLangCode() {
        return localeLangCode;
    }

    public void setLocaleLangCode(String localeLangCode) {
        this.localeLangCode = localeLangCode;
    }

    public String getLocaleCurrencyCode() {
        return localeCurrencyCode;
    }

    public void setLocaleCurrencyCode(String localeCurrencyCode) {
        this.localeCurrencyCode = localeCurrencyCode;
    }

    public String getFixedSessionID() {
        return fixedSessionID;
    }

    public void setFixedSessionID(String fixedSessionID) {
        this.fixedSessionID = fixedSessionID;
    }

    public String getAdvertID() {
        return advertID;
    }

    public void setAdvertID(String advertID) {
        this.advertID = advertID;
    }

    /**
     * Percentage, or null when the battery extras were absent.
     */
    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(Integer batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public Integer getLocationStatus() {
        return locationStatus;
    }

    public void setLocationStatus(Integer locationStatus) {
        this.locationStatus = locationStatus;
    }

    /**
     * Delta since the previous qualifying record, not a cumulative total.
     */
    public Long getMobileDownBytes() {
        return mobileDownBytes;
    }

    public void setMobileDownBytes(Long mobileDownBytes) {
        this.mobileDownBytes = mobileDownBytes;
    }

    public Long getMobileUpBytes() {
        return mobileUpBytes;
    }

    public void setMobileUpBytes(Long mobileUpBytes) {
        this.mobileUpBytes = mobileUpBytes;
    }

    public Long getWifiDownBytes() {
        return wifiDownBytes;
    }

    public void setWifiDownBytes(Long wifiDownBytes) {
        this.wifiDownBytes = wifiDownBytes;
    }

    public Long getWifiUpBytes() {
        return wifiUpBytes;
    }

    public void setWifiUpBytes(Long wifiUpBytes) {
        this.wifiUpBytes = wifiUpBytes;
    }

    /**
     * Latency error text, or ping error text when latency had none.
     */
    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getLatencyClassName() {
        return latencyClassName;
    }

    public void setLatencyClassName(String latencyClassName) {
        this.latencyClassName = latencyClassName;
    }

    /**
     * May be Integer.MAX_VALUE because it is copied without a sentinel check.
     */
    public Integer getArfcn() {
        return arfcn;
    }

    public void setArfcn(Integer arfcn) {
        this.arfcn = arfcn;
    }

    /**
     * Built only when the live radio type was not LTE.
     */
    public String getCgi() {
        return cgi;
    }

    public void setCgi(String cgi) {
        this.cgi = cgi;
    }

    /**
     * Built on LTE and possibly replaced by a RadioSnapshot value.
     */
    public String getEcgi() {
        return ecgi;
    }

    public void setEcgi(String ecgi) {
        this.ecgi = ecgi;
    }

    /**
     * Not filled by the capturing constructor.
     */
    public Integer getCdmaSystemIDLv17() {
        return cdmaSystemIDLv17;
    }

    public void setCdmaSystemIDLv17(Integer cdmaSystemIDLv17) {
        this.cdmaSystemIDLv17 = cdmaSystemIDLv17;
    }

    /**
     * The speed getters return values copied unchanged from the SpeedTestResult.
     */
    public Double getSpeedValue() {
        return speedValue;
    }

    public Long getSpeedSize() {
        return speedSize;
    }

    public Integer getSpeedStatus() {
        return speedStatus;
    }

    public Long getSpeedTime() {
        return speedTime;
    }

    public Integer getSpeedParameterKey() {
        return speedParameterKey;
    }

    public String getSpeedErrorCode() {
        return speedErrorCode;
    }

    public Date getSpeedEndAt() {
        return speedEndAt;
    }

    public Double getSpeedJitter() {
        return speedJitter;
    }

    public Double getSpeedRtt() {
        return speedRtt;
    }

    public Double getSpeedPacketLossRate() {
        return speedPacketLossRate;
    }

    public Double getSpeedRunTime() {
        return speedRunTime;
    }

    public String getSpeedApiVer() {
        return speedApiVer;
    }

    public void setSpeedApiVer(String speedApiVer) {
        this.speedApiVer = speedApiVer;
    }

    public Float getSpeedPhase() {
        return speedPhase;
    }

    public void setSpeedPhase(Float speedPhase) {
        this.speedPhase = speedPhase;
    }

    public Date getSpeedStartAt() {
        return speedStartAt;
    }

    public void setSpeedStartAt(Date speedStartAt) {
        this.speedStartAt = speedStartAt;
    }

    public void setSpeedValue(Double speedValue) {
        this.speedValue = speedValue;
    }

    public void setSpeedSize(Long speedSize) {
        this.speedSize = speedSize;
    }

    public void setSpeedStatus(Integer speedStatus) {
        this.speedStatus = speedStatus;
    }

    public void setSpeedTime(Long speedTime) {
        this.speedTime = speedTime;
    }

    public void setSpeedParameterKey(Integer speedParameterKey) {
        this.speedParameterKey = speedParameterKey;
    }

    public void setSpeedErrorCode(String speedErrorCode) {
        this.speedErrorCode = speedErrorCode;
    }

    public void setSpeedEndAt(Date speedEndAt) {
        this.speedEndAt = speedEndAt;
    }

    public void setSpeedJitter(Double speedJitter) {
        this.speedJitter = speedJitter;
    }

    public void setSpeedRtt(Double speedRtt) {
        this.speedRtt = speedRtt;
    }

    public void setSpeedPacketLossRate(Double speedPacketLossRate) {
        this.speedPacketLossRate = speedPacketLossRate;
    }

    public void setSpeedRunTime(Double speedRunTime) {
        this.speedRunTime = speedRunTime;
    }

    /**
     * Not filled by the capturing constructor.
     */
    public Double getEndCPU() {
        return endCPU;
    }

    public void setEndCPU(Double endCPU) {
        this.endCPU = endCPU;
    }

    public Double getEndMemory() {
        return endMemory;
    }

    public void setEndMemory(Double endMemory) {
        this.endMemory = endMemory;
    }

    public Double getStartCPU() {
        return startCPU;
    }

    public void setStartCPU(Double startCPU) {
        this.startCPU = startCPU;
    }

    public Double getStartMemory() {
        return startMemory;
    }

    public void setStartMemory(Double startMemory) {
        this.startMemory = startMemory;
    }

    /**
     * Live value from before any RadioSnapshot override.
     */
    public Integer getEndRadioNetworkType() {
        return endRadioNetworkType;
    }

    public void setEndRadioNetworkType(Integer endRadioNetworkType) {
        this.endRadioNetworkType = endRadioNetworkType;
    }

    public Integer getEndNetworkType() {
        return endNetworkType;
    }

    public void setEndNetworkType(Integer endNetworkType) {
        this.endNetworkType = endNetworkType;
    }

    public Integer getEndLteRsrpV2() {
        return endLteRsrpV2;
    }

    public void setEndLteRsrpV2(Integer endLteRsrpV2) {
        this.endLteRsrpV2 = endLteRsrpV2;
    }

    public Integer getEndLteRsrqV2() {
        return endLteRsrqV2;
    }

    public void setEndLteRsrqV2(Integer endLteRsrqV2) {
        this.endLteRsrqV2 = endLteRsrqV2;
    }

    public Integer getEndDozeMode() {
        return endDozeMode;
    }

    public void setEndDozeMode(Integer endDozeMode) {
        this.endDozeMode = endDozeMode;
    }

    public Integer getEndPowerSaveMode() {
        return endPowerSaveMode;
    }

    public void setEndPowerSaveMode(Integer endPowerSaveMode) {
        this.endPowerSaveMode = endPowerSaveMode;
    }

    public String getEndEcgi() {
        return endEcgi;
    }

    public void setEndEcgi(String endEcgi) {
        this.endEcgi = endEcgi;
    }

    /**
     * Lower part of the cid split.
     */
    public Integer getCellID() {
        return cellID;
    }

    public void setCellID(Integer cellID) {
        this.cellID = cellID;
    }

    /**
     * Integer.MAX_VALUE outside the UMTS-family types or the RSSI window.
     */
    public Integer getEcno() {
        return ecno;
    }

    public void setEcno(Integer ecno) {
        this.ecno = ecno;
    }

    /**
     * Upper part of the cid split, filled only on LTE.
     */
    public Integer getEnbID() {
        return enbID;
    }

    public void setEnbID(Integer enbID) {
        this.enbID = enbID;
    }

    public Integer getRncID() {
        return rncID;
    }

    public void setRncID(Integer rncID) {
        this.rncID = rncID;
    }

    /**
     * Derived from asuLevel, and only on LTE.
     */
    public Integer getLteRssi() {
        return lteRssi;
    }

    public void setLteRssi(Integer lteRssi) {
        this.lteRssi = lteRssi;
    }

    /**
     * The PHS accessors only carry values set through these setters.
     */
    public Integer getPhsCallState() {
        return phsCallState;
    }

    public void setPhsCallState(Integer phsCallState) {
        this.phsCallState = phsCallState;
    }

    public String getPhsCarrier() {
        return phsCarrier;
    }

    public void setPhsCarrier(String phsCarrier) {
        this.phsCarrier = phsCarrier;
    }

    public String getPhsConnectSlot() {
        return phsConnectSlot;
    }

    public void setPhsConnectSlot(String phsConnectSlot) {
        this.phsConnectSlot = phsConnectSlot;
    }

    public String getPhsMobulationType() {
        return phsMobulationType;
    }

    public void setPhsMobulationType(String phsMobulationType) {
        this.phsMobulationType = phsMobulationType;
    }

    public String getPhsRedistedCsid() {
        return phsRedistedCsid;
    }

    public void setPhsRedistedCsid(String phsRedistedCsid) {
        this.phsRedistedCsid = phsRedistedCsid;
    }

    public String getPhsRssi() {
        return phsRssi;
    }

    public void setPhsRssi(String phsRssi) {
        this.phsRssi = phsRssi;
    }

    public Integer getPhsServiceState() {
        return phsServiceState;
    }

    public void setPhsServiceState(Integer phsServiceState) {
        this.phsServiceState = phsServiceState;
    }

    public String getPhsSlotError() {
        return phsSlotError;
    }

    public void setPhsSlotError(String phsSlotError) {
        this.phsSlotError = phsSlotError;
    }
}
