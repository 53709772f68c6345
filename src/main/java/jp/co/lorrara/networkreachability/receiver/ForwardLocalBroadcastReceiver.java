/*
 * Relays each broadcast it receives into the app's LocalBroadcastManager, so receivers registered
 * there get the same action and extras. A null context or intent, or a missing manager instance,
 * only logs an error; otherwise a copy of the intent with its explicit component cleared is sent
 * locally.
 */
package jp.co.lorrara.networkreachability.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ForwardLocalBroadcastReceiver extends BroadcastReceiver {

    public static final String logTag = ForwardLocalBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == context || null == intent) {
            Log.e(logTag, "ctx/intent null");
            return;
        }
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(context);
        if (null == mgr) {
            Log.e(logTag, "Unable to get LBM instance");
            return;
        }
        Intent sendToLocalMgr = new Intent(intent);
        sendToLocalMgr.setComponent(null);
        mgr.sendBroadcast(sendToLocalMgr);
    }

}
