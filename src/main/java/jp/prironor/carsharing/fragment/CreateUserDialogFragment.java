/*
 * Shows a sign-up dialog that collects email, password (entered twice), name and phone. It checks
 * the fields in a fixed order and hands a new User to the listener given at construction.
 * onCreateDialog inflates the form, binds its widgets and handlers, and caches the host activity
 * and application. onStart turns the description label's HTML into clickable links once. Pressing
 * create runs the checks and either shows the first failure in an alert or calls listener.onOk
 * with the User; pressing cancel dismisses the dialog and calls listener.onCancel.
 */
package jp.prironor.carsharing.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnFocusChange;

import jp.prironor.carsharing.App;
import jp.prironor.carsharing.MainActivity;
import jp.prironor.carsharing.R;
import jp.prironor.carsharing.util.CommonUtil;
import jp.prironor.carsharing.util.realm.object.User;

/**
 * Suppresses the lint rule that fragments need a no-argument constructor, because the listener is
 * handed in through the constructor. The system restores the dialog with the no-argument
 * constructor, without it, and that copy closes.
 */
@SuppressLint("ValidFragment")
public class CreateUserDialogFragment extends DialogFragment {

    public static final String TAG = "CreateUserDialogFragment";

    /**
     * Receives the created User or the cancellation. Only the one-argument constructor sets it, so
     * a fragment built with the empty constructor has it null.
     */
    DialogFragmentListener listener;

    MainActivity mainActivity;
    /**
     * Set in onCreateDialog and passed to hideSoftInput by the focus and click handlers, so those
     * handlers rely on the dialog having been created first.
     */
    App app;


    @BindView(R.id.txtEmail) EditText txtEmail;
    @BindView(R.id.txtPassword) EditText txtPassword;
    @BindView(R.id.txtPassword2) EditText txtPassword2;
    @BindView(R.id.txtName) EditText txtName;
    @BindView(R.id.txtPhone) EditText txtPhone;
    @BindView(R.id.lblCreateUserDescription) TextView lblCreateUserDescription;

    public CreateUserDialogFragment(DialogFragmentListener listener) {
        super();
        this.listener = listener;
    }

    public CreateUserDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflates with a null parent because the AlertDialog, not a container, hosts the view.
        // Binding then fills the annotated fields and wires the focus and click handlers.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
        View dialogView = inflater.inflate(
                R.layout.fragment_create_user_dialog, null);
        ButterKnife.bind(this, dialogView);

        // The cast is unconditional, so this dialog can only be shown from MainActivity; any other
        // host throws ClassCastException here.
        mainActivity = (MainActivity) getActivity();

        app = (App) mainActivity.getApplication();

        // ダイアログ生成
        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setTitle(R.string.lbl_create_user_title)
                .create();
    }

    /**
     * Called for each of the five input fields on every focus gain or loss, with hasFocus telling
     * which.
     */
    @OnFocusChange({R.id.txtEmail,R.id.txtPassword,R.id.txtPassword2,R.id.txtName,R.id.txtPhone})
    void focusChangeEditText(View v, boolean hasFocus) {
        CommonUtil.hideSoftInput(app, v, hasFocus);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtil.closeWhenRestoredWithout(this, listener);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The movement-method check makes the conversion run once per view. getText().toString()
        // drops any spans, so converting again on a later onStart would lose the links the first
        // pass created.
        if(lblCreateUserDescription.getMovementMethod() != LinkMovementMethod.getInstance()) {

            lblCreateUserDescription.setText(fromHtml(lblCreateUserDescription.getText().toString()));
            lblCreateUserDescription.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Uses the flag-taking overload from API 24 onward and falls back to the single-argument form
     * on older devices; that form is deprecated from API 24, which is why the warning is
     * suppressed.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html){
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    @OnClick(R.id.btnCreateUser)
    void clickBtnCreateUser(View v) {

        CommonUtil.hideSoftInput(app, v, false);

        // Each check below runs only while no message is set, so the first failing rule decides
        // the alert and later rules are skipped.
        String alertMessage = null;

        // validation
        if(alertMessage == null) {
            // 入力チェック
            if(txtEmail.getText().toString().compareTo("") == 0 && txtPassword.getText().toString().compareTo("") == 0 && txtPhone.getText().toString().compareTo("") == 0 && txtName.getText().toString().compareTo("") == 0) {

                alertMessage = getString(R.string.error_alert_message_all);
            }
        }

        if(alertMessage == null) {
            // 入力チェック
            if(txtName.getText().toString().compareTo("") == 0) {

                alertMessage = getString(R.string.error_alert_message_name);
            }
        }

        if(alertMessage == null) {
            // 入力チェック
            if(txtPhone.getText().toString().compareTo("") == 0) {

                alertMessage = getString(R.string.error_alert_message_phone);
            }
        }

        if(alertMessage == null) {
            // 入力チェック
            if(txtPhone.getText().toString().length() < 10) {

                alertMessage = getString(R.string.error_alert_message_phone2);
            }
        }

        if(alertMessage == null) {
            // 入力チェック
            if(txtEmail.getText().toString().compareTo("") == 0) {

                alertMessage = getString(R.string.error_alert_message_email);
            }
        }

        if(alertMessage == null) {
            // 書式確認
            if (!CommonUtil.isEmail(txtEmail.getText().toString())) {

                alertMessage = getString(R.string.error_alert_message_email2);
            }
        }

        if(alertMessage == null) {
            // 入力チェック
            if(txtPassword.getText().toString().compareTo("") == 0) {

                alertMessage = getString(R.string.error_alert_message_password);
            }
        }

        if(alertMessage == null) {
            // 書式確認
            if (txtPassword.getText().toString().getBytes().length != txtPassword.getText().toString().length()) {

                alertMessage = getString(R.string.error_alert_message_password4);
            }
        }

        if(alertMessage == null) {
            // 入力チェック
            if (!CommonUtil.isPassword(txtPassword.getText().toString())) {

                alertMessage = getString(R.string.error_alert_message_password4);
            }
        }

        // Runs after the format checks, so a short password with a disallowed character reports
        // the format message, not the length one.
        if(alertMessage == null) {
            // 入力チェック
            if(txtPassword.getText().toString().length() < 6) {

                alertMessage = getString(R.string.error_alert_message_password3);
            }
        }

        if(alertMessage == null) {
            // パスワード相違確認
            if (txtPassword.getText().toString().compareTo(txtPassword2.getText().toString()) != 0) {

                alertMessage = getString(R.string.error_alert_message_password2);
            }
        }

        if(alertMessage != null) {
            // Both callbacks are empty, so closing the alert just returns the user to the form
            // with the entries kept.
            new CommonUtil.AlertDialog(getString(R.string.error_alert_title),
                    alertMessage,

                    new CommonUtil.DialogListener() {
                        @Override
                        public void onOk(Object tag) { }
                        @Override
                        public void onCancel() { }
                    }

            ).show(getFragmentManager(), CommonUtil.AlertDialog.TAG);

            return;
        }

        // The dialog is not dismissed here; after onOk it stays shown unless the listener closes
        // it.
        User user = new User(txtEmail.getText().toString(), txtPassword.getText().toString(),
                txtName.getText().toString(), txtPhone.getText().toString());

        listener.onOk(user);
    }

    @OnClick(R.id.btnCreateUserCancel)
    void clickBtnCreateUserCancel(View v) {
        // Dismisses before notifying, so the dialog is already closing when onCancel runs.
        CreateUserDialogFragment.this.dismiss();

        CommonUtil.hideSoftInput(app, v, false);

        listener.onCancel();
    }
}
