/*
 * Shows one car's maker, model, number plate parts and photo in an AlertDialog. The caller must
 * pass the app, the car and the list fragment through the setters before showing the dialog,
 * because onResume and every handler read them directly. Tapping the photo starts the camera
 * through the CameraIntent singleton. When onActivityResult gets a usable image file, photoUpload
 * sends it to the cars image API, stores the returned URL on the car and reloads the list. The BLE
 * button opens a confirmation dialog that shares the same app, car and list fragment, and the
 * close button dismisses the dialog.
 */
package jp.prironor.carsharing.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.io.File;

import jp.prironor.carsharing.App;
import jp.prironor.carsharing.R;
import jp.prironor.carsharing.util.CommonUtil;
import jp.prironor.carsharing.util.LogUtil;
import jp.prironor.carsharing.util.camera.CameraIntent;
import jp.prironor.carsharing.util.http.HttpAsyncClient;
import jp.prironor.carsharing.util.http.HttpAsyncClientListener;
import jp.prironor.carsharing.util.http.HttpAsyncTask;
import jp.prironor.carsharing.util.http.HttpUtil;
import jp.prironor.carsharing.util.http.api.CarsClientFactory;
import jp.prironor.carsharing.util.realm.object.Car;
import jp.prironor.carsharing.util.realm.object.NumberLocation;

public class CarDetailsDialogFragment extends DialogFragment {

  public final static String TAG = "CarDetailsDialogFragment";

  /**
   * These three fields are plain references set by the setters and are not written to saved state,
   * so they are null when the system recreates the fragment.
   */
  App app;
  Car car;
  CarListFragment carListFragment;
  /**
   * A Handler built with no arguments uses the looper of the thread that constructs the fragment,
   * and the Picasso loads below are posted to that looper.
   */
  Handler handler = new Handler();

  @BindView(R.id.txtMaker)
  TextView txtMaker;
  @BindView(R.id.txtModel)
  TextView txtModel;
  @BindView(R.id.txtNumberLocation)
  TextView txtNumberLocation;
  @BindView(R.id.txtNumberType)
  TextView txtNumberType;
  @BindView(R.id.txtNumberPrefix)
  TextView txtNumberPrefix;
  @BindView(R.id.txtNumber)
  TextView txtNumber;
  @BindView(R.id.imgCar)
  ImageButton imgCar;

  public void setApp(App app) {
    this.app = app;
  }

  public void setCar(Car car) {
    this.car = car;
  }

  public void setCarListFragment(CarListFragment carListFragment) {
    this.carListFragment = carListFragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This check runs before onCreateDialog and onResume, and both of those read car.
    CommonUtil.closeWhenRestoredWithout(this, car);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    // レイアウト設定
    LayoutInflater inflater =
        (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The root is null because the AlertDialog supplies the parent when setView attaches the
    // layout.
    View v = inflater.inflate(R.layout.fragment_car_details_dialog, null);

    // Binding must happen here, before onResume writes into these views.
    ButterKnife.bind(this, v);

    // AlertDialog作成
    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setView(v).create();
    return alertDialog;
  }

  @Override
  public void onResume() {
    super.onResume();

    // With %s a null maker is shown as the text "null" instead of throwing.
    txtMaker.setText(String.format("%s", car.getMaker()));
    txtModel.setText(String.format("%s", car.getModel()));
    txtNumberLocation.setText(
        NumberLocation.getNumberLocationName(app.getNumberLocations(),
            car.getNumber_location_id()));
    txtNumberType.setText(String.format("%d", car.getNumber_type()));
    txtNumberPrefix.setText(String.format("%s", car.getNumber_prefix()));
    // %04d pads the plate number to four digits, for example 12 becomes "0012"; 12345 stays
    // "12345".
    txtNumber.setText(String.format("%04d", car.getNumber()));

    // Posting defers the image load until after the current message, when the dialog's views are
    // laid out.
    handler.post(new Runnable() {
      public void run() {
        Picasso.with(getContext()).load(car.getImage_url()).into(imgCar);
      }
    });
  }

  // 画像編集ボタンをクリック
  @OnClick(R.id.imgCar)
  void clickImgCar() {
    // 撮影
    CameraIntent.getInstance().startActivityForResult(this);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    LogUtil.d(TAG, "onActivityResult");
    // The code goes on only when CameraIntent reports that it handled this result; other request
    // codes fall through with no effect.
    if (CameraIntent.getInstance().onActivityResult(requestCode, resultCode, data)) {
      LogUtil.d(TAG, String.format("File %s", CameraIntent.getInstance().getImageFile().getAbsoluteFile()));

      if (!CameraIntent.getInstance().getImageFile().exists()) {
        LogUtil.d(TAG, "onActivityResult exists false");
        return;
      }

      // A non-null imgCar means the views are still bound. The local path is stored on the car
      // first because photoUpload reads the path from the car.
      if (imgCar != null) {
        car.setImage_url(CameraIntent.getInstance().getImageFile().getAbsolutePath());
        photoUpload(car.getId(), car);
      }
    }
  }

  private void photoUpload(final long id, final Car car) {
    LogUtil.d(TAG, String.format("photoUpload %d %s", id, car.getImage_url()));

    // A null path means there is nothing to upload.
    if (car.getImage_url() == null) {
      return;
    }

    File file = new File(car.getImage_url());
    // The existence check is only logged, and the upload is built whatever the result.
    LogUtil.d(TAG, String.format("file.exists() %s", file.exists()));

    // The request carries the signed-in user's access token and the car id, and the listener below
    // receives the parsed response.
    HttpAsyncClient httpAsyncClient = CarsClientFactory.getInstance().createCarsImage(
        app.getSignedInUser().getAccessToken(),
        id, file, new HttpAsyncClientListener() {
      @Override
      public void response(final Object obj) {
        // A null response leaves the car holding the local file path and leaves the list
        // unchanged.
        if (obj == null) {
          LogUtil.e(TAG, "obj is null");
          return;
        }

        LogUtil.d(TAG, "jsonObj " + obj.toString());

        // On an error response a toast shows the error. The car keeps the local path, and the list
        // is not reloaded. The answer may come after the dialog has closed, so app is the context.
        if (HttpUtil.isError(obj, new HttpUtil.IsErrorListener() {
          @Override
          public void onError(JsonElement jsonElement) {
            Toast.makeText(app, jsonElement.toString(), Toast.LENGTH_SHORT ).show();
          }
        })) return;

        JsonObject jsonObject = (JsonObject) obj;
        String image_url = jsonObject.get("image_url").getAsString();
        // The server URL replaces the local path, so later displays of this car load the uploaded
        // image.
        car.setImage_url(image_url);

        handler.post(new Runnable() {
          public void run() {
            // The button shows the local file just taken rather than the new URL, so the image
            // does not have to be downloaded back.
            Picasso.with(app).load(CameraIntent.getInstance().getImageFile()).into(imgCar);
          }
        });
        // The list is reloaded so that its rows pick up the updated image.
        carListFragment.loadCarList();
      }
    });

    // Nothing is sent until the task is executed; the listener runs only after the request
    // completes.
    new HttpAsyncTask(httpAsyncClient).execute();
  }

  // BLE接続ボタンをクリック
  @OnClick(R.id.btnBleScan)
  void clickBtnBleScan() {
    LogUtil.d(TAG, "clickBtnBleScan");

    BLEConnectConfirmDialogFragment bleConnectConfirmDialogFragment =
            new BLEConnectConfirmDialogFragment(new DialogFragmentListener() {
              @Override
              public void onCancel() {}
              @Override
              public void onOk(Object object) {}
            });
    bleConnectConfirmDialogFragment.setApp(app);
    bleConnectConfirmDialogFragment.setCar(car);
    bleConnectConfirmDialogFragment.setCarListFragment(carListFragment);
    // It is shown through the same fragment manager, so it opens on top of this details dialog.
    bleConnectConfirmDialogFragment.show(getFragmentManager(), BLEConnectConfirmDialogFragment.TAG);
  }

  // 詳細を閉じるボタンをクリック
  @OnClick(R.id.btnCarinfoClose)
  void clickBtnCarinfoClose() {
    // Only the dialog is dismissed; the list fragment and car are untouched.
    LogUtil.d(TAG, "clickBtnCarinfoClose");

    // ダイアログを閉じる
    getDialog().dismiss();
  }
}
