/*
 * Binds the share-history dialog's ListView into CarsShareHistoryDialogFragment and connects the
 * close button to its handler through a debouncing click listener. unbind() nulls the list field
 * and detaches the listener, and it may run only once.
 */
package jp.prironor.carsharing.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.prironor.carsharing.R;

public class CarsShareHistoryDialogFragment_ViewBinding implements Unbinder {
  private CarsShareHistoryDialogFragment target;

  /**
   * Kept so unbind() can detach the close listener, because the dialog has no field for that
   * button.
   */
  private View btnShareHistoryCloseView;

  @UiThread
  public CarsShareHistoryDialogFragment_ViewBinding(final CarsShareHistoryDialogFragment target,
      View source) {
    this.target = target;

    View view;
    target.listHistory = Utils.findRequiredViewAsType(source, R.id.listHistory, "field 'listHistory'", ListView.class);
    view = Utils.findRequiredView(source, R.id.btnShareHistoryClose, "method 'clickBtnShareHistoryClose'");
    btnShareHistoryCloseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBtnShareHistoryClose();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // Copied to a local so the dialog's field can still be cleared after this.target is set to
    // null; a second call throws.
    CarsShareHistoryDialogFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listHistory = null;

    btnShareHistoryCloseView.setOnClickListener(null);
    btnShareHistoryCloseView = null;
  }
}
