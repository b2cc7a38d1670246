/*
 * Shared helpers used across the app: runtime-permission checks and requests, date parsing and
 * formatting, hex-to-byte conversion, JSON member reads with defaults, character checks on input,
 * and keyboard hiding. The permission methods are reached through the single instance from
 * getInstance, and the rest are static. Two DialogFragment subclasses keep a title, a message and
 * a DialogListener in fields and call onOk or onCancel from their buttons. Both close themselves
 * in onCreate, through closeWhenRestoredWithout, when they are recreated without a listener.
 */
package jp.prironor.carsharing.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.prironor.carsharing.App;

/**
 * 共通ユーティリティ
 */

public class CommonUtil {

    public static String TAG = CommonUtil.class.getSimpleName();

    /**
     * 権限要求コード
     */
    public static final int REQUEST_PERMISSIONS = 200;

    /**
     * Created eagerly, and the private constructor stops other code from making more instances.
     */
    private static final CommonUtil ourInstance = new CommonUtil();

    public static CommonUtil getInstance() {
        return ourInstance;
    }

    private CommonUtil() {
    }

    public boolean checkSelfPermission(@NonNull Context context, @NonNull String[] permissions) {
        LogUtil.d(TAG, "checkSelfPermission");
        // Starts as true, so an empty array counts as all granted. The loop stops at the first
        // permission that is not granted.
        boolean result = true;
        for (String permission: permissions)
        {
            LogUtil.d(TAG, String.format("checkSelfPermission %s", permission));
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
            {
                result = false;
                break;
            }
        }
        LogUtil.d(TAG, String.format("checkSelfPermission result %s", result ? "true" : "false"));
        return result;
    }

    public void requestPermissions(@NonNull Activity activity, @NonNull String[] permissions) {
        LogUtil.d(TAG, String.format("requestPermissions"));
        // The outcome arrives in the activity's onRequestPermissionsResult with requestCode
        // REQUEST_PERMISSIONS (200), which the caller compares against.
        ActivityCompat.requestPermissions(activity,
                permissions, CommonUtil.REQUEST_PERMISSIONS);
    }

    //日付文字列のフォーマット
    public static String dateFormatString(Date date, String format) {
        // Uses the device's default locale and time zone. Any exception, such as one from a null
        // date, is printed and null is returned.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        String ret = null;
        try {
            ret = sdf.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    //String型の日時を指定フォーマット化
    public static Date stringToFormatDate(String text, String format) {
        // Parses with the default locale and time zone. Unparseable or null text gives null
        // instead of an exception.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date ret = null;
        try {
            ret = sdf.parse(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    // リトルエンディアンで16進文字列からbyte配列に変換
    public static byte[] hexStringToLittleEndianByteArray(String s) throws IllegalArgumentException {
        // Converts pairs of hex digits to bytes and stores them in reverse order, so "0A1B" gives
        // {0x1B, 0x0A}. An odd length is rejected before any work, and an empty string gives an
        // empty array.
        int len = s.length();
        if (len % 2 == 1) {
            throw new IllegalArgumentException("Hex string must have even number of characters");
        }
        byte[] data = new byte[len / 2]; // Allocate 1 byte per 2 hex characters
        // Pair number i/2 is written to index len/2-1-i/2. For len 4, i=0 writes index 1 and i=2
        // writes index 0.
        for (int i = 0; i < len; i += 2) {
            // Convert each character into a integer (base-16), then bit-shift into place
            data[len / 2 - 1 - i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    //ブラウザを開く
    public static void openBrowser(Context context, String url) {
        // Starts an ACTION_VIEW intent for the parsed URI. startActivity throws if no app handles
        // it or if the context cannot start an activity this way.
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }

    //数字チェック
    public static boolean isNumber(String text) {
        // Returns true only for text that Integer.parseInt accepts, meaning an optional sign and
        // decimal digits within int range. "12" passes, while "1.5" and "3000000000" fail, and
        // null also gives false because parseInt throws NumberFormatException for it.
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }


    //キーボードを隠す
    public static void hideSoftInput(App app, View view, boolean hasFocus) {
        LogUtil.d(TAG, String.format("hideSoftInput hasFocus %s", hasFocus ? "true" : "false"));
        // Only losing focus hides the keyboard, which fits the arguments of an
        // OnFocusChangeListener. Gaining focus does nothing.
        if (hasFocus) {
            //フォーカス取得
        } else {
            //フォーカスを失ったら隠す
            InputMethodManager inputMethodManager = (InputMethodManager)app.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static String getAsString(JsonObject jsonObject, String name) {
        String ret = null;
        try {
            // A missing member gives "". A JSON null member makes getAsString throw, and the
            // caught exception leaves null.
            ret = jsonObject.get(name) == null ? "" : jsonObject.get(name).getAsString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static int getAsInt(JsonObject jsonObject, String name) {
        int ret = 0;
        try {
            // A missing member and a value getAsInt cannot convert both give 0.
            ret = jsonObject.get(name) == null ? 0 : jsonObject.get(name).getAsInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static long getAsLong(JsonObject jsonObject, String name) {
        long ret = 0;
        try {
            // Same defaults as getAsInt: a missing member or a failed conversion gives 0.
            ret = jsonObject.get(name) == null ? 0 : jsonObject.get(name).getAsLong();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static boolean getAsBoolean(JsonObject jsonObject, String name) {
        boolean ret = false;
        try {
            // A missing member or a failed conversion gives false.
            ret = jsonObject.get(name) == null ? false : jsonObject.get(name).getAsBoolean();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static boolean isEmail(String text) {
        // Accepts a non-empty string made only of letters, digits and the symbols in the class. It
        // checks characters only, not the position or count of @.
        return text.matches("[a-zA-Z0-9@+._\\\\-]+");
    }
    public static boolean isPassword(String text) {
        // Same character-only check with a different symbol set. There is no length limit beyond
        // at least one character.
        return text.matches("[a-zA-Z0-9?*%@_\\\\-]+");
    }

    /**
     * The system restores a dialog with its no-argument constructor, without what its caller set
     * on it (state is null then): such a dialog closes instead of showing. Called from onCreate.
     */
    public static void closeWhenRestoredWithout(DialogFragment dialog, Object state) {
        // setShowsDialog(false) before dismiss keeps the fragment from building a dialog out of
        // its empty fields.
        if (state == null) {
            dialog.setShowsDialog(false);
            dialog.dismiss();
        }
    }

    // コールバックインターフェース
    public interface DialogListener {
        /**
         * Receives whatever the dialog passes, and both dialogs here pass null.
         */
        void onOk(Object arg);

        void onCancel();
    }

    /**
     * Title, message and listener are kept only in fields passed to the constructor, not in
     * arguments. The no-default-constructor lint is suppressed. The system restores the dialog
     * with the no-argument constructor, without them, and that copy closes.
     */
    @SuppressLint("ValidFragment")
    public static class ConfirmationDialog extends DialogFragment {
        public static final String TAG = "CommonUtil$ConfirmationDialog";

        DialogListener listener;
        String title;
        String message;

        // コールバックインターフェース設定
        public void setTitle(String title) {
            this.title = title;
        }
        public void setMessage(String message) {
            this.message = message;
        }
        public void setListener(DialogListener listener) {
            this.listener = listener;
        }

        public ConfirmationDialog(String title, String message, DialogListener listener) {
            this.title = title;
            this.message = message;
            this.listener = listener;
        }

        public ConfirmationDialog() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The listener serves as the marker. A restored copy has none and closes, while one
            // built with the three-argument constructor, or given setListener before it is shown,
            // goes on.
            closeWhenRestoredWithout(this, listener);
        }

        @Override
        public @NonNull
        Dialog onCreateDialog(Bundle savedInstanceState) {
            // Positive calls onOk(null) and negative calls onCancel. The built dialog closes
            // itself after either button.
            return new android.support.v7.app.AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listener.onOk(null);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listener.onCancel();
                        }
                    })
                    .create();
        }
    }

    /**
     * Dialog with a single OK button, so onCancel is never called from here. The system restores
     * the dialog with the no-argument constructor, without its fields, and that copy closes.
     */
    @SuppressLint("ValidFragment")
    public static class AlertDialog extends DialogFragment {
        /**
         * Resolves to "ConfirmationDialog", the nested class's simple name, which differs from
         * ConfirmationDialog.TAG.
         */
        public static final String TAG = ConfirmationDialog.class.getSimpleName();

        DialogListener listener;
        String title;
        String message;

        // コールバックインターフェース設定
        public void setTitle(String title) {
            this.title = title;
        }
        public void setMessage(String message) {
            this.message = message;
        }
        public void setListener(DialogListener listener) {
            this.listener = listener;
        }

        public AlertDialog(String title, String message, DialogListener listener) {
            this.title = title;
            this.message = message;
            this.listener = listener;
        }

        public AlertDialog() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            closeWhenRestoredWithout(this, listener);
        }

        @Override
        public @NonNull
        Dialog onCreateDialog(Bundle savedInstanceState) {
            return new android.support.v7.app.AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismisses before calling onOk, so the callback runs while this
                            // dialog is already closing.
                            dismiss();
                            listener.onOk(null);
                        }
                    })
                    .create();
        }
    }
}
