/*
 * Forwards debug and error messages to android.util.Log only when App.isDebuggable() is true;
 * otherwise both methods do nothing.
 */
package jp.prironor.carsharing.util;

import android.util.Log;

import jp.prironor.carsharing.App;

/**
 * ログユーティリティ
 */
public class LogUtil {
    public static final void d(String tag, String msg) {
        if (!App.isDebuggable()) {
            return;
        }
        Log.d(tag, msg);
    }

    public static final void e(String tag, String msg) {
        if (!App.isDebuggable()) {
            return;
        }
        Log.e(tag, msg);
    }

}
