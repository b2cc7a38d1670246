/*
 * Shows the signed-in user's cars in a list fetched from the server and handles three actions:
 * opening a car's details, adding a car, and signing out. The list instance is shared by reference
 * with CarListAdapter; loadCarList() clears and refills it when a response arrives and then
 * notifies the adapter. Adding a car runs as a chain: the add dialog returns a Car, the car-number
 * request registers it, an image upload and a list reload start, and a BLE-connect confirmation
 * dialog opens for the new car. Every server call reads the access token from App's signed-in
 * user, so a signed-in user must exist before any of them runs.
 */
package jp.prironor.carsharing.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;

import jp.prironor.carsharing.App;
import jp.prironor.carsharing.MainActivity;
import jp.prironor.carsharing.R;
import jp.prironor.carsharing.fragment.list_adapter.CarListAdapter;
import jp.prironor.carsharing.util.CommonUtil;
import jp.prironor.carsharing.util.LogUtil;
import jp.prironor.carsharing.util.http.HttpAsyncClient;
import jp.prironor.carsharing.util.http.HttpAsyncClientListener;
import jp.prironor.carsharing.util.http.HttpAsyncTask;
import jp.prironor.carsharing.util.http.HttpUtil;
import jp.prironor.carsharing.util.http.api.CarsClientFactory;
import jp.prironor.carsharing.util.realm.DbUtil;
import jp.prironor.carsharing.util.realm.object.Car;

public class CarListFragment extends Fragment {
    private static String TAG = "CarListFragment";
    App app;
    ListView listCar;
    CarListAdapter carListAdapter;
    /**
     * This is the same ArrayList handed to the adapter in onCreateView, so edits made here appear
     * in the ListView after notifyDataSetChanged().
     */
    ArrayList<Car> list;
    MainActivity mainActivity;
    /**
     * Kept as a field so the add request's response callback can dismiss the dialog, but only
     * after the server has accepted the car.
     */
    CarAddDialogFragment carAddDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_car_list, container, false);
        // Binding wires the @OnClick handlers for btnCarAdd and btnSignOut; listCar has no
        // @BindView, so it is looked up by hand below.
        ButterKnife.bind(this, v);
        // The cast requires this fragment to be hosted by MainActivity; App is reached through it.
        mainActivity = (MainActivity)getActivity();
        app = (App)mainActivity.getApplication();

        list = new ArrayList<>();
        listCar = (ListView)v.findViewById(R.id.listCar);
        carListAdapter = new CarListAdapter(getContext());
        carListAdapter.setCarListFragment(this);
        // The adapter gets the list while it is still empty, and it stays empty until the first
        // load response fills it.
        carListAdapter.setList(list);
        carListAdapter.setApp(app);
        carListAdapter.setManager(getFragmentManager());
        listCar.setAdapter(carListAdapter);
        listCar.setOnItemClickListener(clickListCar);

        // The request runs asynchronously, so the view is returned with an empty list and filled
        // in when the response arrives.
        loadCarList();

        return v;
    }

    /**
     * A car whose confirmed_at is null cannot be opened: an alert with no-op buttons is shown
     * instead and the method returns. Otherwise the car is stored as App's selected car before
     * MainActivity switches to the details status.
     */
    public void showCarDetails(Car car){
        if (car.getConfirmed_at() == null) {
            new CommonUtil.AlertDialog(
                    getString(R.string.error_alert_title_confirmed_at_null),
                    getString(R.string.error_alert_confirmed_at_null),
                    new CommonUtil.DialogListener() {
                        @Override
                        public void onOk(Object obj) {
                        }

                        @Override
                        public void onCancel() {
                        }
                    })
                    .show(getFragmentManager(), CommonUtil.AlertDialog.TAG);

            return;
        }

        // The selection is set before the status change, so it is already in place when the status
        // switches.
        app.setSelectCar(car);
        ((MainActivity)getActivity()).setStatus(MainActivity.STATUS.CAR_DETAILS);
    }

    @OnClick(R.id.btnCarAdd)
    void clickBtnCarAdd(){
        // The add dialog's onOk delivers the entered Car; everything below runs only after the
        // user confirms.
        carAddDialog = new CarAddDialogFragment(new DialogFragmentListener() {
            @Override
            public void onOk(Object result) {
                Car car = (Car) result;
                HttpAsyncClient http = CarsClientFactory.getInstance().createCarsNumber(app.getSignedInUser().getAccessToken(), car, new HttpAsyncClientListener() {
                    @Override
                    public void response(Object obj) {
                        // On an error, the toast prefers the "car" field, then the "number" field,
                        // and otherwise falls back to the raw JSON text. For example,
                        // {"number":"..."} shows only that string. The method then returns and
                        // leaves the add dialog open so the input can be corrected.
                        if (HttpUtil.isError(obj, new HttpUtil.IsErrorListener() {
                            @Override
                            public void onError(JsonElement errorJson) {
                                String errorMessage = errorJson.toString();
                                if (errorJson.getAsJsonObject().get("car") != null){
                                    errorMessage = errorJson.getAsJsonObject().get("car").getAsString();
                                }else if(errorJson.getAsJsonObject().get("number") != null){
                                    errorMessage = errorJson.getAsJsonObject().get("number").getAsString();
                                }

                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        })) {
                            return;
                        }


                        // A successful response is a JSON object that carries the new car_id and
                        // ble_id.
                        JsonObject childObject = (JsonObject) obj;

                        long car_id = CommonUtil.getAsLong(childObject, "car_id");
                        String ble_id = CommonUtil.getAsString(childObject, "ble_id");

                        // 車画像をアップロード
                        photoUpload(car_id, car);

                        // The reload is not chained after the image upload, so both requests can
                        // be in flight together and the new row may appear before its image is
                        // stored.
                        loadCarList();

                        // The server-assigned id and BLE id are copied onto the dialog's Car, and
                        // its share key is cleared, before the Car is handed to the BLE
                        // confirmation dialog.
                        car.setId(car_id);
                        car.setBle_id(ble_id);
                        car.setShare_key(null);

                        // Both listener callbacks do nothing, so this dialog's behaviour depends
                        // on the app, car and fragment it is given below.
                        BLEConnectConfirmDialogFragment bleConnectConfirmDialog = new BLEConnectConfirmDialogFragment(
                                new DialogFragmentListener() {
                                    @Override
                                    public void onOk(Object obj) {
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                }
                        );
                        bleConnectConfirmDialog.setApp(app);
                        bleConnectConfirmDialog.setCar(car);
                        bleConnectConfirmDialog.setCarListFragment(CarListFragment.this);
                        bleConnectConfirmDialog.show(getFragmentManager(), BLEConnectConfirmDialogFragment.TAG);

                        // The add dialog is dismissed only on this success path.
                        carAddDialog.dismiss();
                    }
                });
                new HttpAsyncTask(http).execute();
            }

            @Override
            public void onCancel() {

            }
        });
        // The add dialog gets App's current number-location data to offer as choices.
        carAddDialog.setNumberLocations(app.getNumberLocations());
        carAddDialog.show(getFragmentManager(), CarAddDialogFragment.TAG);
    }

    /**
     * Fetches the user's cars and rebuilds the shared list from the JSON array in the response. On
     * an error, the raw error JSON is toasted and the current list is left as it was.
     */
    public void loadCarList(){
        HttpAsyncClient http = CarsClientFactory.getInstance().createCars(
                app.getSignedInUser().getAccessToken(),
                new HttpAsyncClientListener() {
                    @Override
                    public void response(Object obj) {
                        LogUtil.d(TAG, "jsonObj " + obj.toString());

                        if (HttpUtil.isError(obj, new HttpUtil.IsErrorListener() {
                            @Override
                            public void onError(JsonElement errorJson) {
                                Toast.makeText(getContext(), errorJson.toString(), Toast.LENGTH_SHORT).show();
                            }
                        })) {
                            return;
                        }

                        // Clearing before the loop makes each load replace the list rather than
                        // append to it, so repeated reloads never duplicate rows.
                        list.clear();
                        // The adapter's number locations are refreshed from App on every load, so
                        // rows use the current mapping.
                        carListAdapter.setNumberLocations(app.getNumberLocations());
                        JsonArray json = (JsonArray) obj;
                        for(JsonElement element : json) {
                            JsonObject childObject = element.getAsJsonObject();
                            long id = CommonUtil.getAsLong(childObject, "id");
                            String maker = CommonUtil.getAsString(childObject, "maker");
                            String model = CommonUtil.getAsString(childObject, "model");
                            String format = CommonUtil.getAsString(childObject, "format");
                            int number_location_id = CommonUtil.getAsInt(childObject, "number_location_id");
                            int number_type = CommonUtil.getAsInt(childObject, "number_type");
                            String number_prefix = CommonUtil.getAsString(childObject, "number_prefix");
                            int number = CommonUtil.getAsInt(childObject, "number");
                            String ble_id = CommonUtil.getAsString(childObject, "ble_id");
                            String image_url = CommonUtil.getAsString(childObject, "image_url");
                            // confirmed_at is kept as read, and showCarDetails later uses its null
                            // value to block opening an unconfirmed car.
                            String confirmed_at = CommonUtil.getAsString(childObject, "confirmed_at");

                            Car car = new Car(maker, model, format, number_location_id, number_type, number_prefix, number);
                            car.setId(id);
                            car.setBle_id(ble_id);
                            car.setConfirmed_at(confirmed_at);
                            car.setImage_url(image_url);
                            list.add(car);
                        }

                        carListAdapter.notifyDataSetChanged();
                    }
                });
        new HttpAsyncTask(http).execute();
    }

    /**
     * Uploads the image for a newly registered car, using image_url as a local file path. It
     * returns immediately when no image was chosen. The file's existence is only logged, and the
     * upload is attempted either way.
     */
    private void photoUpload(long car_id, Car car){
        LogUtil.d(TAG, String.format("photoUpload %d %s", car_id, car.getImage_url()));
        if (car.getImage_url() == null) {
            return;
        }

        File file = new File(car.getImage_url());
        LogUtil.d(TAG, String.format("file.exists() %s", file.exists()));

        HttpAsyncClient http = CarsClientFactory.getInstance().createCarsImage(app.getSignedInUser().getAccessToken(), car_id, file, new HttpAsyncClientListener() {
            @Override
            public void response(Object obj) {
                // A null response is logged and ignored; it goes no further than this check.
                if (obj == null){
                    LogUtil.e(TAG, "obj is null");
                    return;
                }

                LogUtil.d(TAG, "jsonObj " + obj.toString());

                if (HttpUtil.isError(obj, new HttpUtil.IsErrorListener() {
                    @Override
                    public void onError(JsonElement errorJson) {
                        Toast.makeText(getContext(), errorJson.toString(), Toast.LENGTH_SHORT).show();
                    }
                })) {
                    // After the error check, a successful upload needs no further handling here.
                    return;
                }
            }
        });
        new HttpAsyncTask(http).execute();
    }

    @OnClick(R.id.btnSignOut)
    void clickBtnSignOut(){
        LogUtil.d(TAG, "clickBtnSignOut");
        // The share-key deletion takes no listener and is not awaited; the user deletion that
        // follows proceeds independently of it.
        DbUtil.getInstance().deleteShareKey(null);
        DbUtil.getInstance().deleteUser(new DbUtil.DbListener() {
            @Override
            public void success(Object obj) {
                // App state is cleared and the status switches to sign-in only after the database
                // delete succeeds. On failure nothing happens and the list stays on screen.
                app.setUser(null);
                app.setShareKey(null);
                ((MainActivity)getActivity()).setStatus(MainActivity.STATUS.SIGNIN);
            }

            @Override
            public void failure(Exception e) {

            }
        });
    }

    /**
     * The position indexes straight into list, which matches the adapter's rows because both use
     * the same ArrayList.
     */
    AdapterView.OnItemClickListener clickListCar = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
           showCarDetails(list.get(position));
        }

    };
}
