/*
 * Connects the views of the car details dialog layout to a CarDetailsDialogFragment. The
 * constructor stores six text views and the image button in the fragment's fields. It routes
 * clicks on the image, the BLE button and the close button to clickImgCar, clickBtnBleScan and
 * clickBtnCarinfoClose. unbind clears those fields and detaches the three click listeners, and a
 * second call throws.
 */
package jp.prironor.carsharing.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.prironor.carsharing.R;

/**
 * Keeps the fragment plus the three clickable views until unbind so their listeners can be
 * removed.
 */
public class CarDetailsDialogFragment_ViewBinding implements Unbinder {
  private CarDetailsDialogFragment target;

  private View imgCarView;
  private View btnBleScanView;
  private View btnCarinfoCloseView;

  @UiThread
  public CarDetailsDialogFragment_ViewBinding(final CarDetailsDialogFragment target, View source) {
    this.target = target;

    View view;
    target.txtMaker = Utils.findRequiredViewAsType(source, R.id.txtMaker, "field 'txtMaker'", TextView.class);
    target.txtModel = Utils.findRequiredViewAsType(source, R.id.txtModel, "field 'txtModel'", TextView.class);
    target.txtNumberLocation = Utils.findRequiredViewAsType(source, R.id.txtNumberLocation, "field 'txtNumberLocation'", TextView.class);
    target.txtNumberType = Utils.findRequiredViewAsType(source, R.id.txtNumberType, "field 'txtNumberType'", TextView.class);
    target.txtNumberPrefix = Utils.findRequiredViewAsType(source, R.id.txtNumberPrefix, "field 'txtNumberPrefix'", TextView.class);
    target.txtNumber = Utils.findRequiredViewAsType(source, R.id.txtNumber, "field 'txtNumber'", TextView.class);
    // The image button is both stored on the fragment and given a click handler, so it is looked
    // up once and then cast.
    view = Utils.findRequiredView(source, R.id.imgCar, "field 'imgCar' and method 'clickImgCar'");
    target.imgCar = Utils.castView(view, R.id.imgCar, "field 'imgCar'", ImageButton.class);
    imgCarView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickImgCar();
      }
    });
    // The BLE and close buttons are found only to attach clicks; the fragment has no fields for
    // them, and unbind reaches them through this object.
    view = Utils.findRequiredView(source, R.id.btnBleScan, "method 'clickBtnBleScan'");
    btnBleScanView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBtnBleScan();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnCarinfoClose, "method 'clickBtnCarinfoClose'");
    btnCarinfoCloseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBtnCarinfoClose();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    CarDetailsDialogFragment target = this.target;
    // Clearing target first makes a repeated unbind fail fast before any view is touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtMaker = null;
    target.txtModel = null;
    target.txtNumberLocation = null;
    target.txtNumberType = null;
    target.txtNumberPrefix = null;
    target.txtNumber = null;
    target.imgCar = null;

    // Listeners are detached here so the views no longer call into a fragment whose fields are
    // already null.
    imgCarView.setOnClickListener(null);
    imgCarView = null;
    btnBleScanView.setOnClickListener(null);
    btnBleScanView = null;
    btnCarinfoCloseView.setOnClickListener(null);
    btnCarinfoCloseView = null;
  }
}
