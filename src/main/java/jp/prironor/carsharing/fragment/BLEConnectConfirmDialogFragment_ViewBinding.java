/*
 * Connects BLEConnectConfirmDialogFragment to the inflated layout. The constructor looks up each
 * view by id, stores the typed views in the fragment's fields and wires four buttons to the
 * fragment's click methods. unbind later clears all of that. Lock, unlock, next and done clicks go
 * through DebouncingOnClickListener before reaching the fragment.
 */
package jp.prironor.carsharing.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;

import jp.prironor.carsharing.R;

public class BLEConnectConfirmDialogFragment_ViewBinding implements Unbinder {
  /**
   * unbind sets this to null, which marks the bindings as cleared.
   */
  private BLEConnectConfirmDialogFragment target;

  /**
   * These button views are kept so that unbind can remove their click listeners. The fields are
   * not enough, because Next and Done have no field.
   */
  private View btnUnLockView;
  private View btnLockView;
  private View btnBleConnectNextView;
  private View btnBleConnectDoneView;

  @UiThread
  public BLEConnectConfirmDialogFragment_ViewBinding(final BLEConnectConfirmDialogFragment target,
      View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType fails with an exception if the id is missing or the view has another
    // type. The quoted text names the field in that error.
    target.imgBleScan = Utils.findRequiredViewAsType(source, R.id.imgBleScan, "field 'imgBleScan'", ImageView.class);
    target.containerBleScan = Utils.findRequiredViewAsType(source, R.id.containerBleScan, "field 'containerBleScan'", LinearLayout.class);
    target.containerBleScanFailure = Utils.findRequiredViewAsType(source, R.id.containerBleScanFailure, "field 'containerBleScanFailure'", LinearLayout.class);
    target.containerBleUnLock = Utils.findRequiredViewAsType(source, R.id.containerBleUnLock, "field 'containerBleUnLock'", LinearLayout.class);
    target.containerBleLock = Utils.findRequiredViewAsType(source, R.id.containerBleLock, "field 'containerBleLock'", LinearLayout.class);
    // The view is looked up once and then cast, so the same view serves both as the btnUnLock
    // field and as the clickBtnUnLock target.
    view = Utils.findRequiredView(source, R.id.btnUnLock, "field 'btnUnLock' and method 'clickBtnUnLock'");
    target.btnUnLock = Utils.castView(view, R.id.btnUnLock, "field 'btnUnLock'", Button.class);
    btnUnLockView = view;
    // DebouncingOnClickListener ignores rapid repeat taps before they reach doClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBtnUnLock();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnLock, "field 'btnLock' and method 'clickBtnLock'");
    target.btnLock = Utils.castView(view, R.id.btnLock, "field 'btnLock'", Button.class);
    btnLockView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBtnLock();
      }
    });
    target.barUnLock = Utils.findRequiredViewAsType(source, R.id.barUnLock, "field 'barUnLock'", RoundCornerProgressBar.class);
    target.barLock = Utils.findRequiredViewAsType(source, R.id.barLock, "field 'barLock'", RoundCornerProgressBar.class);
    // Next and Done are bound only to their click methods and are not stored on the fragment.
    view = Utils.findRequiredView(source, R.id.btnBleConnectNext, "method 'clickBtnBleConnectNext'");
    btnBleConnectNextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBtnBleConnectNext();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnBleConnectDone, "method 'clickBtnBleConnectDone'");
    btnBleConnectDoneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBtnBleConnectDone();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    BLEConnectConfirmDialogFragment target = this.target;
    // Calling unbind a second time throws, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgBleScan = null;
    target.containerBleScan = null;
    target.containerBleScanFailure = null;
    target.containerBleUnLock = null;
    target.containerBleLock = null;
    target.btnUnLock = null;
    target.btnLock = null;
    target.barUnLock = null;
    target.barLock = null;

    // Removing the listeners drops each anonymous listener, which holds the fragment as target.
    btnUnLockView.setOnClickListener(null);
    btnUnLockView = null;
    btnLockView.setOnClickListener(null);
    btnLockView = null;
    btnBleConnectNextView.setOnClickListener(null);
    btnBleConnectNextView = null;
    btnBleConnectDoneView.setOnClickListener(null);
    btnBleConnectDoneView = null;
  }
}
