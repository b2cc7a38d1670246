/*
 * Runs the single-activity UI as a small state machine that swaps one of three fragments into the
 * container. On each launch it fetches the number locations and then looks at the intent's URI. A
 * logout host clears the stored user and share key and shows sign-in; otherwise a share_key query
 * parameter, if present, replaces the session. The stored share key, if any, then decides between
 * the car details screen and the sign-in or car list screen. onNewIntent repeats the URI handling
 * for an activity that is already running.
 */
package jp.prironor.carsharing;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.prironor.carsharing.fragment.CarDetailsFragment;
import jp.prironor.carsharing.fragment.CarListFragment;
import jp.prironor.carsharing.fragment.SigninFragment;
import jp.prironor.carsharing.util.CommonUtil;
import jp.prironor.carsharing.util.LogUtil;
import jp.prironor.carsharing.util.http.HttpAsyncClient;
import jp.prironor.carsharing.util.http.HttpAsyncClientListener;
import jp.prironor.carsharing.util.http.HttpAsyncTask;
import jp.prironor.carsharing.util.http.HttpUtil;
import jp.prironor.carsharing.util.http.api.NumberLocationsFactory;
import jp.prironor.carsharing.util.realm.DbUtil;
import jp.prironor.carsharing.util.realm.object.NumberLocation;
import jp.prironor.carsharing.util.realm.object.ShareKey;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * アプリの状態
     */
    public enum STATUS {
        /** サインイン */
        SIGNIN,
        /** 予約車一覧 */
        CAR_LIST,
        /** 予約車詳細 */
        CAR_DETAILS,
    };

    /** ログインフラグメント */
    SigninFragment loginFragment = new SigninFragment();
    /** 予約車一覧フラグメント */
    CarListFragment carListFragment = new CarListFragment();
    /** 予約車詳細フラグメント */
    CarDetailsFragment carDetailsFragment = new CarDetailsFragment();

    /** フラグメント辞書 */
    Map<STATUS, Fragment> fragments = new HashMap<STATUS, Fragment>() {{
        // Each status maps to one fragment instance that is created once and reused on every
        // switch, so its Java fields persist between visits.
        put(STATUS.SIGNIN, loginFragment);
        put(STATUS.CAR_LIST, carListFragment);
        put(STATUS.CAR_DETAILS, carDetailsFragment);
    }};

    App app;

    /** 現在のアプリの状態 */
    STATUS currentStatus = STATUS.SIGNIN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        LogUtil.d(TAG, "onCreate");

        // Set before any database or HTTP callback below can read it.
        app = (App) getApplication();

        // also after a logout, whose next sign-in needs the number locations too
        getNumberLocations();

        // A logout URI ends the handling here, so the share-key path never runs for it.
        if (isLogout(getIntent())) {
            return;
        }

        // existsSchemeShareKey always sets the screen through its database callback; its return
        // value only tells whether the URI carried a key.
        if (existsSchemeShareKey(getIntent())) {
            return;
        }
    }

    /**
     * With a share_key in the URI, that key becomes the session: the selected car and the user are
     * cleared, the stored user is deleted and the key is saved before the stored key is loaded.
     * The load then picks CAR_DETAILS when a stored key with a value exists; a missing key, a null
     * value or a failed load falls back to normalNextStatus.
     */
    private boolean existsSchemeShareKey(Intent intent) {
        final String shareKey = getSchemeShareKey(intent);
        LogUtil.d(TAG, "shareKey " + shareKey);
        boolean result = false;
        if (shareKey != null) {
            result = true;
            app.setShareKey(shareKey);
            app.setSelectCar(null);
            app.setUser(null);
            DbUtil.getInstance().deleteUser(null);
            DbUtil.getInstance().saveShareKey(new ShareKey(shareKey), null);
        }

        DbUtil.getInstance().loadShareKey(new DbUtil.DbListener() {
            @Override
            public void success(Object object) {
                if (object == null) {
                    normalNextStatus();
                    return;
                }
                ShareKey dbShareKey = (ShareKey) object;
                if (dbShareKey.getValue() == null) {
                    normalNextStatus();
                    return;
                }
                app.setShareKey(dbShareKey.getValue());
                // Cleared so that no car from an earlier selection carries over into the shared
                // one.
                app.setSelectCar(null);
                setStatus(STATUS.CAR_DETAILS);
            }
            @Override
            public void failure(Exception e) {
                normalNextStatus();
            }
        });
        return result;
    }

    /**
     * メインアクティビティが起動していたとき. 共有キーのシェーマ経由
     * @param intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil.d(TAG, "onNewIntent");
        if (isLogout(intent)) {
            return;
        }

        if (existsSchemeShareKey(intent)) {
            return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void normalNextStatus() {
        // Sign-in when App holds no user, otherwise the car list; App's user comes from the load
        // in App.onCreate or from a later setUser.
        if (app.getSignedInUser() == null) {
            setStatus(STATUS.SIGNIN);
        }
        else {
            setStatus(STATUS.CAR_LIST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * アプリの状態を変える
     * @param status
     */
    public void setStatus(@NonNull STATUS status) {
        // currentStatus is only written here, always just before the fragment switch.
        currentStatus = status;
        replaceFragment(currentStatus);
    }

    /**
     * フラグメントを変える
     * @param status
     */
    private void replaceFragment(@NonNull STATUS status) {
        final FragmentManager fragmentManager = getSupportFragmentManager();

        // A status missing from the map leaves the current fragment in place; all three statuses
        // are in it.
        if (!fragments.containsKey(status)) {
            return;
        }
        final Fragment fragment = fragments.get(status);
        // runOnUiThread runs at once on the UI thread and posts otherwise, so setStatus can be
        // called from database and HTTP callbacks. commitAllowingStateLoss lets the switch happen
        // even after the activity has saved its state, at the cost of that switch being lost on
        // restore.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragmentManager.beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .replace(R.id.container, fragment)
                        .commitAllowingStateLoss();
            }
        });
    }

    /**
     * A URI whose host is logout returns true at once while the deletions go on. The share-key
     * deletion is started without a callback, and only a successful user deletion resets App and
     * shows sign-in; on failure the screen stays as it was.
     */
    private boolean isLogout(Intent intent) {
        Uri uri = intent.getData();
        LogUtil.d(TAG, "isLogout uri " + uri);
        if (uri == null) {
            return false;
        }

        if ("logout".equals(uri.getHost())) {
            DbUtil.getInstance().deleteShareKey(null);
            DbUtil.getInstance().deleteUser(new DbUtil.DbListener() {
                @Override
                public void success(Object object) {
                    app.setUser(null);
                    app.setShareKey(null);
                    setStatus(STATUS.SIGNIN);
                }
                @Override
                public void failure(Exception e) {}
            });
            return true;
        }
        return false;
    }

    /**
     * For example, a URI ending in ?share_key=abc gives "abc"; no URI, or no such parameter, gives
     * null.
     */
    private String getSchemeShareKey(Intent intent) {
        Uri uri = intent.getData();

        String shareKey = null;
        if (uri != null) {
            shareKey = uri.getQueryParameter("share_key");
        }
        return shareKey;
    }

    /**
     * API 号機一覧を取得します
     */
    private void getNumberLocations() {
        HttpAsyncClient httpAsyncClient = NumberLocationsFactory.getInstance().createNumberLocations(new HttpAsyncClientListener() {
            @Override
            public void response(Object object) {

                // An error response is shown as a toast of its JSON and leaves App's list as it
                // was; otherwise the response is read as a JSON array of objects, each with id and
                // name.
                if (HttpUtil.isError(object, new HttpUtil.IsErrorListener() {
                    @Override
                    public void onError(JsonElement jsonElement) {
                        Toast.makeText(getApplicationContext(), jsonElement.toString(), Toast.LENGTH_SHORT).show();
                    }
                })) {
                    return;
                }

                // The list is built in full and then set once, so App holds either the earlier
                // list or the complete new one.
                ArrayList<NumberLocation> numberLocations = new ArrayList<>();
                JsonArray jsonArray = (JsonArray) object;

                for (JsonElement jsonElement : jsonArray) {

                    JsonObject jsonObjectTemp = jsonElement.getAsJsonObject();

                    int id = CommonUtil.getAsInt(jsonObjectTemp, "id");
                    String name = CommonUtil.getAsString(jsonObjectTemp, "name");

                    numberLocations.add(new NumberLocation(id, name));
                }

                app.setNumberLocations(numberLocations);
            }
        });
        // Runs the request in the background; the response arrives in the listener above.
        new HttpAsyncTask(httpAsyncClient).execute();
    }
}
