/*
 * Connects CreateUserDialogFragment to its inflated layout. The constructor looks up each required
 * view by id and stores the typed widgets into the fragment's fields. It routes focus changes of
 * the five text fields to focusChangeEditText and clicks of the two buttons to their click
 * handlers. It keeps its own reference to every view it attached a listener to, so that unbind can
 * detach those listeners and null out both its references and the fragment's fields. unbind works
 * once; a second call throws.
 */
package jp.prironor.carsharing.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.prironor.carsharing.R;

public class CreateUserDialogFragment_ViewBinding implements Unbinder {
  private CreateUserDialogFragment target;

  /**
   * Kept only so unbind can remove the listeners; the fragment's own fields are cleared
   * separately.
   */
  private View emailView;
  private View passwordView;
  private View password2View;
  private View nameView;
  private View phoneView;
  private View createUserView;
  private View cancelView;

  @UiThread
  public CreateUserDialogFragment_ViewBinding(final CreateUserDialogFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails with this description when the id is missing from the layout, so a
    // renamed or removed widget surfaces as an error at bind time rather than as a later null
    // access.
    emailView = Utils.findRequiredView(source, R.id.txtEmail, "field 'txtEmail' and method 'focusChangeEditText'");
    // castView checks the type, so changing this widget in the layout to something that is not an
    // EditText also fails here.
    target.txtEmail = Utils.castView(emailView, R.id.txtEmail, "field 'txtEmail'", EditText.class);
    emailView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.focusChangeEditText(p0, p1);
      }
    });
    passwordView = Utils.findRequiredView(source, R.id.txtPassword, "field 'txtPassword' and method 'focusChangeEditText'");
    target.txtPassword = Utils.castView(passwordView, R.id.txtPassword, "field 'txtPassword'", EditText.class);
    passwordView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.focusChangeEditText(p0, p1);
      }
    });
    password2View = Utils.findRequiredView(source, R.id.txtPassword2, "field 'txtPassword2' and method 'focusChangeEditText'");
    target.txtPassword2 = Utils.castView(password2View, R.id.txtPassword2, "field 'txtPassword2'", EditText.class);
    password2View.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.focusChangeEditText(p0, p1);
      }
    });
    nameView = Utils.findRequiredView(source, R.id.txtName, "field 'txtName' and method 'focusChangeEditText'");
    target.txtName = Utils.castView(nameView, R.id.txtName, "field 'txtName'", EditText.class);
    nameView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.focusChangeEditText(p0, p1);
      }
    });
    phoneView = Utils.findRequiredView(source, R.id.txtPhone, "field 'txtPhone' and method 'focusChangeEditText'");
    target.txtPhone = Utils.castView(phoneView, R.id.txtPhone, "field 'txtPhone'", EditText.class);
    phoneView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.focusChangeEditText(p0, p1);
      }
    });
    // The label gets no listener, so no extra view reference is kept for it.
    target.lblCreateUserDescription = Utils.findRequiredViewAsType(source, R.id.lblCreateUserDescription, "field 'lblCreateUserDescription'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnCreateUser, "method 'clickBtnCreateUser'");
    createUserView = view;
    // The debouncing listener drops rapid repeated taps, which keeps a double tap from running
    // validation and onOk twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBtnCreateUser(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnCreateUserCancel, "method 'clickBtnCreateUserCancel'");
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBtnCreateUserCancel(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // Reads and clears target first, so any later call hits the null check and throws instead of
    // clearing twice.
    CreateUserDialogFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtEmail = null;
    target.txtPassword = null;
    target.txtPassword2 = null;
    target.txtName = null;
    target.txtPhone = null;
    target.lblCreateUserDescription = null;

    // Detaching the listeners removes the anonymous classes' hold on the fragment, so views that
    // outlive this binding no longer call into it.
    emailView.setOnFocusChangeListener(null);
    emailView = null;
    passwordView.setOnFocusChangeListener(null);
    passwordView = null;
    password2View.setOnFocusChangeListener(null);
    password2View = null;
    nameView.setOnFocusChangeListener(null);
    nameView = null;
    phoneView.setOnFocusChangeListener(null);
    phoneView = null;
    createUserView.setOnClickListener(null);
    createUserView = null;
    cancelView.setOnClickListener(null);
    cancelView = null;
  }
}
