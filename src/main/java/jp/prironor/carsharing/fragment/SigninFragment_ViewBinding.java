/*
 * Connects the sign-in layout to SigninFragment. The constructor looks up each required view by
 * id, stores the two text fields into the fragment, and attaches listeners that forward focus
 * changes to focusChangeEditText and clicks to the four click methods. Each looked-up view is also
 * kept in its own field, so unbind can later detach those listeners and drop the references to the
 * fragment and its views.
 */
package jp.prironor.carsharing.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.prironor.carsharing.R;

public class SigninFragment_ViewBinding implements Unbinder {
  /**
   * Cleared first in unbind, so a null target marks the bindings as already released.
   */
  private SigninFragment target;

  /**
   * These views are held only so unbind can remove their listeners, and each is set once in the
   * constructor.
   */
  private View view2131165379;
  private View view2131165389;
  private View view2131165233;
  private View view2131165223;
  private View view2131165225;
  private View view2131165235;

  @UiThread
  public SigninFragment_ViewBinding(final SigninFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws, citing the description string, when the layout lacks the id, and
    // castView does the same when the view is not an EditText.
    view = Utils.findRequiredView(source, R.id.txtEmail, "field 'txtEmail' and method 'focusChangeEditText'");
    target.txtEmail = Utils.castView(view, R.id.txtEmail, "field 'txtEmail'", EditText.class);
    view2131165379 = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.focusChangeEditText(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.txtPassword, "field 'txtPassword' and method 'focusChangeEditText'");
    target.txtPassword = Utils.castView(view, R.id.txtPassword, "field 'txtPassword'", EditText.class);
    view2131165389 = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.focusChangeEditText(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnSignIn, "method 'clickBtnSignIn'");
    view2131165233 = view;
    // Clicks go through DebouncingOnClickListener, which suppresses a second click arriving right
    // after the first, so a double tap does not send two sign-in requests.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBtnSignIn(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnCreateUser, "method 'clickBtnCreateUser'");
    view2131165223 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBtnCreateUser();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnForgotPassword, "method 'clickBtnForgotPassword'");
    view2131165225 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBtnForgotPassword();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnTempUser, "method 'clickBtnTempUser'");
    view2131165235 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBtnTempUser();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SigninFragment target = this.target;
    // A second unbind throws instead of touching views whose fields are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtEmail = null;
    target.txtPassword = null;

    // Removing the listeners stops the views from keeping the fragment reachable through the
    // anonymous listeners that captured it.
    view2131165379.setOnFocusChangeListener(null);
    view2131165379 = null;
    view2131165389.setOnFocusChangeListener(null);
    view2131165389 = null;
    view2131165233.setOnClickListener(null);
    view2131165233 = null;
    view2131165223.setOnClickListener(null);
    view2131165223 = null;
    view2131165225.setOnClickListener(null);
    view2131165225 = null;
    view2131165235.setOnClickListener(null);
    view2131165235 = null;
  }
}
