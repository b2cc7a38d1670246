/*
 * Shows, in a dialog, the share history of one car, loaded from the server into a list. The caller
 * must call setCar() before the dialog is created, because the history request is built from that
 * car. onCreateDialog() inflates the layout, binds it, sets up the list and adapter, and starts
 * the load. The response then rebuilds the list and refreshes the adapter.
 */
package jp.prironor.carsharing.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import jp.prironor.carsharing.App;
import jp.prironor.carsharing.MainActivity;
import jp.prironor.carsharing.R;
import jp.prironor.carsharing.fragment.list_adapter.CarsShareHistoryListAdapter;
import jp.prironor.carsharing.util.CommonUtil;
import jp.prironor.carsharing.util.LogUtil;
import jp.prironor.carsharing.util.http.HttpAsyncClient;
import jp.prironor.carsharing.util.http.HttpAsyncClientListener;
import jp.prironor.carsharing.util.http.HttpAsyncTask;
import jp.prironor.carsharing.util.http.HttpUtil;
import jp.prironor.carsharing.util.http.api.CarsClientFactory;
import jp.prironor.carsharing.util.realm.object.Car;
import jp.prironor.carsharing.util.realm.object.ShareHistory;

public class CarsShareHistoryDialogFragment extends DialogFragment{
    public static final String TAG = "CarsShareHistoryDialogFragment";
    @BindView(R.id.listHistory) ListView listHistory;
    App app;
    MainActivity mainActivity;
    List<ShareHistory> list;
    CarsShareHistoryListAdapter carsShareHistoryListAdapter;
    /**
     * This is a plain field and is not saved in instance state, so a recreated dialog starts with
     * it null.
     */
    Car car;

    public void setCar(Car car) {
        this.car = car;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The car field is checked here, before onCreateDialog builds a request from it.
        CommonUtil.closeWhenRestoredWithout(this, car);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated with no parent because the AlertDialog supplies its own container;
        // the lint annotation silences the warning about that.
        @SuppressLint("InflateParams")
        View v = inflater.inflate(R.layout.fragment_cars_share_history_dialog, null);
        ButterKnife.bind(this, v);
        mainActivity = (MainActivity)getActivity();
        app = (App)mainActivity.getApplication();


        list = new ArrayList<>();
        // The adapter gets its list only after a response arrives, through setList() in
        // loadShareHistoryList().
        carsShareHistoryListAdapter = new CarsShareHistoryListAdapter(mainActivity);
        carsShareHistoryListAdapter.setCarsShareHistoryDialog(this);
        listHistory.setAdapter(carsShareHistoryListAdapter);

        // Loading is asynchronous, so the dialog first appears with an empty list.
        loadShareHistoryList();


        return new AlertDialog.Builder(getActivity())
                .setView(v)
                .create();
    }

    @Override
    public void onResume(){
        super.onResume();
    }


    /**
     * Fetches the car's share URLs and rebuilds the list from the returned array. On an error, the
     * raw error JSON is toasted and the list is left unchanged.
     */
    public void loadShareHistoryList(){
        LogUtil.d(TAG, "loadShareHistoryList");
        HttpAsyncClient http = CarsClientFactory.getInstance().createCarsShareUrlHistory(app.getSignedInUser().getAccessToken(), car, new HttpAsyncClientListener() {
            @Override
            public void response(Object obj) {
                if (HttpUtil.isError(obj, new HttpUtil.IsErrorListener() {
                    @Override
                    public void onError(JsonElement errorJson) {
                        Toast.makeText(getContext(), errorJson.toString(), Toast.LENGTH_SHORT).show();
                    }
                })) {
                    return;
                }

                // Clearing before the loop makes each load a full replacement, so repeated loads
                // never duplicate entries.
                list.clear();
                JsonArray json = (JsonArray) obj;
                for(JsonElement element : json){
                    JsonObject childObject = element.getAsJsonObject();
                    try {
                        String url = CommonUtil.getAsString(childObject, "url");
                        long car_id = CommonUtil.getAsLong(childObject, "car_id");
                        String valid_from = CommonUtil.getAsString(childObject, "valid_from");
                        String valid_to = CommonUtil.getAsString(childObject, "valid_to");
                        boolean is_returned = CommonUtil.getAsBoolean(childObject, "is_returned");
                        ShareHistory shareHistory = new ShareHistory(url, car_id, valid_from, valid_to, is_returned);
                        // The id is set only after the other fields are read, so an entry that
                        // fails on any field never reaches the list.
                        shareHistory.setId(CommonUtil.getAsLong(childObject, "id"));
                        list.add(shareHistory);
                    }catch (Exception e){
                        // entries that cannot be read are skipped
                    }
                }
                // The same list instance is passed on every load, followed by a refresh of the
                // adapter.
                carsShareHistoryListAdapter.setList(list);

                carsShareHistoryListAdapter.notifyDataSetChanged();
            }
        });
        new HttpAsyncTask(http).execute();
    }

    @OnClick(R.id.btnShareHistoryClose)
    void clickBtnShareHistoryClose(){
        dismiss();
    }
}
