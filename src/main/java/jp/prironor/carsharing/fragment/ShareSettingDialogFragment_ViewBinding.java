/*
 * Connects ShareSettingDialogFragment's view fields and click methods to the views found under a
 * source view, and undoes that in unbind. The constructor looks up each required view by id and
 * casts it into the target's field. For the six clickable views, it also keeps the view and
 * installs a click listener that calls the matching target method. Both start labels share one
 * handler, and both end labels share another. unbind clears the target, nulls the bound fields and
 * removes the listeners; it may run only once.
 */
package jp.prironor.carsharing.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.prironor.carsharing.R;

public class ShareSettingDialogFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a second unbind call is detected.
   */
  private ShareSettingDialogFragment target;

  /**
   * Each of these view fields keeps one clickable view so unbind can remove its listener.
   */
  private View view2131165232;

  private View view2131165299;

  private View view2131165300;

  private View view2131165303;

  private View view2131165304;

  private View view2131165222;

  @UiThread
  public ShareSettingDialogFragment_ViewBinding(final ShareSettingDialogFragment target,
      View source) {
    this.target = target;

    View view;
    // The description string names the field and method that need this view, so a missing or
    // wrongly typed view can be reported against them.
    view = Utils.findRequiredView(source, R.id.btnShareSend, "field 'btnShareSend' and method 'clickBtnShareSend'");
    target.btnShareSend = Utils.castView(view, R.id.btnShareSend, "field 'btnShareSend'", Button.class);
    view2131165232 = view;
    // DebouncingOnClickListener ignores a click that comes right after another one, which limits
    // repeated share requests from fast taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBtnShareSend();
      }
    });
    // Only a field is bound here; this view gets no click handling.
    target.imgIcon = Utils.findRequiredViewAsType(source, R.id.imgIcon, "field 'imgIcon'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.lblValidFromDay, "field 'lblValidFromDay' and method 'clickLblValidFromTime'");
    target.lblValidFromDay = Utils.castView(view, R.id.lblValidFromDay, "field 'lblValidFromDay'", TextView.class);
    view2131165299 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickLblValidFromTime();
      }
    });
    // Either start label opens the same start date-and-time picker chain.
    view = Utils.findRequiredView(source, R.id.lblValidFromTime, "field 'lblValidFromTime' and method 'clickLblValidFromTime'");
    target.lblValidFromTime = Utils.castView(view, R.id.lblValidFromTime, "field 'lblValidFromTime'", TextView.class);
    view2131165300 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickLblValidFromTime();
      }
    });
    view = Utils.findRequiredView(source, R.id.lblValidToDay, "field 'lblValidToDay' and method 'clickLblValidToTime'");
    target.lblValidToDay = Utils.castView(view, R.id.lblValidToDay, "field 'lblValidToDay'", TextView.class);
    view2131165303 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickLblValidToTime();
      }
    });
    view = Utils.findRequiredView(source, R.id.lblValidToTime, "field 'lblValidToTime' and method 'clickLblValidToTime'");
    target.lblValidToTime = Utils.castView(view, R.id.lblValidToTime, "field 'lblValidToTime'", TextView.class);
    view2131165304 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickLblValidToTime();
      }
    });
    target.txtMaker = Utils.findRequiredViewAsType(source, R.id.txtMaker, "field 'txtMaker'", TextView.class);
    target.txtNumberLocation = Utils.findRequiredViewAsType(source, R.id.txtNumberLocation, "field 'txtNumberLocation'", TextView.class);
    target.txtNumberType = Utils.findRequiredViewAsType(source, R.id.txtNumberType, "field 'txtNumberType'", TextView.class);
    target.txtNumberPrefix = Utils.findRequiredViewAsType(source, R.id.txtNumberPrefix, "field 'txtNumberPrefix'", TextView.class);
    target.txtNumber = Utils.findRequiredViewAsType(source, R.id.txtNumber, "field 'txtNumber'", TextView.class);
    // The close button is not stored on the target; it is only kept here so its listener can be
    // removed.
    view = Utils.findRequiredView(source, R.id.btnClose, "method 'clickbtnClose'");
    view2131165222 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickbtnClose();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ShareSettingDialogFragment target = this.target;
    // Calling unbind a second time throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The fields are nulled so the target no longer holds the views once the bindings are cleared.
    target.btnShareSend = null;
    target.imgIcon = null;
    target.lblValidFromDay = null;
    target.lblValidFromTime = null;
    target.lblValidToDay = null;
    target.lblValidToTime = null;
    target.txtMaker = null;
    target.txtNumberLocation = null;
    target.txtNumberType = null;
    target.txtNumberPrefix = null;
    target.txtNumber = null;

    // Each listener is removed because its anonymous class still references the target.
    view2131165232.setOnClickListener(null);
    view2131165232 = null;
    view2131165299.setOnClickListener(null);
    view2131165299 = null;
    view2131165300.setOnClickListener(null);
    view2131165300 = null;
    view2131165303.setOnClickListener(null);
    view2131165303 = null;
    view2131165304.setOnClickListener(null);
    view2131165304 = null;
    view2131165222.setOnClickListener(null);
    view2131165222 = null;
  }
}
