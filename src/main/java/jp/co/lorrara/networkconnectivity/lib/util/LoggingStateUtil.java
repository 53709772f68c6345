package jp.co.lorrara.networkconnectivity.lib.util;

import android.content.Context;

/**
 * Logging state of the network connectivity SDK, kept in the SDK's own preferences.
 */
public final class LoggingStateUtil {

    private static final String PREFERENCES_NAME = "NetworkConnectivity";

    private static final String KEY_LOGGING = "logging";

    private LoggingStateUtil() {
    }

    /**
     * Whether the SDK is logging. Nothing starts the SDK in this app, so the flag stays false.
     *
     * @param context コンテキスト
     * @return true while logging is enabled
     */
    public static boolean isLoggingEnabled(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(KEY_LOGGING, false);
    }
}
