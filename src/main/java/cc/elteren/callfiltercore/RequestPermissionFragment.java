/*
 * Runs a runtime-permission request with an optional rationale step. requestPermissions finds the
 * ungranted permissions. If the system flags any of them for an explanation, it stores only those
 * and shows RationaleDialogFragment as a child; otherwise it stores all ungranted ones and asks
 * the system directly. The dialog calls back into this parent to request or skip the stored set.
 * Results arrive in onRequestPermissionsResult, which reports each permission to the host's
 * OnPermissionListener and then clears mRequestPermissions to end the round.
 */
package cc.elteren.callfiltercore;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class RequestPermissionFragment extends Fragment {

    private static final String TAG = "RequestPermissionF";
    /**
     * Both request paths share this code so onRequestPermissionsResult can recognise its own
     * results.
     */
    private static final int REQUEST_CODE_ASK_FOR_PERMISSION = 500;
    private static final String SAVED_KEY_REQUEST_PERMISSIONS = "saved_key_request_permissions";


    public interface  OnPermissionListener {
        void onAllow(String permission);
        void onDeny(String permission);
    }


    private OnPermissionListener mOnPermissionListener = null;

    /**
     * Permissions of the current round, either all ungranted ones or only those needing a
     * rationale; null when no round is pending.
     */
    private String[] mRequestPermissions;
    /**
     * 「なぜ許可が必要なのか?」のalertDialogがキャンセル可能か
     */
    private boolean mRationaleCancelable;

    private void setRequestPermissions(String[] permissions) {
        mRequestPermissions = permissions;
    }

    private String[] getRequestPermissions() {
        return mRequestPermissions;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Persisted so that a recreated fragment still knows the pending set. It is read back in
        // onCreate, as this fragment has no view.
        outState.putStringArray(SAVED_KEY_REQUEST_PERMISSIONS, mRequestPermissions);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending set so a rationale dialog restored after recreation still acts on
        // the right permissions.
        if (savedInstanceState != null) {
            setRequestPermissions(savedInstanceState.getStringArray(SAVED_KEY_REQUEST_PERMISSIONS));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast makes OnPermissionListener a requirement for any hosting activity; otherwise
        // attach throws ClassCastException.
        mOnPermissionListener = (OnPermissionListener)context;
    }

    /**
     * すべてのパーミッションがallowされている場合
     * @param permissions 許可を確認するパーミッション
     * @return allowされている場合true
     */
    protected boolean isAllowedAllPermissions(String... permissions) {
        final String[] denyPermissions = getDenyPermissions(permissions);
        // Relies on getDenyPermissions returning null, not an empty array, when nothing is
        // missing.
        return (denyPermissions == null);
    }

    /**
     * requestPermissionsする。必要に応じて説明なども出す。
     * @param permissions 要求するパーミッション
     */
    protected final void requestPermissions(String... permissions) {

        // Precondition: at least one permission is ungranted, since the rationale scan below
        // iterates this list.
        final String[] denyPermissions = getDenyPermissions(permissions);

        final String[] shouldShowRationalePermissions = getShouldShowRationalePermissions(denyPermissions);

        // Example: CALL_PHONE and READ_PHONE_STATE are both ungranted and only READ_PHONE_STATE is
        // flagged. The stored set becomes just READ_PHONE_STATE and the dialog is shown, so
        // CALL_PHONE is not requested this round.
        if (shouldShowRationalePermissions == null) {
            // Rationaleの必要なし

            // パーミッションがないものすべてに対応
            setRequestPermissions(denyPermissions);
            // 確認ダイアログのようなものを表示
            requestPermissions(getRequestPermissions(), REQUEST_CODE_ASK_FOR_PERMISSION);
        } else {
            // RationaleFragmentを出す
            setRequestPermissions(shouldShowRationalePermissions);
            showRationaleFragment();
        }

    }

    /**
     * パーミッションがないもの抽出する
     * @param permissions 許可を確認する権限
     * @return すべてすでに許可されている場合nullを返す
     */
    private String[] getDenyPermissions(String... permissions) {
        final List<String> denyPermissionList = new ArrayList<>();
        for (String permission : permissions) {
            // Null entries and granted permissions are dropped. For example, CALL_PHONE granted
            // and READ_PHONE_STATE not gives ["READ_PHONE_STATE"].
            if (( permission != null )
                    && (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED)) {
                // パーミッションがない
                denyPermissionList.add(permission);
            }
        }

        if (denyPermissionList.size() == 0) {
            // 不許可のものがない
            Log.i(TAG, "All permissions are allowed.");
            return null;
        }

        // 不許可のものリストが返る
        return toStringArray(denyPermissionList);
    }

    /**
     * Rationaleを表示する必要のあるパーミッションを取得する
     * @param denyPermissions なにかしらの許可がはいっている
     * @return すべて説明の必要なし、の場合nullを返す
     */
    @Nullable
    private String[] getShouldShowRationalePermissions(String[] denyPermissions) {
        // 説明の必要なパーミッション列挙
        final List<String> shouldRequestPermissionList = new ArrayList<>();
        for (String denyPermission : denyPermissions) {
            // The framework flags a permission here after an earlier denial, so a first request
            // usually goes straight to the system prompt.
            if (denyPermission != null && shouldShowRequestPermissionRationale(denyPermission)) {
                // 説明の必要なものだけ収集
                shouldRequestPermissionList.add(denyPermission);
            }
        }

        if (shouldRequestPermissionList.size() == 0) {
            // 説明の必要なパーミッションが1つもない状態
            Log.i(TAG, "All permissions haven't request explanation.");
            return null;
        }

        return toStringArray(shouldRequestPermissionList);
    }

    private void showRationaleFragment() {
        final RationaleDialogFragment rationaleDialogFragment = onCreateRationaleDialogFragment();
        // Starts from any arguments the supplied dialog already carries, then overwrites the four
        // text keys from the create hooks.
        Bundle arguments = rationaleDialogFragment.getArguments();
        if (arguments == null) {
            arguments = new Bundle();
        }
        arguments.putString(RationaleDialogFragment.ARGUMENT_KEY_TITLE, createRationaleTitle());
        arguments.putString(RationaleDialogFragment.ARGUMENT_KEY_MESSAGE, createRationaleMessage());
        arguments.putString(RationaleDialogFragment.ARGUMENT_KEY_POSITIVE, createRationalePositive());
        arguments.putString(RationaleDialogFragment.ARGUMENT_KEY_NEGATIVE, createRationaleNegative());
        rationaleDialogFragment.setArguments(arguments);
        // The child fragment manager makes the dialog's getParentFragment return this fragment,
        // which its handlers call back into.
        rationaleDialogFragment.show(getChildFragmentManager(), RationaleDialogFragment.TAG);
    }

    @NonNull
    protected RationaleDialogFragment onCreateRationaleDialogFragment() {
        return new RationaleDialogFragment();
    }

    /**
     * The base returns null for each text hook, so a subclass such as PermissionFragment has to
     * supply the real strings.
     */
    protected String createRationaleTitle() {
        return null;
    }

    protected String createRationaleMessage() {
        return null;
    }

    protected String createRationalePositive() {
        return null;
    }

    protected String createRationaleNegative() {
        return null;
    }

    /**
     * Reached from the dialog's positive button with the stored set; the system result then
     * arrives in onRequestPermissionsResult.
     */
    protected void onNextRequestPermissions(String[] requestPermissions) {
        // RequestPermission表示
        requestPermissions(requestPermissions, REQUEST_CODE_ASK_FOR_PERMISSION);
    }

    /**
     * Reached from the negative button or from cancellation; it ends the round without reporting
     * any permission to the listener.
     */
    protected void onSkipRequestPermissions(String[] requestPermissions) {
        // RequestPermission拒否
        onRequestPermissionsFinally();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // permissions and grantResults are parallel arrays. If a request is interrupted and both
        // arrive empty, nothing is reported but the round still ends.
        if (requestCode == REQUEST_CODE_ASK_FOR_PERMISSION) {
            for (int i = 0; i < permissions.length; i++) {
                final String permission = permissions[i];
                final int grantResult = grantResults[i];
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    onAllowPermission(permission);
                } else {
                    onDenyPermission(permission);
                }
            }
            onRequestPermissionsFinally();
        }
    }

    protected void onAllowPermission(String permission) {
        if (mOnPermissionListener != null) {
            mOnPermissionListener.onAllow(permission);
        }
    }

    protected void onDenyPermission(String permission) {
        if (mOnPermissionListener != null) {
            mOnPermissionListener.onDeny(permission);
        }
    }

    protected void onRequestPermissionsFinally() {
        setRequestPermissions(null);
    }

    /**
     * mRationaleCancelable defaults to false. The dialog reads it in its own onCreate, so
     * setRationaleCancelable must be called before the dialog is created.
     */
    protected final boolean isRationaleCancelable() {
        return mRationaleCancelable;
    }

    protected final void setRationaleCancelable(boolean cancelable) {
        mRationaleCancelable = cancelable;
    }

    private String[] toStringArray(List<String> stringList) {
        return stringList.toArray(new String[stringList.size()]);
    }

    /**
     * Rationale dialog shown as a child of RequestPermissionFragment. Each button and a
     * cancellation are routed back to the parent together with its stored permission set.
     */
    public static class RationaleDialogFragment extends DialogFragment {

        public static final String TAG = "RationalDialogFragment";

        public static final String ARGUMENT_KEY_TITLE = "argument_key_title";
        public static final String ARGUMENT_KEY_MESSAGE = "argument_key_message";
        public static final String ARGUMENT_KEY_POSITIVE = "argument_key_positive";
        public static final String ARGUMENT_KEY_NEGATIVE = "argument_key_negative";

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without a parent, the DialogFragment default cancelability stays in place.
            final RequestPermissionFragment parent = (RequestPermissionFragment)getParentFragment();
            if (parent != null) {
                setCancelable(parent.isRationaleCancelable());
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The "OK" and "CANCEL" labels apply only when the arguments Bundle is missing
            // entirely, and showRationaleFragment always sets one.
            return new AlertDialog.Builder(getContext())
                    .setTitle(FragmentUtil.getStringFromArguments(this, ARGUMENT_KEY_TITLE))
                    .setMessage(FragmentUtil.getStringFromArguments(this, ARGUMENT_KEY_MESSAGE))
                    .setPositiveButton(FragmentUtil.getStringFromArguments(this, ARGUMENT_KEY_POSITIVE, "OK"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onClickPositive();

                        }
                    })
                    .setNegativeButton(FragmentUtil.getStringFromArguments(this, ARGUMENT_KEY_NEGATIVE, "CANCEL"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onClickNegative();
                        }
                    })
                    .create();
        }

        private void onClickPositive() {
            final RequestPermissionFragment parent = (RequestPermissionFragment)getParentFragment();

            if (parent != null) {
                parent.onNextRequestPermissions(parent.getRequestPermissions());
            }
        }

        private void onClickNegative() {
            final RequestPermissionFragment parent = (RequestPermissionFragment)getParentFragment();

            if (parent != null) {
                parent.onSkipRequestPermissions(parent.getRequestPermissions());
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            final RequestPermissionFragment parent = (RequestPermissionFragment)getParentFragment();

            if (parent != null) {
                parent.onSkipRequestPermissions(parent.getRequestPermissions());
            }
        }
    }
}
