/*
 * Shows a dialog where the user sets a validity window for sharing the currently selected car,
 * asks the server for a share URL, and passes that URL to the system share sheet. onCreateDialog
 * inflates and binds the layout and reads the selected car from the application object. onResume
 * fills in the car details and resets the start to now. The chained date-then-time pickers fill
 * the four pick-data fields. clickBtnShareSend formats them as "yyyy-MM-dd HH:mm" strings, checks
 * that the start is before the end, writes them onto the car and sends the request. The caller's
 * listener hears about cancels and about an end time being chosen.
 */
package jp.prironor.carsharing.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import de.cketti.shareintentbuilder.ShareIntentBuilder;

import jp.prironor.carsharing.App;
import jp.prironor.carsharing.MainActivity;
import jp.prironor.carsharing.R;
import jp.prironor.carsharing.util.CommonUtil;
import jp.prironor.carsharing.util.http.HttpAsyncClient;
import jp.prironor.carsharing.util.http.HttpAsyncClientListener;
import jp.prironor.carsharing.util.http.HttpAsyncTask;
import jp.prironor.carsharing.util.http.HttpUtil;
import jp.prironor.carsharing.util.http.api.CarsClientFactory;
import jp.prironor.carsharing.util.realm.object.Car;
import jp.prironor.carsharing.util.realm.object.NumberLocation;

/**
 * The lint check is silenced because the listener is passed only through this constructor. The
 * system restores the dialog with the no-argument constructor, without it, and that copy closes.
 */
@SuppressLint("ValidFragment")
public class ShareSettingDialogFragment extends DialogFragment {

    public final static String TAG = "ShareSettingDialogFragment";

    @BindView(R.id.btnShareSend)
    Button btnShareSend;

    @BindView(R.id.imgIcon)
    ImageView imgIcon;

    @BindView(R.id.lblValidFromDay)
    TextView lblValidFromDay;

    @BindView(R.id.lblValidFromTime)
    TextView lblValidFromTime;

    @BindView(R.id.lblValidToDay)
    TextView lblValidToDay;

    @BindView(R.id.lblValidToTime)
    TextView lblValidToTime;

    @BindView(R.id.txtMaker)
    TextView txtMaker;

    @BindView(R.id.txtNumberLocation)
    TextView txtNumberLocation;

    @BindView(R.id.txtNumberType)
    TextView txtNumberType;

    @BindView(R.id.txtNumberPrefix)
    TextView txtNumberPrefix;

    @BindView(R.id.txtNumber)
    TextView txtNumber;

    /**
     * Kept from onCreateDialog so the HTTP callback can still reach a context for toasts, strings
     * and the share intent.
     */
    MainActivity mainActivity;

    App app;

    Car car;

    /**
     * Only the one-argument constructor sets this, and every cancel and confirm path calls it
     * without a null check.
     */
    DialogFragmentListener listener;

    /**
     * Both start fields are reset to the current moment on each resume, and sending requires both
     * to be non-null.
     */
    DatePickDialogFragment.DatePickData validFromDatePickData;
    TimePickDialogFragment.TimePickData validFromTimePickData;

    /**
     * These stay null until the user picks an end. A date picked with its time cancelled leaves
     * the time null, which sending treats as 00:00.
     */
    DatePickDialogFragment.DatePickData validToDatePickData;
    TimePickDialogFragment.TimePickData validToTimePickData;

    /**
     * Created when the fragment is constructed; the HTTP callback uses it to touch views from the
     * handler's thread, and onResume uses it to defer setup.
     */
    Handler handler = new Handler();

    /**
     * コンストラクタ
     */
    public ShareSettingDialogFragment(DialogFragmentListener listener) {
        this.listener = listener;
    }

    public ShareSettingDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the fragment is attached before the helper may close a copy
        // that has no listener.
        CommonUtil.closeWhenRestoredWithout(this, listener);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The view is inflated without a parent because the AlertDialog takes ownership of it
        // through setView.
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.fragment_car_share_setting_dialog, null);
        // Binding must come before onResume's posted setup, which reads every bound view.
        ButterKnife.bind(this, v);

        mainActivity = (MainActivity)getActivity();
        app = (App)mainActivity.getApplication();

        // This is the application's selected car object, and clickBtnShareSend writes valid_from
        // and valid_to straight onto it.
        car = app.getSelectCar();

        return new AlertDialog.Builder(getActivity())
                .setView(v)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The setup is posted, so it runs after onResume returns. Because it runs on every resume,
        // an earlier start pick is replaced by the current time.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // デフォルト情報を設定
                txtMaker.setText(String.format("%s %s", car.getMaker(), car.getModel()));
                // Resolves the location id to a display name against the application's list of
                // locations.
                txtNumberLocation.setText(NumberLocation.getNumberLocationName(app.getNumberLocations(), car.getNumber_location_id()));
                txtNumberType.setText(String.format("%d", car.getNumber_type()));
                txtNumberPrefix.setText(String.format("%s", car.getNumber_prefix()));
                // Zero-pads to four digits, so 12 is shown as "0012".
                txtNumber.setText(String.format("%04d", car.getNumber()));

                // 画像設定
                Picasso.with(getContext())
                        .load(car.getImage_url())
                        .into(imgIcon);

                // 開始日時をセット
                validFromDatePickData = DatePickDialogFragment.nowDatePickData();
                validFromTimePickData = TimePickDialogFragment.nowTimePickData();
                showValidFrom(validFromDatePickData, validFromTimePickData);
            }
        });
    }

    @OnClick(R.id.btnClose)
    void clickbtnClose() {
        // The caller is told about the cancel before the dialog closes.
        listener.onCancel();
        getDialog().dismiss();
    }

    /**
     * 有効期限を比較する
     *
     * @param dateFrom
     * @param dateTo
     * @return
     */
    int compValidDate(String dateFrom, String dateTo) {
        // Both strings must match this pattern, which is the one the callers format with.
        Date dateFromValid = CommonUtil.stringToFormatDate(dateFrom, "yyyy-MM-dd HH:mm");
        Date dateToValid = CommonUtil.stringToFormatDate(dateTo, "yyyy-MM-dd HH:mm");
        // The result is negative when the start is earlier. Callers reject any result of 0 or
        // more, so a start equal to the end is refused.
        return dateFromValid.compareTo(dateToValid);
    }

    /**
     * 有効期限開始を表示
     *
     * @param validFromDatePickData
     * @param validFromTimePickData
     */
    void showValidFrom(DatePickDialogFragment.DatePickData validFromDatePickData, TimePickDialogFragment.TimePickData validFromTimePickData) {

        // Month and day are zero-padded to two digits and the year is not, so a month of 3 and a
        // day of 7 become "03" and "07".
        String validFromDay = String.format("%d-%02d-%02d", validFromDatePickData.getYear(), validFromDatePickData.getMonth(), validFromDatePickData.getDayOfMonth());
        String validFromTime = String.format("%02d:%02d", validFromTimePickData.getHourOfDay(), validFromTimePickData.getMinute());

        // 有効期限開始を表示
        lblValidFromDay.setText(validFromDay);
        lblValidFromTime.setText(validFromTime);
    }

    @OnClick(R.id.btnShareSend)
    void clickBtnShareSend() {

        // Both fields are set by the posted onResume setup, so a tap before that runs would find
        // them null.
        if (validFromDatePickData == null || validFromTimePickData == null) {
            Toast.makeText(getContext(), R.string.share_send_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // The hour and minute are padded as well, so 9 and 5 give "09:05".
        String valid_from = String.format("%d-%02d-%02d %02d:%02d", validFromDatePickData.getYear(), validFromDatePickData.getMonth(), validFromDatePickData.getDayOfMonth(),
                validFromTimePickData.getHourOfDay(), validFromTimePickData.getMinute());

        car.setValid_from(valid_from);

        // The end is optional. Without one, the car keeps whatever valid_to it already had.
        if (validToDatePickData != null) {
            // A missing end time counts as midnight, so an end date with no time becomes "...
            // 00:00".
            String valid_to = String.format("%d-%02d-%02d %02d:%02d", validToDatePickData.getYear(), validToDatePickData.getMonth(), validToDatePickData.getDayOfMonth(),
                    validToTimePickData != null ? validToTimePickData.getHourOfDay() : 0, validToTimePickData != null ? validToTimePickData.getMinute() : 0);
            // The end must be strictly later than the start. A rejected end leaves the car's
            // valid_from already overwritten.
            if (compValidDate(valid_from, valid_to) >= 0) {
                Toast.makeText(getContext(), R.string.share_setting_error, Toast.LENGTH_SHORT).show();
                return;
            }
            car.setValid_to(valid_to);
        }

        // Disabled for the duration of the request so repeated taps don't send duplicates. It is
        // re-enabled on every response, errors included.
        btnShareSend.setEnabled(false);
        // The request carries the signed-in user's access token and the car with its validity
        // fields just set.
        HttpAsyncClient client = CarsClientFactory.getInstance().createCarsShareUrl(app.getSignedInUser().getAccessToken(), car, new HttpAsyncClientListener() {
            @Override
            public void response(Object object) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted through the handler so the button is touched on the handler's
                        // thread rather than the callback's thread.
                        btnShareSend.setEnabled(true);
                    }
                });

                // On an error, the error JSON is shown as a toast and the caller is told the share
                // was cancelled. The answer may come after the dialog has closed, so the
                // activity is the context.
                if(HttpUtil.isError(object, new HttpUtil.IsErrorListener() {
                    @Override
                    public void onError(JsonElement jsonElement) {
                        Toast.makeText(mainActivity, jsonElement.toString(), Toast.LENGTH_SHORT).show();
                    }
                })) {
                    listener.onCancel();
                    return;
                }

                // A non-error response is expected to be a JSON object with a string "url" member.
                JsonObject response = (JsonObject)object;
                String apiURL = response.get("url").getAsString();

                // 固定文言取得
                String baseMessage = mainActivity.getString(R.string.txt_share_dialog_message);

                // 固定文言の埋め込み用文字を置換し、共有画面を開く
                String message = baseMessage.replaceAll(":url:", apiURL);

                // The share chooser is started from the activity with the filled-in message as
                // text and a fixed title.
                ShareIntentBuilder.from(mainActivity)
                        .text(message)
                        .share(mainActivity.getString(R.string.txt_share_dialog_title));

            }
        });

        // Nothing is sent until here; the listener above runs once the task gets an answer.
        HttpAsyncTask task = new HttpAsyncTask(client);
        task.execute();
    }

    /**
     * 有効期限開始を選択
     */
    @OnClick({R.id.lblValidFromDay, R.id.lblValidFromTime})
    void clickLblValidFromTime() {

        // 日付選択
        DatePickDialogFragment datePickDialogFragment = new DatePickDialogFragment();
        datePickDialogFragment.setListener(new DialogFragmentListener() {
            @Override
            public void onOk(Object object) {
                // The date is stored before the time is chosen, so cancelling the time keeps the
                // new date while the labels still show the old values.
                validFromDatePickData = (DatePickDialogFragment.DatePickData)object;

                // 時間選択
                TimePickDialogFragment timePickDialogFragment = new TimePickDialogFragment();
                timePickDialogFragment.setListener(new DialogFragmentListener() {
                    @Override
                    public void onOk(Object object) {
                        validFromTimePickData = (TimePickDialogFragment.TimePickData)object;
                        // The labels change only after both the date and the time have been
                        // confirmed.
                        String validFromDay = String.format("%d-%02d-%02d", validFromDatePickData.getYear(), validFromDatePickData.getMonth(), validFromDatePickData.getDayOfMonth());
                        String validFromTime = String.format("%02d:%02d", validFromTimePickData.getHourOfDay(), validFromTimePickData.getMinute());
                        lblValidFromDay.setText(validFromDay);
                        lblValidFromTime.setText(validFromTime);
                    }
                    @Override
                    public void onCancel() {
                        // Cancelling the time notifies the caller, while cancelling the date
                        // (below) does nothing.
                        listener.onCancel();
                    }
                });
                timePickDialogFragment.show(getFragmentManager(), TimePickDialogFragment.TAG);
            }
            @Override
            public void onCancel() { }
        });
        datePickDialogFragment.show(getFragmentManager(), DatePickDialogFragment.TAG);
    }

    /**
     * 有効期限終了を選択
     */
    @OnClick({R.id.lblValidToDay, R.id.lblValidToTime})
    void clickLblValidToTime() {

        // 日付選択
        DatePickDialogFragment datePickDialogFragment = new DatePickDialogFragment();
        datePickDialogFragment.setListener(new DialogFragmentListener() {
            @Override
            public void onOk(Object object) {
                // Stored immediately, so even a later rejection or a cancelled time leaves this
                // new date in place for clickBtnShareSend to recheck.
                validToDatePickData = (DatePickDialogFragment.DatePickData)object;

                // 時間選択
                TimePickDialogFragment timePickDialogFragment = new TimePickDialogFragment();
                timePickDialogFragment.setListener(new DialogFragmentListener() {
                    @Override
                    public void onOk(Object object) {
                        validToTimePickData = (TimePickDialogFragment.TimePickData)object;

                        // The order can only be checked once a start exists. Without one, any end
                        // is accepted here and checked again when sending.
                        if (validFromDatePickData != null && validFromTimePickData != null && validToDatePickData != null && validToTimePickData != null) {
                            String valid_from = String.format("%d-%02d-%02d %02d:%02d", validFromDatePickData.getYear(), validFromDatePickData.getMonth(), validFromDatePickData.getDayOfMonth(), validFromTimePickData.getHourOfDay(), validFromTimePickData.getMinute());
                            String valid_to = String.format("%d-%02d-%02d %02d:%02d", validToDatePickData.getYear(), validToDatePickData.getMonth(), validToDatePickData.getDayOfMonth(), validToTimePickData != null ? validToTimePickData.getHourOfDay() : 0, validToTimePickData != null ? validToTimePickData.getMinute() : 0);
                            if (compValidDate(valid_from, valid_to) >= 0) {
                                Toast.makeText(getContext(), R.string.share_setting_error, Toast.LENGTH_SHORT).show();
                                // On rejection the pick-data fields keep the refused values, the
                                // labels keep their old text and the caller is not notified.
                                return;
                            }
                        }

                        String validToDay = String.format("%d-%02d-%02d", validToDatePickData.getYear(), validToDatePickData.getMonth(), validToDatePickData.getDayOfMonth());
                        String validToTime = String.format("%02d:%02d", validToTimePickData.getHourOfDay(), validToTimePickData.getMinute());
                        lblValidToDay.setText(validToDay);
                        lblValidToTime.setText(validToTime);
                        // The caller gets onOk with no payload once a valid end has been shown.
                        listener.onOk(null);
                    }
                    @Override
                    public void onCancel() {
                        listener.onCancel();
                    }
                });
                timePickDialogFragment.show(getFragmentManager(), TimePickDialogFragment.TAG);
            }

            @Override
            public void onCancel() {
                // Unlike the start picker, cancelling the end date notifies the caller.
                listener.onCancel();
            }
        });
        datePickDialogFragment.show(getFragmentManager(), DatePickDialogFragment.TAG);
    }
}
