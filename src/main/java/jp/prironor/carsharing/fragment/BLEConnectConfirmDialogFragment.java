/*
 * Runs the screen that connects to a car's BLE key and tests it. When the dialog starts, it starts
 * BleKeyService for the car's BLE id and passes a Messenger whose ClientHandler gets the service's
 * events. These events switch the panels between scanning, scan failure and unlock. Each lock or
 * unlock button asks the server for a one-time pass and hands it to BleKeyService. The service's
 * write success or failure message ends that test. Done sends a confirm request, reloads the car
 * list and dismisses, while Skip stops the service and returns the car through the listener.
 * setApp, setCar and setCarListFragment must be called before the dialog starts, because onStart
 * reads car, the requests read app and the confirm step reads carListFragment.
 */
package jp.prironor.carsharing.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jp.prironor.carsharing.App;
import jp.prironor.carsharing.BleKeyService;
import jp.prironor.carsharing.R;
import jp.prironor.carsharing.util.CommonUtil;
import jp.prironor.carsharing.util.http.HttpAsyncClient;
import jp.prironor.carsharing.util.http.HttpAsyncClientListener;
import jp.prironor.carsharing.util.http.HttpAsyncTask;
import jp.prironor.carsharing.util.http.HttpUtil;
import jp.prironor.carsharing.util.http.api.CarsClientFactory;
import jp.prironor.carsharing.util.realm.object.Car;

/**
 * The lint check is suppressed because the listener is passed through a constructor instead of
 * through fragment arguments. The system restores the dialog with the no-argument constructor,
 * without its listener and car, and that copy closes.
 */
@SuppressLint("ValidFragment")
public class BLEConnectConfirmDialogFragment extends DialogFragment {

    public final static String TAG = "BLEConnectConfirmDialogFragment";

    /**
     * The states that setBleScanStatus turns into panel changes. SCAN also starts the BLE service,
     * and DONE stops it and dismisses instead of changing panels.
     */
    public static enum BLE_STATUS {
        SCAN,
        CONNECTED,
        SCAN_TIMEOUT,
        NEXT,
        DONE,
    }

    /**
     * These are filled by ButterKnife.bind in onCreateDialog. In every state except DONE, exactly
     * one of the four containers is left visible.
     */
    @BindView(R.id.imgBleScan) ImageView imgBleScan;
    @BindView(R.id.containerBleScan) LinearLayout containerBleScan;
    @BindView(R.id.containerBleScanFailure) LinearLayout containerBleScanFailure;
    @BindView(R.id.containerBleUnLock) LinearLayout containerBleUnLock;
    @BindView(R.id.containerBleLock) LinearLayout containerBleLock;

    @BindView(R.id.btnUnLock) Button btnUnLock;
    @BindView(R.id.btnLock) Button btnLock;

    @BindView(R.id.barUnLock) RoundCornerProgressBar barUnLock;
    @BindView(R.id.barLock) RoundCornerProgressBar barLock;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment. Both the
     * progress loop and endLock post onto it.
     */
    Handler handler = new Handler();
    /**
     * The progress loop reads this flag on each tick. Once it is false, the next tick returns
     * without posting again.
     */
    boolean isProgressBarAnimation = false;

    // bluetooth
    App app;
    /**
     * Messages sent through this Messenger are delivered to ClientHandler.handleMessage on the
     * thread that built the fragment.
     */
    final Messenger fragmentMessenger = new Messenger(new ClientHandler());

    // car
    Car car;
    /**
     * Only the Done flow uses this, to reload the list after the server accepts the confirm
     * request.
     */
    CarListFragment carListFragment;

    // listner
    DialogFragmentListener listener;

    /**
     * ===========================================
     * Constractor
     * ===========================================
     **/
    public BLEConnectConfirmDialogFragment(
            DialogFragmentListener listener
    ) {
        super();
        // The listener gets the car through onOk when the user presses the skip button.
        this.listener = listener;
    }

    /**
     * Only system restore uses this constructor. listener and car stay null here, which is what
     * the check in onCreate detects.
     */
    public BLEConnectConfirmDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtil.closeWhenRestoredWithout(this, car);
    }

    /**
     * ===========================================
     * setter getter
     * ===========================================
     */
    public void setApp(App app) {
        this.app = app;
    }
    public void setCar(Car car) {
        this.car = car;
    }
    public void setCarListFragment(CarListFragment carListFragment) {
        this.carListFragment = carListFragment;
    }

    /**
     * ===========================================
     * Listener
     * ===========================================
     */
    /**
     * BLE接続確認ダイアログ
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The parent is null because AlertDialog.setView supplies the container for the view.
        final LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = layoutInflater.inflate(R.layout.fragment_ble_connect_confirm_dialog, null);
		// Binding here, before onStart, lets setBleScanStatus(SCAN) find its views when the dialog
		// first shows.
		ButterKnife.bind(this, view);

        AlertDialog dialog =
                new AlertDialog.Builder(getActivity())
                        .setView(view)
                        .setTitle(getString(R.string.ble_connect_confirm_title))
                        .setPositiveButton(R.string.btn_ble_connect_skip,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // This ends the BLE session before the car goes back to
                                        // the listener. AlertDialog then dismisses the dialog
                                        // itself after this click.
                                        BleKeyService.stopService();
                                        listener.onOk(car);
                                    }
                                }
                        )
                        .create();

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs each time the dialog becomes visible again, so every return restarts the
        // scan and resets the panels to the scanning one.
        setBleScanStatus(BLE_STATUS.SCAN);
    }

    @Override
    public void onStop() {
        super.onStop();
        // This pairs with onStart, so leaving the screen drops the BLE session and coming back
        // starts a fresh scan.
        BleKeyService.stopService();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A lock test still in progress stops its progress loop with the dialog.
        stopProgressBarAnimation();
    }

    /**
     * BLE次へボタンの実装
     */
    @OnClick(R.id.btnBleConnectNext)
    void clickBtnBleConnectNext() {
        // Only the panels change here. The rotation was already stopped when the CONNECTED state
        // was entered.
        setBleScanStatus(BLE_STATUS.NEXT);
    }

    /**
     * BLE登録完了ボタンの実装
     */
    @OnClick(R.id.btnBleConnectDone)
    void clickBtnBleConnectDone() {
        // The request uses the signed-in user's access token. On an error the raw message JSON is
        // shown as a toast and the dialog stays on the lock panel, so Done can be pressed again.
        HttpAsyncClient httpAsyncClient = CarsClientFactory.getInstance()
                .createCarsSetConfirm(app.getSignedInUser().getAccessToken(), car,
                        new HttpAsyncClientListener() {
                            @Override
                            public void response(Object result) {
                                if(HttpUtil.isError(result, new HttpUtil.IsErrorListener() {
                                    @Override
                                    public void onError(JsonElement messageJson) {
                                        Toast.makeText(getContext(), messageJson.toString(), Toast.LENGTH_SHORT).show();
                                    }
                                })) {
                                    return;
                                }
                                // The list is reloaded before the service stops and the dialog
                                // dismisses.
                                carListFragment.loadCarList();
                                setBleScanStatus(BLE_STATUS.DONE);
                            }
                        }
                );
        new HttpAsyncTask(httpAsyncClient).execute();
    }

    /**
     * 解除ボタンのイベントリスナ
     */
    @OnClick(R.id.btnUnLock)
    void clickBtnUnLock() {
        clickLock(false);
    }

    /**
     * 施錠ボタンのイベントリスナ
     */
    @OnClick(R.id.btnLock)
    void clickBtnLock() {
        clickLock(true);
    }

    /**
     * ボタンのイベントリスナ
     */
    void clickLock(boolean isLock) {
        // Both buttons stay disabled until endLock runs, either from an HTTP error below or from
        // the BLE write result in ClientHandler. This allows only one test at a time.
        btnLock.setEnabled(false);
        btnUnLock.setEnabled(false);

        // Both bars animate, but only the one for the pressed button is made visible.
        startProgressBarAnimation();
        if(isLock) {
            barLock.setVisibility(View.VISIBLE);
        } else {
            barUnLock.setVisibility(View.VISIBLE);
        }

        HttpAsyncClient httpAsyncClient = CarsClientFactory.getInstance()
                .createCarsOnetimepassLockTest(app.getSignedInUser().getAccessToken(), car, isLock,
                        new HttpAsyncClientListener() {
                            @Override
                            public void response(Object result) {
                                if (HttpUtil.isError(result, new HttpUtil.IsErrorListener() {
                                    @Override
                                    public void onError(JsonElement messageJson) {
                                        Toast.makeText(getContext(), messageJson.toString(), Toast.LENGTH_SHORT).show();
                                    }
                                })) {
                                    // The error path ends the test here. The success path ends
                                    // only when ClientHandler gets the result of the BLE write.
                                    endLock();
                                    return;
                                }

                                // A result that passes the error check is read as a JsonObject
                                // whose onetimepass field is a string.
                                JsonObject resultJson = (JsonObject) result;
                                String onetimepass = resultJson.get("onetimepass").getAsString();
                                // The pass goes to the BLE service, and its result comes back as a
                                // BLE_WRITE_ONETIMEPASS message to ClientHandler.
                                BleKeyService.writeOnetimepass(onetimepass);
                            }
                        }
                );
        new HttpAsyncTask(httpAsyncClient).execute();
    }

    /**
     * ===========================================
     * function - ble
     * ===========================================
     */
    private void setBleScanStatus(BLE_STATUS status){
        if (status == BLE_STATUS.SCAN) {
            // This uses car without a null check, so setCar must have been called before the
            // dialog starts.
            BleKeyService.startService(getActivity(), car.getBle_id(), fragmentMessenger);

            startRotation(imgBleScan);
            containerBleScan.setVisibility(View.VISIBLE);
            containerBleScanFailure.setVisibility(View.GONE);
            containerBleUnLock.setVisibility(View.GONE);
            containerBleLock.setVisibility(View.GONE);
        } else if (status == BLE_STATUS.CONNECTED) {
            stopRotation(imgBleScan);
            containerBleScan.setVisibility(View.GONE);
            containerBleScanFailure.setVisibility(View.GONE);
            containerBleUnLock.setVisibility(View.VISIBLE);
            containerBleLock.setVisibility(View.GONE);
        } else if (status == BLE_STATUS.SCAN_TIMEOUT) {
            stopRotation(imgBleScan);
            containerBleScan.setVisibility(View.GONE);
            containerBleScanFailure.setVisibility(View.VISIBLE);
            containerBleUnLock.setVisibility(View.GONE);
            containerBleLock.setVisibility(View.GONE);
        } else if (status == BLE_STATUS.NEXT) {
            containerBleScan.setVisibility(View.GONE);
            containerBleScanFailure.setVisibility(View.GONE);
            containerBleUnLock.setVisibility(View.GONE);
            containerBleLock.setVisibility(View.VISIBLE);
        } else if (status == BLE_STATUS.DONE) {
            // DONE changes no views, because the dialog is dismissed right after the service
            // stops.
            BleKeyService.stopService();
            dismiss();
        }
    }

    /**
     * function - ble - animation
     */
    private void startRotation(ImageView imageView) {
        // Spins around the image centre at 3000 ms per turn, repeating without end. fillAfter keeps
        // the last frame applied after clearAnimation is called.
        RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(3000);
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setFillAfter(true);
        imageView.startAnimation(rotation);
    }

    private void stopRotation(ImageView imageView){
        // After clearAnimation the image keeps its current appearance.
        imageView.clearAnimation();
    }

    /**
     * Every 10 ms both bars advance by 1. A bar is reset to 0 once its progress reaches its max.
     * With a max of 100, one sweep takes roughly 100 × 10 ms = 1 s.
     */
    private void startProgressBarAnimation() {
        // Both bars start again from 0 on every call, so each test begins with an empty sweep.
        isProgressBarAnimation = true;
        barLock.setProgress(0);
        barUnLock.setProgress(0);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Returning without posting again is what ends the loop. A tick already queued
                // when the flag drops runs once more and then stops.
                if(!isProgressBarAnimation) return;

                // The check comes before the increment. With a max of 100, a bar at 100 is reset
                // to 0 and then set to 1 in the same tick.
                if(barLock.getProgress() >= barLock.getMax()) {
                    barLock.setProgress(0);
                }
                barLock.setProgress(barLock.getProgress() + 1);
                if(barUnLock.getProgress() >= barUnLock.getMax()) {
                    barUnLock.setProgress(0);
                }
                barUnLock.setProgress(barUnLock.getProgress() + 1);

                // Posting again with a 10 ms delay keeps the loop running on the handler's thread.
                handler.postDelayed(this, 10);
            }
        });
    }

    private void stopProgressBarAnimation() {
        // Only the flag is cleared here. Visibility and progress are left for the caller to
        // change, as endLock does.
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

    /**
     * ===========================================
     * class
     * ===========================================
     **/

    /**
     * fragment用外部からデータを受け取るクラス
     * */
    class ClientHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Each message code is compared with a BleKeyService.WHAT value. Only a connection, a
            // scan timeout and the two write results change state, and any unmatched code goes to
            // the superclass.
            if(msg.what == BleKeyService.WHAT.SERVICE_CONNECTED.getInt()){
                // 必要なし
            } else if(msg.what == BleKeyService.WHAT.BLE_SCAN_START.getInt()){
                // 必要なし
            } else if(msg.what == BleKeyService.WHAT.BLE_DEVICE_SERVICE_CONNECTED.getInt()){
                // connect時
                setBleScanStatus(BLE_STATUS.CONNECTED);
            } else if(msg.what == BleKeyService.WHAT.BLE_SCAN_STOP.getInt()) {
                // 必要なし
            } else if(msg.what == BleKeyService.WHAT.BLE_SCAN_TIMEOUT.getInt()) {
                // A timeout stops the spinner and shows the failure panel. The service is left
                // running until onStop or DONE.
                setBleScanStatus(BLE_STATUS.SCAN_TIMEOUT);
            }  else if(msg.what == BleKeyService.WHAT.BLE_WRITE_ONETIMEPASS_SUCCESS.getInt()
                    || msg.what == BleKeyService.WHAT.BLE_WRITE_ONETIMEPASS_FAILURE.getInt()) {
                // Ends the lock test: the buttons are re-enabled, the loop flag is cleared and
                // both bars are hidden, while still keeping their layout space. A failed write
                // is told by a toast.
                if (msg.what == BleKeyService.WHAT.BLE_WRITE_ONETIMEPASS_FAILURE.getInt()) {
                    // The toast uses the App instance set through setApp as its context.
                    Toast.makeText(app, R.string.ble_write_onetimepass_failure, Toast.LENGTH_SHORT).show();
                }
                endLock();
            } else {
                super.handleMessage(msg);
            }
        }
    }
}
