/*
 * Shows the car that App has selected, either the user's own car or one reached through a share
 * key, and drives locking and unlocking it over Bluetooth. onStart renders the selected car
 * through initDisplay, or, when none is selected, first fetches it by the stored share key and
 * then renders it. initDisplay starts BleKeyService with fragmentMessenger, and ClientHandler
 * turns the service's messages into scan, connected and timeout states through setBleScanStatus,
 * which is the only place that enables the lock buttons. A lock or unlock press asks the server
 * for a one-time pass and hands it to BleKeyService.writeOnetimepass; the service's success or
 * failure message, or a server error, then calls endLock to restore the buttons. The fields car,
 * app, mainActivity, handler and isProgressBarAnimation are shared by these lifecycle methods and
 * callbacks.
 */
package jp.prironor.carsharing.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import jp.prironor.carsharing.App;
import jp.prironor.carsharing.BleKeyService;
import jp.prironor.carsharing.MainActivity;
import jp.prironor.carsharing.R;
import jp.prironor.carsharing.util.CommonUtil;
import jp.prironor.carsharing.util.LogUtil;
import jp.prironor.carsharing.util.http.HttpAsyncClient;
import jp.prironor.carsharing.util.http.HttpAsyncClientListener;
import jp.prironor.carsharing.util.http.HttpAsyncTask;
import jp.prironor.carsharing.util.http.HttpUtil;
import jp.prironor.carsharing.util.http.api.CarsClientFactory;
import jp.prironor.carsharing.util.realm.DbUtil;
import jp.prironor.carsharing.util.realm.object.Car;
import jp.prironor.carsharing.util.realm.object.NumberLocation;

public class CarDetailsFragment extends Fragment {

    /**
     * Used as the log tag and as the fragment tag of the return confirmation dialog.
     */
    private static String TAG = "CarDetailsFragment";

    /**
     * Bluetoothスキャンステータス
     */
    public enum BLE_STATUS {
        /**
         * SCAN_TIMEOUT is also the state shown after a Bluetooth disconnect, so it means "not
         * connected, offer a retry" rather than only a timed-out scan.
         */
        SCAN, CONNECTED, SCAN_TIMEOUT,
    }

    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.txtToolbarTitle) TextView txtToolbarTitle;

    @BindView(R.id.btnShare) Button btnShare;

    @BindView(R.id.imgIcon) ImageView imgIcon;

    @BindView(R.id.txtNumberLocation) TextView txtNumberLocation;
    @BindView(R.id.txtNumberType) TextView txtNumberType;
    @BindView(R.id.txtNumberPrefix) TextView txtNumberPrefix;
    @BindView(R.id.txtNumber) TextView txtNumber;

    @BindView(R.id.lblValidTo) TextView lblValidTo;
    @BindView(R.id.txtValidTo) TextView txtValidTo;
    @BindView(R.id.txtNowDate) TextView txtNowDate;

    @BindView(R.id.btnShareKeyReturn) Button btnShareKeyReturn;

    @BindView(R.id.containerLockUnlock) LinearLayout containerLockUnlock;

    @BindView(R.id.imgBleScan) ImageView imgBleScan;
    @BindView(R.id.containerBleScan) LinearLayout containerBleScan;

    @BindView(R.id.imgBleScanRetry) ImageView imgBleScanRetry;
    @BindView(R.id.containerBleScanRetry) LinearLayout containerBleScanRetry;

    @BindView(R.id.btnLock) Button btnLock;
    @BindView(R.id.barLock) RoundCornerProgressBar barLock;
    @BindView(R.id.btnUnLock) Button btnUnLock;
    @BindView(R.id.barUnLock) RoundCornerProgressBar barUnLock;

    /**
     * mainActivity and app are set in onCreateView; car is re-read from app in onCreateView,
     * onStart and onResume, and is replaced by loadShareCar.
     */
    MainActivity mainActivity;
    Car car;
    App app;
    /**
     * The no-argument Handler is tied to the looper of the thread that constructs the fragment;
     * the image load, the progress loop and endLock all run through it.
     */
    Handler handler = new Handler();

    /**
     * This messenger is passed to BleKeyService.startService so that the service's replies reach
     * ClientHandler.
     */
    final Messenger fragmentMessenger = new Messenger(new ClientHandler());
    class ClientHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Each branch compares msg.what with a code from BleKeyService.WHAT. Only scan start,
            // device connected, scan timeout and disconnect change the scan display, and only the
            // two one-time-pass results end a lock or unlock.
            if (msg.what == BleKeyService.WHAT.SERVICE_CONNECTED.getInt()) {
                // 接続完了
            } else if (msg.what == BleKeyService.WHAT.BLE_SCAN_START.getInt()) {
                // スキャン開始
                setBleScanStatus(BLE_STATUS.SCAN);
            } else if (msg.what == BleKeyService.WHAT.BLE_DEVICE_SERVICE_CONNECTED.getInt()) {
                // 接続完了
                setBleScanStatus(BLE_STATUS.CONNECTED);
            } else if (msg.what == BleKeyService.WHAT.BLE_SCAN_STOP.getInt()) {
                // スキャン停止は何もしない
            } else if (msg.what == BleKeyService.WHAT.BLE_SCAN_TIMEOUT.getInt()) {
                // タイムアウト
                setBleScanStatus(BLE_STATUS.SCAN_TIMEOUT);
            } else if (msg.what == BleKeyService.WHAT.BLE_WRITE_ONETIMEPASS_SUCCESS.getInt()
                    || msg.what == BleKeyService.WHAT.BLE_WRITE_ONETIMEPASS_FAILURE.getInt()) {
                // This ends a lock or unlock started in clickLock. It re-enables both buttons,
                // clears the animation flag so the progress loop exits on its next tick, and hides
                // both bars. A failed write is told by a toast.
                if (msg.what == BleKeyService.WHAT.BLE_WRITE_ONETIMEPASS_FAILURE.getInt()) {
                    // Uses the application context, so the toast does not depend on the fragment
                    // still being attached.
                    Toast.makeText(app, R.string.ble_write_onetimepass_failure, Toast.LENGTH_SHORT).show();
                }
                endLock();
            } else if (msg.what == BleKeyService.WHAT.BLE_DISCONNECT.getInt()) {
                // 切断されたら戻す
                setBleScanStatus(BLE_STATUS.SCAN_TIMEOUT);
            } else {
                // Codes not listed above fall through to the default Handler handling.
                super.handleMessage(msg);
            }
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_car_details, container, false);
        // Butterknifeにアノテーションを参照させる
        ButterKnife.bind(this, view);

        // MainActivity取得
        mainActivity = (MainActivity) getActivity();
        // Application取得
        app = (App) mainActivity.getApplication();
        // The value read here is overwritten again in onStart, which is where the choice between
        // showing and loading is made.
        car = app.getSelectCar();

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();

        // The service is stopped whenever the fragment leaves the screen; it is started again only
        // through initDisplay, which onStart or a finished loadShareCar reaches.
        BleKeyService.stopService();
    }

    @Override
    public void onStart() {
        super.onStart();

        // A null selected car means nothing was chosen from the list, so the car is looked up by
        // the share key kept in app, and initDisplay runs later from that request's callback.
        car = app.getSelectCar();
        if (car == null) {
            loadShareCar(app.getShareKey());
        } else {
            initDisplay();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        LogUtil.d(TAG, "onResume");

        // The current time is written once per resume, in HH:mm form, and is not updated while the
        // screen stays open.
        txtNowDate.setText(CommonUtil.getInstance().dateFormatString(new Date(), "HH:mm"));

        // 選択されている車に共有キーがなければ、自分の車
        car = app.getSelectCar();
        // A car counts as the user's own only when it exists and has no share key. While
        // loadShareCar is still pending the car is null, so the back button stays hidden until
        // initDisplay sets it again.
        boolean isOwnCar = false;
        if (car != null) {
            if (car.getShare_key() == null) {
                isOwnCar = true;
            }
        }
        LogUtil.d(TAG, "v " + ((isOwnCar) ? "true" : "false"));
        showBackButton(isOwnCar);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * When hidden, only the icon is cleared; any listener set earlier is left on the toolbar.
     */
    private void showBackButton(boolean isBackVisible) {
        Log.d(TAG, "showBackButton " + ((isBackVisible) ? "true" : "false"));
        if (isBackVisible) {
            toolbar.setNavigationIcon(R.drawable.ic_navigation_back24);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // マイ一覧に戻る
                    mainActivity.setStatus(MainActivity.STATUS.CAR_LIST);
                }
            });
        } else {
            toolbar.setNavigationIcon(null);
        }
    }

    /**
     * Expects car to be non-null and the views to be bound. A null share key selects the own-car
     * layout (share button, no expiry), and a share key selects the borrowed-car layout (expiry
     * and return button).
     */
    private void initDisplay() {
        if (car.getShare_key() == null) {
            // レンタカー利用期限
            lblValidTo.setVisibility(View.GONE);
            txtValidTo.setVisibility(View.GONE);
            // 共有設定ボタン
            btnShare.setVisibility(View.VISIBLE);
            // 貸出を終了するボタン
            btnShareKeyReturn.setVisibility(View.GONE);
        } else {
            // レンタカー利用期限
            lblValidTo.setVisibility(View.VISIBLE);
            txtValidTo.setVisibility(View.VISIBLE);
            // The pattern needs milliseconds and a literal Z, so a value such as "…T10:00:00Z"
            // without the ".SSS" part fails to parse and falls into the catch.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                // A null or unparseable valid_to throws, and "---" is shown instead. The 'Z' is
                // the zone of the server's UTC time, shown here in the device's zone.
                Date validToDate = dateFormat.parse(car.getValid_to());
                txtValidTo.setText(CommonUtil.dateFormatString(validToDate, "yyyy/MM/dd HH:mm"));
            } catch (Exception e) {
                e.printStackTrace();
                txtValidTo.setText("---");
            }
            // 共有設定ボタン
            btnShare.setVisibility(View.GONE);
            // 貸出を終了するボタン
            btnShareKeyReturn.setVisibility(View.VISIBLE);
        }
        // Makes the same own-car decision as onResume, now that the car is known.
        showBackButton(car.getShare_key() == null);

        // Maker/Model
        txtToolbarTitle.setText(String.format("%s%s", car.getMaker(), car.getModel()));

        // Car number
        txtNumberLocation.setText(NumberLocation
                .getNumberLocationName(app.getNumberLocations(), car.getNumber_location_id()));
        // A number such as 12 is shown as "0012" by %04d; a number with more than four digits,
        // such as 12345, is printed in full, because 4 is only a minimum width.
        txtNumberType.setText(String.format("%d", car.getNumber_type()));
        txtNumberPrefix.setText(String.format("%s", car.getNumber_prefix()));
        txtNumber.setText(String.format("%04d", car.getNumber()));

        // 車画像
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Posting through handler defers the Picasso load until the current work on the
                // handler's thread has finished, after the text views have been filled.
                Picasso.with(getContext())
                        .load(car.getImage_url())
                        .into(imgIcon);
            }
        });

        // Bluetooth自動起動
        BleKeyService.startService(this.getActivity(), car.getBle_id(), fragmentMessenger);
        // Shows the scanning state straight away, which keeps both lock buttons disabled until the
        // service reports CONNECTED.
        setBleScanStatus(BLE_STATUS.SCAN);
    }

    /**
     * ロック 押下
     */
    @OnClick(R.id.btnLock)
    void clickBtnLock() {
        clickLock(true);
    }

    /**
     * アンロック 押下
     */
    @OnClick(R.id.btnUnLock)
    void clickBtnUnlock() {
        clickLock(false);
    }

    /**
     * Both buttons stay disabled from the press until endLock runs, which happens either after a
     * server error below or after the service's one-time-pass result in ClientHandler. Only the
     * bar of the pressed action is shown, although the animation advances both.
     */
    void clickLock(boolean isLock) {
        btnLock.setEnabled(false);
        btnUnLock.setEnabled(false);
        startProgressBarAnimation();
        if (isLock) {
            barLock.setVisibility(View.VISIBLE);
        } else {
            barUnLock.setVisibility(View.VISIBLE);
        }

        // ワンタイムパスを取得し、鍵を操作する
        HttpAsyncClient client = CarsClientFactory.getInstance()
                .createCarsOnetimepass(app.getSignedInUser() == null ? null : app.getSignedInUser().getAccessToken(), car, isLock, new HttpAsyncClientListener() {
                    @Override
                    public void response(Object response) {
                        // エラーチェック
                        HttpUtil.IsErrorListener isErrorListener = new HttpUtil.IsErrorListener() {
                            @Override
                            public void onError(JsonElement response) {
                                String body;
                                if (response.getAsJsonObject().get("user") != null) {
                                    // エラーメッセージを取得
                                    body = response.getAsJsonObject().get("user").getAsString();
                                } else {
                                    body = response.toString();
                                }
                                Toast.makeText(getContext(), body, Toast.LENGTH_SHORT).show();
                            }
                        };
                        // On a server error the toast comes from isErrorListener, which shows the
                        // "user" field when present and the whole JSON otherwise.
                        if (HttpUtil.isError(response, isErrorListener)) {
                            // The buttons are restored and the bars stopped and hidden here, as
                            // when the service sends the write-success message.
                            endLock();
                            return;
                        }

                        // BLEキーサービスにワンタイムパスワードを送信
                        JsonObject jsonResponse = ((JsonObject) response);
                        // A successful response must be a JSON object with a string "onetimepass";
                        // the buttons are restored later, when the service reports the write
                        // result.
                        String onetimepass = jsonResponse.get("onetimepass").getAsString();
                        BleKeyService.writeOnetimepass(onetimepass);
                    }
                });
        new HttpAsyncTask(client).execute();
    }

    /**
     * 共有設定 -> 共有設定ダイアログ
     */
    @OnClick(R.id.btnShare)
    void clickBtnShare() {
        // Both callbacks are empty, so nothing on this screen changes after the share dialog
        // closes.
        DialogFragmentListener dialogFragmentListener = new DialogFragmentListener() {
            @Override
            public void onOk(Object response) {
            }

            @Override
            public void onCancel() {
            }
        };

        // ダイアログを生成
        ShareSettingDialogFragment shareSettingDialogFragment = new ShareSettingDialogFragment(dialogFragmentListener);
        shareSettingDialogFragment.show(getFragmentManager(), ShareSettingDialogFragment.TAG);
    }

    /**
     * Fetches the car for a share key and makes it the selected car. A response that is not an
     * error is treated as a JSON array of cars.
     */
    private void loadShareCar(String share_key) {
        Log.d(TAG, "loadShareCar");

        HttpAsyncClient client = CarsClientFactory.getInstance()
                .createCarsShareKey(share_key, new HttpAsyncClientListener() {
                    @Override
                    public void response(Object response) {
                        // エラーチェック
                        HttpUtil.IsErrorListener isErrorListener = new HttpUtil.IsErrorListener() {
                            @Override
                            public void onError(JsonElement response) {
                                String body;
                                if (response.getAsJsonObject().get("user") != null) {
                                    // エラーメッセージを取得
                                    body = response.getAsJsonObject().get("user").getAsString();
                                } else {
                                    body = response.toString();
                                }
                                Toast.makeText(getContext(), body, Toast.LENGTH_SHORT).show();
                            }
                        };
                        // A failed share-key lookup, or one that finds no car, drops the stored key
                        // and the selected car, then goes to sign-in. The next launch therefore
                        // won't retry the same key.
                        if (HttpUtil.isError(response, isErrorListener) || ((JsonArray) response).size() == 0) {
                            // ログイン画面に遷移
                            app.setShareKey(null);
                            app.setSelectCar(null);
                            DbUtil.getInstance().deleteShareKey(null);
                            mainActivity.setStatus(MainActivity.STATUS.SIGNIN);
                            return;
                        }

                        // JSONパース
                        for (JsonElement entry : ((JsonArray) response)) {
                            JsonObject car_e = entry.getAsJsonObject();

                            long id = CommonUtil.getAsLong(car_e, "id");
                            String maker = CommonUtil.getAsString(car_e, "maker");
                            String model = CommonUtil.getAsString(car_e, "model");
                            String format = CommonUtil.getAsString(car_e, "format");
                            int number_location_id = CommonUtil.getAsInt(car_e, "number_location_id");
                            int number_type = CommonUtil.getAsInt(car_e, "number_type");
                            String number_prefix = CommonUtil.getAsString(car_e, "number_prefix");
                            int number = CommonUtil.getAsInt(car_e, "number");
                            String ble_id = CommonUtil.getAsString(car_e, "ble_id");
                            String image_url = CommonUtil.getAsString(car_e, "image_url");

                            car = new Car(maker, model, format, number_location_id, number_type, number_prefix, number);
                            car.setId(id);
                            car.setBle_id(ble_id);
                            car.setImage_url(image_url);
                            // Setting the share key is what makes initDisplay treat this as a
                            // borrowed car.
                            car.setShare_key(share_key);
                            // sharekeys
                            try {
                                String valid_from = "";
                                String valid_to = "";

                                // Each sharekeys entry overwrites valid_from and valid_to, so the
                                // last entry's dates are kept. A missing or malformed sharekeys
                                // array throws, and the exception is caught, leaving the dates as
                                // Car had them.
                                JsonArray sharekey_a = car_e.get("sharekeys").getAsJsonArray();

                                for (JsonElement sharekey_e : sharekey_a) {
                                    JsonObject sharekey_o = sharekey_e.getAsJsonObject();
                                    valid_from = CommonUtil.getAsString(sharekey_o, "valid_from");
                                    valid_to = CommonUtil.getAsString(sharekey_o, "valid_to");
                                    car.setValid_from(valid_from);
                                    car.setValid_to(valid_to);
                                }
                            } catch (Exception e) {
                            }
                        }

                        // アプリに選択車をセット
                        app.setSelectCar(car);

                        // The share-key path first reaches the display and the Bluetooth start
                        // here, in the response callback, rather than in onStart.
                        initDisplay();
                    }
                });
        new HttpAsyncTask(client).execute();
    }

    /**
     * 返却 押下 -> 確認ダイアログ
     */
    @OnClick(R.id.btnShareKeyReturn)
    void clickBtnShareKeyReturn() {
        // Confirms first; only OK sends the return request, and Cancel does nothing.
        String title = "確認";
        String message = "返却すると、鍵操作ができなくなりますがよろしいですか？";
        CommonUtil.ConfirmationDialog dialogFragment = new CommonUtil.ConfirmationDialog(
                title, message, new CommonUtil.DialogListener() {
            @Override
            public void onOk(Object response) {
                HttpAsyncClient client = CarsClientFactory.getInstance()
                        .createCarsShareKeyReturn(car.getShare_key(), new HttpAsyncClientListener() {
                            @Override
                            public void response(Object response) {
                                // エラーチェック
                                HttpUtil.IsErrorListener isErrorListener = new HttpUtil.IsErrorListener() {
                                    @Override
                                    public void onError(JsonElement response) {
                                        String body;
                                        if (response.getAsJsonObject().get("user") != null) {
                                            // エラーメッセージを取得
                                            body = response.getAsJsonObject().get("user").getAsString();
                                        } else {
                                            body = response.toString();
                                        }
                                        Toast.makeText(getContext(), body, Toast.LENGTH_SHORT).show();
                                    }
                                };
                                // On an error only the toast appears; the share key and selected
                                // car are kept and the screen stays as it is.
                                if (HttpUtil.isError(response, isErrorListener)) {
                                    return;
                                }

                                // アプリデータ初期化
                                app.setShareKey(null);
                                app.setSelectCar(null);
                                DbUtil.getInstance().deleteShareKey(null);

                                // ログイン画面に遷移
                                mainActivity.setStatus(MainActivity.STATUS.SIGNIN);
                            }
                        });
                new HttpAsyncTask(client).execute();
            }

            @Override
            public void onCancel() {
            }
        });
        // ダイアログを表示
        dialogFragment.show(getFragmentManager(), TAG);
    }

    /**
     * Bluetooth接続 再試行押下
     */
    @OnClick(R.id.containerBleScanRetry)
    void clickContainerBleScanRetry() {
        // Only asks the service to scan; the display switches back to scanning when the service
        // sends BLE_SCAN_START.
        BleKeyService.scanStart();
    }

    /**
     * Bluetoothスキャンステータスの表示を切り替える
     */
    private void setBleScanStatus(BLE_STATUS status) {
        // SCAN disables both buttons and spins the scan icon, CONNECTED enables both and hides
        // both containers, and SCAN_TIMEOUT only swaps the containers and leaves the buttons as
        // they were. After a disconnect that follows a connection, the buttons therefore stay
        // enabled.
        if (status == BLE_STATUS.SCAN) {
            containerBleScan.setVisibility(View.VISIBLE);
            containerBleScanRetry.setVisibility(View.GONE);
            btnUnLock.setEnabled(false);
            btnLock.setEnabled(false);
            startRotation(imgBleScan);
        } else if (status == BLE_STATUS.CONNECTED) {
            btnUnLock.setEnabled(true);
            btnLock.setEnabled(true);
            containerBleScan.setVisibility(View.GONE);
            containerBleScanRetry.setVisibility(View.GONE);
        } else if (status == BLE_STATUS.SCAN_TIMEOUT) {
            containerBleScan.setVisibility(View.GONE);
            containerBleScanRetry.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 無限スピンに回す
     */
    private void startRotation(ImageView imgView) {
        // One full turn about the image centre (0.5 of its width and height) every 3000 ms,
        // repeated without end; fillAfter keeps the last frame.
        RotateAnimation anime = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        anime.setDuration(3000);
        anime.setRepeatCount(Animation.INFINITE);
        anime.setFillAfter(true);
        imgView.startAnimation(anime);
    }

    /**
     * Shared between the buttons, endLock and the progress runnable; clearing it is the only way
     * the runnable stops reposting itself.
     */
    boolean isProgressBarAnimation = false;
    /**
     * バーアニメーション開始
     */
    private void startProgressBarAnimation() {
        // The flag must be set before the first post, or the first tick would return at once and
        // the loop would never run.
        isProgressBarAnimation = true;
        barLock.setProgress(0);
        barUnLock.setProgress(0);

        // Each tick adds 1 to both bars and reposts itself after 10 ms, so roughly 100 steps a
        // second. A bar that reaches its max is reset to 0.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isProgressBarAnimation) {
                    return;
                }
                // The check comes before the increment, so if the max were 100 a bar would count 1
                // to 100 and then restart at 1, about one sweep a second at 10 ms per tick.
                if (barLock.getProgress() >= barLock.getMax()) {
                    barLock.setProgress(0);
                }
                barLock.setProgress(barLock.getProgress() + 1);

                if (barUnLock.getProgress() >= barUnLock.getMax()) {
                    barUnLock.setProgress(0);
                }
                barUnLock.setProgress(barUnLock.getProgress() + 1);

                // ハンドラーにタスクを登録。10msec後に実行。
                handler.postDelayed(this, 10);
            }
        });
    }

    /**
     * バーアニメーション停止
     */
    private void stopProgressBarAnimation() {
        // Stops nothing at once; the next tick sees the false flag and returns without reposting,
        // which ends the loop.
        isProgressBarAnimation = false;
    }

    /**
     * Ends a lock or unlock: both buttons are enabled again, the progress loop stops and both bars
     * are hidden, keeping their layout space. Posted through handler, so the views change on the
     * handler's thread.
     */
    private void endLock() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                btnLock.setEnabled(true);
                btnUnLock.setEnabled(true);
                stopProgressBarAnimation();
                barLock.setVisibility(View.INVISIBLE);
                barUnLock.setVisibility(View.INVISIBLE);
            }
        });
    }
}
