/*
 * Reads PHS radio state through the platform class android.net.PhsStateInfo, which is reached only
 * by reflection. getInstance creates a singleton and, when that class loads, registers
 * PhsStateReceiver for the result broadcast; otherwise available is false and no receiver exists.
 * On a result broadcast, the receiver stores the parcelable state object from the extra, reads
 * eight values through the query methods and keeps them in latestResult, and removes one queued
 * listener. The query methods share phsStateObject and return -1 or "" when it is null.
 */
package jp.co.lorrara.networkconnectivity.lib.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.reflect.Method;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Phs端末の情報を取得するためのクラス.
 * (PrivateAPI android.net.PhsStateInfo をリフレクションで使用)<br>
 *    - PhsStateInfo<br>
 *       下記の項目をPhsStateInfoから取得する<br>
 *       PhsCallState、PhsServiceState、Carrier、ConnectSlot、MobulationType、RedistedCsid、Rssi、SlotError<br>
 * 
 */
public final class PhsStateInfo {
    /**
     * ログに出力するタグ
     */
    private static String logTag = PhsStateReceiver.class.getSimpleName();

    /**
     * PhsStateの取得を行うためのInten action.
     */
    static String stateAction = "com.android.phone.intent.GET_PHS_STATE";
    /**
     * PhsStateの結果を受け取るInten action.
     */
    private static String resultAction = "com.android.phone.intent.RESULT_PHS_STATE";

    /**
     * Extra key under which the result broadcast carries the parcelable state object read by the
     * receiver.
     */
    private static String stateExtraKey = "com.android.phone.extra.PHS_STATE.STATE";

    /**
     * インスタンス
     */
    private static PhsStateInfo instance = null;

    /**
     * コンテキスト
     */
    private Context context;

    /**
     * PhsStateResultをサービスより送信するためのレシーバ.
     */
    private PhsStateReceiver receiver;

    /**
     * Phsの状態を保持するクラス.
     */
    private Object phsStateObject;

    /**
     * Set once in getInstance; it is true only when android.net.PhsStateInfo could be loaded.
     */
    private boolean available;

    /**
     * 端末情報の取得結果が通知される.
     */
    private PhsStateResult latestResult;

    /**
     * PhsStateInfoの結果を受け取るためのコールバック.
     */
    private final Queue<PhsStateListener> listeners;

    /**
     * コンストラクタ
     * 
     * @param context
     *            コンテキスト
     */
    private PhsStateInfo(Context context) {
        // The constructor is private, so instances come only from getInstance.
        this.available = false;
        this.latestResult = null;

        // A concurrent queue lets the receiver's poll and any add run on different threads without
        // external locking.
        this.listeners = new ConcurrentLinkedQueue<PhsStateListener>();

        // The first caller's context is kept for the singleton's whole lifetime and is used to
        // register the receiver.
        this.context = context;
    }

    /**
     * インスタンスの取得
     * 
     * @param context
     *            コンテキスト
     * @return PhsStateInfoのインスタンス
     */
    public static PhsStateInfo getInstance(Context context) {
        // Once an instance exists, later contexts are ignored.
        if (instance != null) {
            return instance;
        }

        instance = new PhsStateInfo(context);
        // The receiver is registered only when the reflected class exists, so without it no result
        // is ever received.
        boolean phsAvailable = isPhsAvailable();
        if (phsAvailable) {
            instance.available = true;
            instance.receiver = instance.new PhsStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(resultAction);
            instance.context.registerReceiver(instance.receiver, filter);
        } else {
            instance.available = false;
        }
        return instance;
    }

    /**
     * PhsStateの状態を取得する際に利用するPrivateAPIが呼び出せるかどうかを判定する.
     * 
     * @return PhsState情報が取得可能な場合、true。<br>
     */
    private static boolean isPhsAvailable() {
        // Any exception from Class.forName, such as ClassNotFoundException, counts as unavailable.
        try {
            Class.forName("android.net.PhsStateInfo");
        } catch (Exception ex) {
            return false;
        }

        return true;
    }

    /**
     * Phsの各データを取得するサービスより情報データを受け取るコラバック.<br>
     * getInstanceにおいて、結果通知のIntent Filterに対して登録される.
     * 
     */
    public class PhsStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            DebugLog.log(PhsStateInfo.this.context, logTag, "action=" + action);

            // The filter holds only resultAction; this check still guards the parsing.
            if (action.equals(resultAction)) {
                // Must be assigned before the query calls below, since all of them read this
                // field.
                phsStateObject = intent.getParcelableExtra(stateExtraKey);
                int callState = queryCallState();
                int serviceState = queryServiceState();
                String carrier = queryCarrier();
                String connectSlot = queryConnectSlot();
                String modulationType = queryModulationType();
                String redistedCsid = queryRedistedCsid();
                String rssi = queryRssi();
                String slotError = querySlotError();

                // Each broadcast replaces the previous result.
                latestResult = new PhsStateResult(callState, serviceState, carrier, connectSlot,
                        modulationType, redistedCsid, rssi, slotError);

                // コールバックのキューを呼び出す
                PhsStateInfo.PhsStateListener listener = PhsStateInfo.this.listeners.poll();
                // poll() removes the head of the queue; the listener is only logged, with no
                // method called on it.
                if (listener != null) {
                    DebugLog.log(PhsStateInfo.this.context, logTag, "_listener.onResultPhsState");
                }
            }
        }
    }

    /**
     * Phsの状態を取得するためのPrivateAPIより取得した各種取得結果をクラス内において保持しておくための内部クラス.
     */
    public final class PhsStateResult {
        /**
         * PHS通信時に発信、着信、発着信待ち受けのいずれかかを示す値.
         */
        private int callState;

        /**
         * PHS通信時のサービス状態を示す値.
         */
        private int serviceState;

        /**
         * PHSキャリア識別情報.
         */
        private String carrier;

        /**
         * PHS通信時に接続に使ってるコネクションスロットを示す値.
         */
        private String connectSlot;

        /**
         * PHS通信時に使用してる変調方式を示す値.
         */
        private String modulationType;

        /**
         * PHS通信時にその端末に割り当てられているCSIDを変換した値.
         */
        private String redistedCsid;

        /**
         * 基地局からの受信信号レベルを算出した電波強度.
         */
        private String rssi;

        /**
         * 1スロットあたりのエラー回数を示す値.
         */
        private String slotError;

        /**
         * Phsの各取得結果をクラスに保持するために実行される.
         * 
         * @param callState
         *            PHS通信時に発信、着信、発着信待ち受けのいずれかかを示す値
         * @param serviceState
         *            PHS通信時のサービス状態を示す値
         * @param carrier
         *            PHSキャリア識別情報
         * @param connectSlot
         *            PHS通信時に接続に使ってるコネクションスロットを示す値
         * @param modulationType
         *            PHS通信時に使用してる変調方式を示す値
         * @param redistedCsid
         *            PHS通信時にその端末に割り当てられているCSIDを変換した値
         * @param rssi
         *            基地局からの受信信号レベルを算出した電波強度
         * @param slotError
         *            1スロットあたりのエラー回数を示す値
         */
        public PhsStateResult(int callState, int serviceState, String carrier, String connectSlot, String modulationType,
                String redistedCsid, String rssi, String slotError) {
            // Values are stored exactly as read, including the -1 or "" fallbacks.
            this.callState = callState;
            this.serviceState = serviceState;
            this.carrier = carrier;
            this.connectSlot = connectSlot;
            this.modulationType = modulationType;
            this.redistedCsid = redistedCsid;
            this.rssi = rssi;
            this.slotError = slotError;
        }
    }

    /**
     * Declares no methods; the receiver uses it only as a queue element type.
     */
    public interface PhsStateListener {

    }

    /**
     * Returns -1 when no state object has arrived. The class and method are looked up by
     * reflection on every call. If reflection throws, the exception is logged and -1 is returned.
     */
    private Integer queryServiceState() {
        Integer state = -1;
        if (phsStateObject == null) {
            return state;
        }

        try {
            Class<?> phsStateClass = Class.forName("android.net.PhsStateInfo");
            Method method = phsStateClass.getMethod("getPhsServiceState");
            state = (Integer) method.invoke(phsStateObject);

        } catch (Exception e) {
            DebugLog.logException(context, logTag, "", e);
        }

        return state;
    }

    /**
     * Same pattern as the service-state query, calling getPhsCallState; -1 when there is no object
     * or reflection throws.
     */
    private Integer queryCallState() {
        Integer state = -1;
        if (phsStateObject == null) {
            return state;
        }

        try {
            Class<?> phsStateClass = Class.forName("android.net.PhsStateInfo");
            Method method = phsStateClass.getMethod("getPhsCallState");
            state = (Integer) method.invoke(phsStateObject);

        } catch (Exception e) {
            DebugLog.logException(context, logTag, "", e);
        }

        return state;
    }

    /**
     * The String queries share one pattern: "" when there is no object, otherwise the reflected
     * getter's result, and "" with a logged exception if reflection throws.
     */
    private String queryCarrier() {
        String state = "";
        if (phsStateObject == null) {
            return state;
        }

        try {
            Class<?> phsStateClass = Class.forName("android.net.PhsStateInfo");
            Method method = phsStateClass.getMethod("getCarrier");
            state = (String) method.invoke(phsStateObject);

        } catch (Exception e) {
            DebugLog.logException(context, logTag, "", e);
        }

        return state;
    }

    /**
     * Calls getRssi on the stored object.
     */
    private String queryRssi() {
        String state = "";
        if (phsStateObject == null) {
            return state;
        }

        try {

            Class<?> phsStateClass = Class.forName("android.net.PhsStateInfo");
            Method method = phsStateClass.getMethod("getRssi");
            state = (String) method.invoke(phsStateObject);

        } catch (Exception e) {
            DebugLog.logException(context, logTag, "", e);
        }

        return state;
    }

    /**
     * Calls getSlotError on the stored object.
     */
    private String querySlotError() {

        String state = "";
        if (phsStateObject == null) {
            return state;
        }

        try {
            Class<?> phsStateClass = Class.forName("android.net.PhsStateInfo");
            Method method = phsStateClass.getMethod("getSlotError");
            state = (String) method.invoke(phsStateObject);

        } catch (Exception e) {
            DebugLog.logException(context, logTag, "", e);
        }

        return state;
    }

    /**
     * Calls getConnectSlot on the stored object.
     */
    private String queryConnectSlot() {
        String state = "";
        if (phsStateObject == null) {
            return state;
        }

        try {
            Class<?> phsStateClass = Class.forName("android.net.PhsStateInfo");
            Method method = phsStateClass.getMethod("getConnectSlot");
            state = (String) method.invoke(phsStateObject);

        } catch (Exception e) {
            DebugLog.logException(context, logTag, "", e);
        }

        return state;
    }

    /**
     * Calls getRedistedCsid on the stored object.
     */
    private String queryRedistedCsid() {
        String state = "";
        if (phsStateObject == null) {
            return state;
        }

        try {

            Class<?> phsStateClass = Class.forName("android.net.PhsStateInfo");
            Method method = phsStateClass.getMethod("getRedistedCsid");
            state = (String) method.invoke(phsStateObject);

        } catch (Exception e) {
            DebugLog.logException(context, logTag, "", e);
        }

        return state;
    }

    /**
     * Calls the reflected getter named getMobulationType; the name passed to getMethod must match
     * the platform method exactly.
     */
    private String queryModulationType() {
        String state = "";
        if (phsStateObject == null) {
            return state;
        }

        try {

            Class<?> phsStateClass = Class.forName("android.net.PhsStateInfo");
            Method method = phsStateClass.getMethod("getMobulationType");
            state = (String) method.invoke(phsStateObject);

        } catch (Exception e) {
            DebugLog.logException(context, logTag, "", e);
        }

        return state;
    }
}
