/*
 * Builds the privacy policy dialog as an AlertDialog with title, message and a check box as its
 * custom view. Its buttons report to the listener taken from the host context in onAttach: Agree
 * passes the check box state, Disagree calls onNegativeClick. When the host does not implement
 * OnButtonClickListener both buttons only dismiss the dialog.
 */
package cc.elteren.callfiltercore;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;

/**
 * Shows the privacy policy with a "don't show this again" check box and hands the user's choice to
 * the host activity's OnButtonClickListener.
 */
public class PrivacyPolicyDialogFragment extends DialogFragment {

    public interface OnButtonClickListener {
        void onPositiveClick(boolean neverShow);
        void onNegativeClick();
    }

    /**
     * Set on every attach; null when the host does not implement the interface.
     */
    private OnButtonClickListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs again after the host activity is recreated, so the listener always points
        // at the current host rather than a destroyed one.
        if (context instanceof OnButtonClickListener) {
            mListener = (OnButtonClickListener) context;
        } else {
            mListener = null;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The check box is made anew for each dialog and captured by the Agree listener, which
        // reads its state at click time.
        final CheckBox neverShow = new CheckBox(getContext());
        neverShow.setText(R.string.privacy_policy_never_show);
        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.privacy_policy_title)
                .setMessage(R.string.privacy_policy)
                .setView(neverShow)
                .setPositiveButton(R.string.privacy_policy_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            // isChecked is read when the button is pressed, so toggling the box
                            // before Agree is what counts.
                            mListener.onPositiveClick(neverShow.isChecked());
                        }
                    }
                })
                .setNegativeButton(R.string.privacy_policy_disagree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onNegativeClick();
                        }
                    }
                })
                .create();
    }
}
