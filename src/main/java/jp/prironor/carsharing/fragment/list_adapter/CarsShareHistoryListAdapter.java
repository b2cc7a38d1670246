/*
 * Shows a car's share-key issue history as list rows, one ShareHistory per row, each with its
 * validity period, a status label and a share button. For a key that has not been returned, the
 * status label is clickable. A confirmation dialog then leads to an HTTP request that disables the
 * key, and on success the owning CarsShareHistoryDialogFragment reloads the list. An unreturned
 * key can also be sent to other apps as a text message containing its URL. The owning dialog comes
 * in through setCarsShareHistoryDialog and the rows through setList.
 */
package jp.prironor.carsharing.fragment.list_adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;

import de.cketti.shareintentbuilder.ShareIntentBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import jp.prironor.carsharing.App;
import jp.prironor.carsharing.MainActivity;
import jp.prironor.carsharing.R;
import jp.prironor.carsharing.fragment.CarsShareHistoryDialogFragment;
import jp.prironor.carsharing.util.CommonUtil;
import jp.prironor.carsharing.util.http.HttpAsyncClient;
import jp.prironor.carsharing.util.http.HttpAsyncClientListener;
import jp.prironor.carsharing.util.http.HttpAsyncTask;
import jp.prironor.carsharing.util.http.HttpUtil;
import jp.prironor.carsharing.util.http.api.CarsClientFactory;
import jp.prironor.carsharing.util.realm.object.ShareHistory;

/**
 * クラウド車シェア共有鍵発行履歴リストアダプタ
 */
public class CarsShareHistoryListAdapter extends BaseAdapter {
    public static final String TAG = CarsShareHistoryListAdapter.class.getSimpleName();

    private LayoutInflater layoutInflater = null;
    private MainActivity mainActivity;
    private App app;
    private Context context;
    private List<ShareHistory> list;
    CarsShareHistoryDialogFragment carsShareHistoryDialog;

    /** コンストラクタ */
    public CarsShareHistoryListAdapter(@NonNull MainActivity mainActivity) {
        // App comes from the activity's Application and the inflater from the application context,
        // so the activity is the constructor's only input.
        this.mainActivity = mainActivity;
        this.app = (App)this.mainActivity.getApplication();
        this.context = mainActivity.getApplicationContext();
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setCarsShareHistoryDialog(CarsShareHistoryDialogFragment carsShareHistoryDialog) {
        this.carsShareHistoryDialog = carsShareHistoryDialog;
    }

    public void setList(List<ShareHistory> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        // A list that has not been set counts as empty, so the adapter can be attached before the
        // history arrives.
        if (this.list == null) {
            return 0;
        }
        return this.list.size();
    }

    @Override
    public Object getItem(int i) {
        return this.list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return this.list.get(i).hashCode();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final View vi;
        vi = (view == null) ? this.layoutInflater.inflate(R.layout.list_car_share_history_row,
                viewGroup, false) : view;
        // シェアヒストリー取得
        final ShareHistory shareHistory = this.list.get(i);
        final TextView txtValidFrom = (TextView)vi.findViewById(R.id.txtValidFrom);
        // 'Z' is the zone of the server's UTC time, shown in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // A new formatter is created for each bind. Parsing in UTC and then formatting through
        // CommonUtil.dateFormatString, which uses the default zone, shifts the time: a value
        // ending T00:00:00.000Z shows as 09:00 on a UTC+9 device.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            txtValidFrom.setText(CommonUtil.dateFormatString(sdf.parse(shareHistory.getValid_from()), "yyyy/MM/dd HH:mm"));
        } catch (ParseException e) {
            // On a ParseException only the stack trace is printed, and the text view keeps
            // whatever text it already held.
            e.printStackTrace();
        }

        final TextView txtValidTo = (TextView)vi.findViewById(R.id.txtValidTo);
        try {
            // An empty valid_to means the key has no end time and shows "---". Any other value is
            // parsed with the same UTC formatter.
            if (!"".equals(shareHistory.getValid_to())) {
                txtValidTo.setText(CommonUtil.dateFormatString(sdf.parse(shareHistory.getValid_to()), "yyyy/MM/dd HH:mm"));
            }
            else {
                txtValidTo.setText("---");
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        final TextView txtIsReturned = (TextView)vi.findViewById(R.id.txtIsReturned);
        // A returned key is labelled 無効 and an unreturned key 有効. Only the unreturned case gets a
        // click handler.
        txtIsReturned.setText(shareHistory.is_returned() ? "無効" : "有効");
        if (!shareHistory.is_returned()) {
            txtIsReturned.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // 確認ダイアログ
                    String title = CarsShareHistoryListAdapter.this.mainActivity.getString(R.string.confirm_title_returned);
                    String message = CarsShareHistoryListAdapter.this.mainActivity.getString(R.string.confirm_message_returned);
                    // OK sends the disable request with the signed-in user's access token and this
                    // row's car id and share id, while cancel does nothing. The dialog is shown
                    // through the activity's fragment manager under this adapter's TAG.
                    CommonUtil.ConfirmationDialog confirmationDialog = new CommonUtil.ConfirmationDialog(title, message, new CommonUtil.DialogListener() {
                        @Override
                        public void onOk(Object obj) {
                            // 無効化
                            HttpAsyncClient client = CarsClientFactory.getInstance().createCarsShareKeyToDisable(
                                    CarsShareHistoryListAdapter.this.app.getSignedInUser().getAccessToken(),
                                    shareHistory.getCar_id(),
                                    shareHistory.getId(), new HttpAsyncClientListener() {
                                @Override
                                public void response(Object response) {
                                    // When HttpUtil.isError returns true the method stops without
                                    // reloading. Otherwise carsShareHistoryDialog reloads the
                                    // list, so setCarsShareHistoryDialog must have been called
                                    // before a successful response.
                                    if (HttpUtil.isError(response, new HttpUtil.IsErrorListener() {
                                        @Override
                                        public void onError(JsonElement error) {
                                            String errorMessage = error.toString();
                                            // Prefers the share_url member of the error object as
                                            // the toast text and otherwise shows the whole error
                                            // JSON. getAsJsonObject throws if the error is not a
                                            // JSON object.
                                            if (error.getAsJsonObject().get("share_url") != null) {
                                                errorMessage = error.getAsJsonObject().get("share_url").getAsString();
                                            }
                                            Toast.makeText(CarsShareHistoryListAdapter.this.app.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                                        }
                                    })) {
                                        return;
                                    }
                                    // 一覧取得
                                    CarsShareHistoryListAdapter.this.carsShareHistoryDialog.loadShareHistoryList();
                                }
                            });
                            // The client built above runs through HttpAsyncTask, and the listener
                            // passed to the factory handles its response.
                            HttpAsyncTask httpAsyncTask = new HttpAsyncTask(client);
                            httpAsyncTask.execute();
                        }
                        public void onCancel() {
                        }
                    });
                    confirmationDialog.show(CarsShareHistoryListAdapter.this.mainActivity.getSupportFragmentManager(), TAG);
                }
            });
        } else {
            // a recycled row drops the listener of the share that it showed before
            txtIsReturned.setOnClickListener(null);
        }

        // The share text is the message resource with every ":url:" replaced by this key's URL.
        // replaceAll treats the pattern as a regex, and this one matches literally.
        final String msg = this.context.getString(R.string.txt_share_dialog_message)
                .replaceAll(":url:", shareHistory.getUrl());
        ImageButton btnURL = (ImageButton)vi.findViewById(R.id.btnURL);
        // A returned key makes the share button INVISIBLE, so it keeps its space in the layout. An
        // unreturned key sets it back to VISIBLE, which a recycled row needs.
        if (shareHistory.is_returned())
        {
            btnURL.setVisibility(View.INVISIBLE);
        }
        else {
            btnURL.setVisibility(View.VISIBLE);
            btnURL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the system share chooser titled with txt_share_dialog_title, carrying
                    // msg as plain text.
                    ShareIntentBuilder.from(CarsShareHistoryListAdapter.this.mainActivity)
                            .text(msg)
                            .share(CarsShareHistoryListAdapter.this.context.getString(R.string.txt_share_dialog_title));

                }
            });
        }
        return vi;
    }

}
