/*
 * Binds views from the car-details layout into the fields of a CarDetailsFragment and connects
 * five clickable views to that fragment's click handlers. The constructor does all the lookups and
 * listener wiring in one pass, and unbind() undoes it by nulling the fragment's view fields and
 * detaching every listener. Each lookup is a required Butter Knife lookup, so a layout missing any
 * of these ids fails with an exception here rather than later. unbind() may run only once per
 * binding, and the fragment must not use its view fields after it.
 */
package jp.prironor.carsharing.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;

import jp.prironor.carsharing.R;

public class CarDetailsFragment_ViewBinding implements Unbinder {
  private CarDetailsFragment target;

  /**
   * These five fields keep the clickable views so unbind() can detach their listeners after the
   * fragment's own fields have already been set to null.
   */
  private View btnShareClickView;
  private View btnShareKeyReturnClickView;
  private View btnLockClickView;
  private View btnUnLockClickView;
  private View containerBleScanRetryClickView;

  @UiThread
  public CarDetailsFragment_ViewBinding(final CarDetailsFragment target, View source) {
    this.target = target;

    // Reused as scratch for each clickable view: it is found untyped, then cast into the fragment
    // field, and the untyped reference also receives the listener.
    View view;
    target.txtNowDate = Utils.findRequiredViewAsType(source, R.id.txtNowDate, "field 'txtNowDate'", TextView.class);
    target.txtValidTo = Utils.findRequiredViewAsType(source, R.id.txtValidTo, "field 'txtValidTo'", TextView.class);
    target.imgIcon = Utils.findRequiredViewAsType(source, R.id.imgIcon, "field 'imgIcon'", ImageView.class);
    target.txtNumberLocation = Utils.findRequiredViewAsType(source, R.id.txtNumberLocation, "field 'txtNumberLocation'", TextView.class);
    target.txtNumberType = Utils.findRequiredViewAsType(source, R.id.txtNumberType, "field 'txtNumberType'", TextView.class);
    target.txtNumberPrefix = Utils.findRequiredViewAsType(source, R.id.txtNumberPrefix, "field 'txtNumberPrefix'", TextView.class);
    target.txtNumber = Utils.findRequiredViewAsType(source, R.id.txtNumber, "field 'txtNumber'", TextView.class);
    // The description names both the field and the method, so the error on a missing id says which
    // binding needed it.
    view = Utils.findRequiredView(source, R.id.btnShare, "field 'btnShare' and method 'clickBtnShare'");
    target.btnShare = Utils.castView(view, R.id.btnShare, "field 'btnShare'", Button.class);
    btnShareClickView = view;
    // The debouncing listener drops rapid repeat clicks, so a quick double tap on the button calls
    // clickBtnShare once rather than twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBtnShare();
      }
    });
    target.lblValidTo = Utils.findRequiredViewAsType(source, R.id.lblValidTo, "field 'lblValidTo'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnShareKeyReturn, "field 'btnShareKeyReturn' and method 'clickBtnShareKeyReturn'");
    target.btnShareKeyReturn = Utils.castView(view, R.id.btnShareKeyReturn, "field 'btnShareKeyReturn'", Button.class);
    btnShareKeyReturnClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBtnShareKeyReturn();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnLock, "field 'btnLock' and method 'clickBtnLock'");
    target.btnLock = Utils.castView(view, R.id.btnLock, "field 'btnLock'", Button.class);
    btnLockClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBtnLock();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnUnLock, "field 'btnUnLock' and method 'clickBtnUnlock'");
    target.btnUnLock = Utils.castView(view, R.id.btnUnLock, "field 'btnUnLock'", Button.class);
    btnUnLockClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBtnUnlock();
      }
    });
    target.containerBleScan = Utils.findRequiredViewAsType(source, R.id.containerBleScan, "field 'containerBleScan'", LinearLayout.class);
    target.containerLockUnlock = Utils.findRequiredViewAsType(source, R.id.containerLockUnlock, "field 'containerLockUnlock'", LinearLayout.class);
    // This container is a LinearLayout but is still wired as a click target, so the whole row acts
    // as the retry button.
    view = Utils.findRequiredView(source, R.id.containerBleScanRetry, "field 'containerBleScanRetry' and method 'clickContainerBleScanRetry'");
    target.containerBleScanRetry = Utils.castView(view, R.id.containerBleScanRetry, "field 'containerBleScanRetry'", LinearLayout.class);
    containerBleScanRetryClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickContainerBleScanRetry();
      }
    });
    target.imgBleScan = Utils.findRequiredViewAsType(source, R.id.imgBleScan, "field 'imgBleScan'", ImageView.class);
    target.imgBleScanRetry = Utils.findRequiredViewAsType(source, R.id.imgBleScanRetry, "field 'imgBleScanRetry'", ImageView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.txtToolbarTitle = Utils.findRequiredViewAsType(source, R.id.txtToolbarTitle, "field 'txtToolbarTitle'", TextView.class);
    // Both progress bars come from the round-corner progress bar library, so the layout must
    // declare that exact view class or the typed cast fails.
    target.barUnLock = Utils.findRequiredViewAsType(source, R.id.barUnLock, "field 'barUnLock'", RoundCornerProgressBar.class);
    target.barLock = Utils.findRequiredViewAsType(source, R.id.barLock, "field 'barLock'", RoundCornerProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // Copied to a local because this.target is cleared before the fragment's fields are nulled
    // through the copy.
    CarDetailsFragment target = this.target;
    // A second unbind() finds target already null and throws, so callers must pair each binding
    // with exactly one unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtNowDate = null;
    target.txtValidTo = null;
    target.imgIcon = null;
    target.txtNumberLocation = null;
    target.txtNumberType = null;
    target.txtNumberPrefix = null;
    target.txtNumber = null;
    target.btnShare = null;
    target.lblValidTo = null;
    target.btnShareKeyReturn = null;
    target.btnLock = null;
    target.btnUnLock = null;
    target.containerBleScan = null;
    target.containerLockUnlock = null;
    target.containerBleScanRetry = null;
    target.imgBleScan = null;
    target.imgBleScanRetry = null;
    target.toolbar = null;
    target.txtToolbarTitle = null;
    target.barUnLock = null;
    target.barLock = null;

    // Removing the listeners stops the views from holding the anonymous listeners, which capture
    // the fragment.
    btnShareClickView.setOnClickListener(null);
    btnShareClickView = null;
    btnShareKeyReturnClickView.setOnClickListener(null);
    btnShareKeyReturnClickView = null;
    btnLockClickView.setOnClickListener(null);
    btnLockClickView = null;
    btnUnLockClickView.setOnClickListener(null);
    btnUnLockClickView = null;
    containerBleScanRetryClickView.setOnClickListener(null);
    containerBleScanRetryClickView = null;
  }
}
