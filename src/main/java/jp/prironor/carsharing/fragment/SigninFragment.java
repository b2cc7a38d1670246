/*
 * Runs the sign-in screen. On each resume it loads the stored user, and when that user already has
 * an access token it puts the user on App and switches MainActivity to the car list. Otherwise the
 * user signs in with email and password, or creates an account through CreateUserDialogFragment.
 * Both paths send a request through HttpAsyncTask and show the server's field error in an alert on
 * failure. On success they pass the returned access_token to setAccessToken, which saves the user
 * and switches to the car list the same way. mainActivity and app are set in onCreateView and used
 * by the later callbacks, so views must exist before any resume or click handling.
 */
package jp.prironor.carsharing.fragment;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnFocusChange;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jp.prironor.carsharing.App;
import jp.prironor.carsharing.MainActivity;
import jp.prironor.carsharing.R;
import jp.prironor.carsharing.util.CommonUtil;
import jp.prironor.carsharing.util.LogUtil;
import jp.prironor.carsharing.util.http.HttpAsyncClient;
import jp.prironor.carsharing.util.http.HttpAsyncClientListener;
import jp.prironor.carsharing.util.http.HttpAsyncTask;
import jp.prironor.carsharing.util.http.HttpUtil;
import jp.prironor.carsharing.util.http.api.UserClientFactory;
import jp.prironor.carsharing.util.realm.DbUtil;
import jp.prironor.carsharing.util.realm.object.User;

public class SigninFragment extends Fragment {

  private static String TAG = SigninFragment.class.getSimpleName();

  /**
   * Filled in by the ButterKnife binding made in onCreateView and read only when the sign-in
   * button is clicked.
   */
  @BindView(R.id.txtEmail) EditText txtEmail;
  @BindView(R.id.txtPassword) EditText txtPassword;

  /**
   * The host activity is cast to MainActivity in onCreateView, so a host of any other type fails
   * at that cast.
   */
  MainActivity mainActivity;
  App app;
  /**
   * Kept in a field so the response listener created inside the dialog's callback can dismiss the
   * dialog once the account is created.
   */
  CreateUserDialogFragment createUserDialog;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View view = inflater.inflate(R.layout.fragment_signin, container, false);
    ButterKnife.bind(this, view);

    mainActivity = (MainActivity) getActivity();
    app = (App) mainActivity.getApplication();

    // パーミッション確認
    String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    // The permissions are requested only when CommonUtil's check returns false, and the view is
    // returned at once without waiting for the user's answer.
    if (!CommonUtil.getInstance().checkSelfPermission(getContext(), PERMISSIONS)) {
      CommonUtil.getInstance().requestPermissions(getActivity(), PERMISSIONS);
    }

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    LogUtil.d(TAG, "onResume");
    // Runs on every resume, so returning to this screen while a user with a token is saved skips
    // the form and goes straight to the car list.
    DbUtil.getInstance().loadUser(new DbUtil.DbListener() {
      @Override
      public void success(Object result) {
        LogUtil.d(TAG, "loadUser success " + result);
        // A missing user or one without a token leaves the form shown, and a load failure is
        // ignored the same way.
        if (result == null) {
          return;
        }
        User user = (User) result;
        if (user.getAccessToken() == null) {
          return;
        }
        app.setUser(user);
        mainActivity.setStatus(MainActivity.STATUS.CAR_LIST);
      }
      @Override
      public void failure(Exception exception) {
        return;
      }
    });
  }

  @OnClick(R.id.btnSignIn)
  void clickBtnSignIn(View view) {
    CommonUtil.hideSoftInput(app, view, false);

    // A fresh User carries only the typed email and password to the sign-in request, and the same
    // object is later stored by setAccessToken.
    User user = new User();
    user.setEmail(txtEmail.getText().toString());
    user.setPassword(txtPassword.getText().toString());

    HttpAsyncClientListener listener = new HttpAsyncClientListener() {
      @Override
      public void response(Object result) {
        if (HttpUtil.isError(result, new HttpUtil.IsErrorListener() {
          @Override
          public void onError(JsonElement element) {
            String errMsg = element.toString();
            // The message under the email key is preferred, so an error body without it, such as
            // {"base":"bad"}, is shown as that raw JSON text.
            if (element.getAsJsonObject().get("email") != null) {
              errMsg = element.getAsJsonObject().get("email").getAsString();
            }
            CommonUtil.AlertDialog dialog = new CommonUtil.AlertDialog(getString(R.string.error_alert_title), errMsg, new CommonUtil.DialogListener() {
              @Override
              public void onOk(Object item) {
              }

              @Override
              public void onCancel() {
              }
            });
            dialog.show(getFragmentManager(), CommonUtil.AlertDialog.TAG);
          }
        })) {
          // When HttpUtil.isError returns true, the alert path has handled the reply and no token
          // is read.
          return;
        }
        // A successful body must be a JsonObject carrying an access_token string, which is
        // attached to the user built above.
        JsonObject jsonObject = (JsonObject) result;
        String accessToken = jsonObject.get("access_token").getAsString();
        setAccessToken(user, accessToken);
      }
    };
    HttpAsyncClient client = UserClientFactory.getInstance().createUsersSignIn(user, listener);
    // The click returns at once, and the listener above handles the reply when the task finishes.
    new HttpAsyncTask(client).execute();
  }

  @OnClick(R.id.btnCreateUser)
  void clickBtnCreateUser() {
    createUserDialog = new CreateUserDialogFragment(new DialogFragmentListener() {
      @Override
      public void onOk(Object result) {
        // A null result from the dialog's OK only shows a toast and sends no request.
        if (result == null) {
          Toast.makeText(getContext(), "result is null.", Toast.LENGTH_SHORT).show();
          return;
        }
        User user = (User)result;
        HttpAsyncClientListener listener = new HttpAsyncClientListener() {
          @Override
          public void response(Object result) {
            if (HttpUtil.isError(result, new HttpUtil.IsErrorListener() {
              @Override
              public void onError(JsonElement element) {
                // Show the first field error found, else the whole error
                String errMsg = null;
                if (element.getAsJsonObject().get("email") != null) {
                  errMsg = element.getAsJsonObject().get("email").getAsString();
                }
                if (errMsg == null) {
                  if (element.getAsJsonObject().get("password") != null) {
                    errMsg = element.getAsJsonObject().get("password").getAsString();
                  }
                }
                if (errMsg == null) {
                  if (element.getAsJsonObject().get("name") != null) {
                    errMsg = element.getAsJsonObject().get("name").getAsString();
                  }
                }
                if (errMsg == null) {
                  if (element.getAsJsonObject().get("tel") != null) {
                    errMsg = element.getAsJsonObject().get("tel").getAsString();
                  }
                }
                // With none of the four keys present, e.g. {"base":"x"}, the whole JSON text is
                // shown; with {"password":"short","tel":"bad"}, "short" wins because password is
                // checked before tel.
                if (errMsg == null) {
                  errMsg = element.toString();
                }
                CommonUtil.AlertDialog dialog = new CommonUtil.AlertDialog(getString(R.string.error_alert_title), errMsg, new CommonUtil.DialogListener() {
                  @Override
                  public void onOk(Object item) {
                  }

                  @Override
                  public void onCancel() {
                  }
                });
                dialog.show(getFragmentManager(), CommonUtil.AlertDialog.TAG);
              }
            })) {
              return;
            }
            // The dialog is closed only after success, so after an error it stays open and the
            // user can correct the fields and press OK again.
            createUserDialog.dismiss();
            JsonObject jsonObject = (JsonObject) result;
            String accessToken = jsonObject.get("access_token").getAsString();
            setAccessToken(user, accessToken);
          }
        };
        // The User returned by the dialog is sent as is to createUsers, and later saved by
        // setAccessToken.
        HttpAsyncClient client = UserClientFactory.getInstance().createUsers(user, listener);
        new HttpAsyncTask(client).execute();
      }

      @Override
      public void onCancel() {

      }
    });
    createUserDialog.show(getFragmentManager(), CreateUserDialogFragment.TAG);
  }

  private void setAccessToken(User user, String accessToken) {
    // Every sign-in and every new account is saved with the fixed id 1, with its token and
    // without the typed password.
    user.setId(1L);
    user.setAccessToken(accessToken);
    user.setPassword(null);
    // On save success the User handed back by DbUtil, not the local one, becomes App's user before
    // switching to the car list; on failure only a toast is shown and the screen stays.
    DbUtil.getInstance().saveUser(user, new DbUtil.DbListener() {
      @Override
      public void success(Object result) {
        User user = (User) result;
        ((App) mainActivity.getApplication()).setUser(user);
        mainActivity.setStatus(MainActivity.STATUS.CAR_LIST);
      }

      @Override
      public void failure(Exception exception) {
        Toast.makeText(getContext(), "error saveUser", Toast.LENGTH_SHORT).show();
      }
    });
  }

  /**
   * This button and the temporary-user button open a URL from string resources in the browser, and
   * nothing typed in the form is sent.
   */
  @OnClick(R.id.btnForgotPassword)
  void clickBtnForgotPassword() {
    String url = getString(R.string.url_forgot_password);
    CommonUtil.openBrowser(getContext(), url);
  }

  @OnClick(R.id.btnTempUser)
  void clickBtnTempUser() {
    String url = getString(R.string.url_temp_user);
    CommonUtil.openBrowser(getContext(), url);
  }

  /**
   * Runs both when a field gains and when it loses focus, because hasFocus is not checked, so the
   * keyboard is hidden each time.
   */
  @OnFocusChange({R.id.txtEmail, R.id.txtPassword})
  void focusChangeEditText(View view, boolean hasFocus) {
    CommonUtil.hideSoftInput(app, view, false);
  }

}
