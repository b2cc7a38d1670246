/*
 * Connects the car list's add and sign-out buttons to CarListFragment's handlers through
 * debouncing click listeners, without binding any view fields. unbind() detaches both listeners
 * and may run only once.
 */
package jp.prironor.carsharing.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.prironor.carsharing.R;

public class CarListFragment_ViewBinding implements Unbinder {
  private CarListFragment target;

  /**
   * Kept so unbind() can detach the listeners; the fragment itself holds no field for either
   * button.
   */
  private View btnCarAddView;
  private View btnSignOutView;

  @UiThread
  public CarListFragment_ViewBinding(final CarListFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btnCarAdd, "method 'clickBtnCarAdd'");
    btnCarAddView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBtnCarAdd();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnSignOut, "method 'clickBtnSignOut'");
    btnSignOutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBtnSignOut();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // A second unbind() throws because target has already been set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    btnCarAddView.setOnClickListener(null);
    btnCarAddView = null;
    btnSignOutView.setOnClickListener(null);
    btnSignOutView = null;
  }
}
