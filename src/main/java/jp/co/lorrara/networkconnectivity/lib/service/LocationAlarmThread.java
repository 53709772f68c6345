/*
 * Runs one location-triggered measurement on its own thread, passing AlarmReceiver.helper and
 * types 40 and 0. receiver.appContext is read when run executes, so it must already be set.
 */
package jp.co.lorrara.networkconnectivity.lib.service;

import jp.co.lorrara.networkconnectivity.lib.task.BackgroundTask;

public final class LocationAlarmThread extends Thread {
    final AlarmReceiver receiver;

    public LocationAlarmThread(AlarmReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        new BackgroundTask(this.receiver.appContext).start("ACTION_NOTIFICATION_ALARM_BYLOCATION", AlarmReceiver.helper, 40, 0);
    }
}
