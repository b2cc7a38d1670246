/*
 * Collects a new car's plate data in a dialog and passes it on as a Car. The number location comes
 * from a spinner filled with the names given to setNumberLocations, and it is turned back into an
 * id by name. Number type and number must be non-empty and numeric, and the prefix is free text.
 * An optional camera photo adds its local path. OK runs the checks in onResume's handler and calls
 * listener.onOk without closing the dialog, while Cancel calls listener.onCancel. The host must be
 * a MainActivity, because onCreateDialog casts the activity to it.
 */
package jp.prironor.carsharing.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnFocusChange;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.prironor.carsharing.App;
import jp.prironor.carsharing.MainActivity;
import jp.prironor.carsharing.R;
import jp.prironor.carsharing.util.CommonUtil;
import jp.prironor.carsharing.util.camera.CameraIntent;
import jp.prironor.carsharing.util.realm.object.Car;
import jp.prironor.carsharing.util.realm.object.NumberLocation;

/**
 * The lint check is suppressed because the listener is passed through a constructor instead of
 * fragment arguments. The system restores the dialog with the no-argument constructor, without
 * its listener, and that copy closes.
 */
@SuppressLint("ValidFragment")
public class CarAddDialogFragment extends DialogFragment {

    public final static String TAG = "CarAddDialogFragment";

    @BindView(R.id.txtNumberPrefix) EditText txtNumberPrefix;
    @BindView(R.id.txtNumber) EditText txtNumber;
    @BindView(R.id.txtNumberType) EditText txtNumberType;
    /**
     * The selected item's text is matched back to a location id through
     * NumberLocation.getNumberLocationId.
     */
    @BindView(R.id.spinnerNumberLocationId) Spinner spinnerNumberLocationId;
    @BindView(R.id.btnCamera) ImageButton btnCamera;

    /**
     * The names are in the same order as numberLocations, and setNumberLocations builds them. The
     * list stays null until that setter gets a non-null list.
     */
    List<String> numberLocationNames;
    ArrayList<NumberLocation> numberLocations;

    DialogFragmentListener listener;

    // The photo that the camera answered OK with for this dialog
    File imageFile;

    App app;
    /**
     * Both this and app are set in onCreateDialog, and the cast there fails if the host is not a
     * MainActivity.
     */
    MainActivity mainActivity;

    // handler
    Handler handler = new Handler();

    /**
     * ===========================================
     * Constractor
     * ===========================================
     **/
    public CarAddDialogFragment(
            DialogFragmentListener listener
    ) {
        super();
        // The listener gets the new Car from OK and the cancel event from Cancel.
        this.listener = listener;
    }

    /**
     * Only system restore uses this constructor. listener stays null, which is what the check in
     * onCreate detects.
     */
    public CarAddDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only listener is checked, because it is the only state that comes from the constructor.
        CommonUtil.closeWhenRestoredWithout(this, listener);
    }

    /**
     * ===========================================
     * Listener
     * ===========================================
     */
    /**
     * 車両追加ダイアログ
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The parent is null because AlertDialog.setView supplies the container for the view.
		final View view = layoutInflater.inflate(R.layout.fragment_car_add_dialog, null);
		ButterKnife.bind(this, view);
		mainActivity = (MainActivity) getActivity();
        app = (App) mainActivity.getApplication();
        AlertDialog dialog =
                new AlertDialog.Builder(getActivity())
                        .setView(view)
                        .setTitle("車両を追加")
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    // This listener stays empty. It only gives the positive button
                                    // to the builder, and onResume replaces its click handling.
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                }
                        )
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // After this callback, AlertDialog dismisses the dialog
                                        // for the negative button.
                                        listener.onCancel();
                                    }
                                }
                        )
                        .create();

        return dialog;
    }

    /**
     * 再開処理
     */
    @Override
    public void onResume() {
        super.onResume();
        // スピナーの新規登録
        if(numberLocationNames != null) {
            // With a null list no adapter is set, and the spinner has no selected item.
            ArrayAdapter<String> adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, numberLocationNames);
            spinnerNumberLocationId.setAdapter(adapter);
        }
        // ダイアログが自動で閉じないようにポジティブボタンの処理を上書き
        ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ナンバータイプのバリデーション
                String numberType = txtNumberType.getText().toString();
                // An empty string is caught first, so isNumber only sees non-empty text because of
                // the short-circuit OR.
                if(numberType.compareTo("") == 0
                || !CommonUtil.isNumber(numberType)
                ) {
                    String title = getString(R.string.error_alert_title);
                    String message = getString(R.string.error_alert_message_number_type);
                    // The error alert's callbacks do nothing, so the add dialog stays open with
                    // the entered values for correction.
                    new CommonUtil.AlertDialog(title, message, new CommonUtil.DialogListener() {
                        @Override
                        public void onOk(Object result) {

                        }
                        @Override
                        public void onCancel() {

                        }
                    }).show(getFragmentManager(), "txtNumberType");
                    return;
                }
                // 車両ナンバーのバリデーション
                String number = txtNumber.getText().toString();
                // The number gets the same empty-then-numeric check as the number type, with its
                // own error message.
                if(number.compareTo("") == 0
                || !CommonUtil.isNumber(number)
                ) {
                    String title = getString(R.string.error_alert_title);
                    String message = getString(R.string.error_alert_message_number);
                    new CommonUtil.AlertDialog(title, message, new CommonUtil.DialogListener() {
                        @Override
                        public void onOk(Object result) {

                        }
                        @Override
                        public void onCancel() {

                        }
                    }).show(getFragmentManager(), "txtNumberType");
                    return;
                }


                // 新規登録
                Car car = new Car(
                        null,
                        null,
                        null,
                        NumberLocation.getNumberLocationId(numberLocations, spinnerNumberLocationId.getSelectedItem().toString()),
                        Integer.valueOf(txtNumberType.getText().toString()),
                        txtNumberPrefix.getText().toString(),
                        Integer.valueOf(txtNumber.getText().toString())
                );

                // An image is attached only when the camera answered OK to this dialog. Its local
                // absolute path is stored as image_url.
                if(imageFile != null) {
                    String imageUrl = imageFile.getAbsolutePath();
                    car.setImage_url(imageUrl);
                }

                // This handler never dismisses the dialog. It stays open after the car is handed
                // to the listener.
                listener.onOk(car);
            }
        });
    }

    /**
     * ===========================================
     * UI
     * ===========================================
     */
    /**
     * キーボードを隠す
     */
    @OnFocusChange({R.id.txtNumberType, R.id.txtNumber, R.id.txtNumberPrefix})
    void focusChangeEditText(View view, boolean hasFocus) {
        // This runs on every focus change of the three text fields and passes hasFocus on to
        // CommonUtil.hideSoftInput.
        CommonUtil.hideSoftInput(app, view, hasFocus);
    }

    /**
     * ===========================================
     * setter
     * ===========================================
     */
    public void setNumberLocations(ArrayList<NumberLocation> numberLocations) {
        // A null list returns early and leaves numberLocationNames as it was. For example, a list
        // of two locations gives two names in the same order.
        this.numberLocations = numberLocations;
        if(this.numberLocations == null) return;
        numberLocationNames = new ArrayList<>();
        for(NumberLocation numberLocation: this.numberLocations) {
            numberLocationNames.add(numberLocation.getName());
        }
    }

    /**
     * カメラの結果を受け取る
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // CameraIntent decides whether this result answers its own request with OK. Any other
        // result leaves imageFile unchanged.
        if(CameraIntent.getInstance().onActivityResult(requestCode, resultCode, data) == false) return;

        // A photo whose file does not exist is ignored, so imageFile only ever points to an
        // existing file.
        if(!CameraIntent.getInstance().getImageFile().exists()) return;
        imageFile = CameraIntent.getInstance().getImageFile();

        // btnCamera is null before onCreateDialog binds the view, and in that case only imageFile
        // is recorded.
        if(btnCamera != null) {
            // The load is posted to the handler, so it runs after this callback returns and shows
            // the photo on the camera button.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Picasso.with(getContext())
                            .load(CameraIntent.getInstance().getImageFile())
                            .into(btnCamera);
                }
            });
        }
    }

    /**
     * ===========================================
     * button camera - start camera intent
     * ===========================================
     */
    @OnClick(R.id.btnCamera)
    void clickBtnCamera() {
        // Passing this fragment makes the camera result arrive in this class's onActivityResult.
        CameraIntent.getInstance().startActivityForResult(this);
    }
}
