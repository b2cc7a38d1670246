/*
 * Connects the views of the add-car dialog layout to a CarAddDialogFragment. The constructor looks
 * up a spinner, three text inputs and a camera button under the given root view and stores them in
 * the fragment's fields. It routes focus changes on the three inputs to focusChangeEditText and
 * clicks on the camera button to clickBtnCamera. unbind reverses this by clearing the fragment's
 * fields and removing every listener this object attached; it may run only once.
 */
package jp.prironor.carsharing.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.prironor.carsharing.R;

/**
 * Holds the bound fragment until unbind, and keeps its own references to the views that carry
 * listeners.
 */
public class CarAddDialogFragment_ViewBinding implements Unbinder {
  private CarAddDialogFragment target;

  /**
   * These views are kept here, apart from the fragment's fields, so that unbind can still detach
   * their listeners after it has nulled the fragment's fields.
   */
  private View txtNumberTypeView;
  private View txtNumberPrefixView;
  private View txtNumberView;
  private View btnCameraView;

  @UiThread
  public CarAddDialogFragment_ViewBinding(final CarAddDialogFragment target, View source) {
    this.target = target;

    View view;
    target.spinnerNumberLocationId = Utils.findRequiredViewAsType(source, R.id.spinnerNumberLocationId, "field 'spinnerNumberLocationId'", Spinner.class);
    // The lookup throws when the id is absent from the layout, and the quoted text names the field
    // and method in that error.
    view = Utils.findRequiredView(source, R.id.txtNumberType, "field 'txtNumberType' and method 'focusChangeEditText'");
    target.txtNumberType = Utils.castView(view, R.id.txtNumberType, "field 'txtNumberType'", EditText.class);
    txtNumberTypeView = view;
    // All three inputs share one handler; p0 tells the fragment which input changed, and p1 says
    // whether it gained or lost focus.
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.focusChangeEditText(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.txtNumberPrefix, "field 'txtNumberPrefix' and method 'focusChangeEditText'");
    target.txtNumberPrefix = Utils.castView(view, R.id.txtNumberPrefix, "field 'txtNumberPrefix'", EditText.class);
    txtNumberPrefixView = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.focusChangeEditText(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.txtNumber, "field 'txtNumber' and method 'focusChangeEditText'");
    target.txtNumber = Utils.castView(view, R.id.txtNumber, "field 'txtNumber'", EditText.class);
    txtNumberView = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.focusChangeEditText(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnCamera, "field 'btnCamera' and method 'clickBtnCamera'");
    target.btnCamera = Utils.castView(view, R.id.btnCamera, "field 'btnCamera'", ImageButton.class);
    btnCameraView = view;
    // The debouncing listener drops rapid repeat clicks, so a double tap does not start the camera
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBtnCamera();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    CarAddDialogFragment target = this.target;
    // Clearing target first makes a second call fail here instead of hitting null views further
    // down.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.spinnerNumberLocationId = null;
    target.txtNumberType = null;
    target.txtNumberPrefix = null;
    target.txtNumber = null;
    target.btnCamera = null;

    // Listeners are removed through this object's references, because the fragment's fields were
    // already nulled above.
    txtNumberTypeView.setOnFocusChangeListener(null);
    txtNumberTypeView = null;
    txtNumberPrefixView.setOnFocusChangeListener(null);
    txtNumberPrefixView = null;
    txtNumberView.setOnFocusChangeListener(null);
    txtNumberView = null;
    btnCameraView.setOnClickListener(null);
    btnCameraView = null;
  }
}
