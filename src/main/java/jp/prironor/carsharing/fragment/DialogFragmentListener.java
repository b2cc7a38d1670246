/*
 * Callback pair that dialogs use to report either a result object or a cancellation.
 */
package jp.prironor.carsharing.fragment;

public interface DialogFragmentListener {

    void onOk(Object object);
    void onCancel();
}
