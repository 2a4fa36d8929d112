/*
 * Confirms before stopping a running send. The send's UUID goes in the fragment arguments, and a
 * yes hands it to the app session, which runs the action stored for it.
 */
package net.renlabex.mobile.v1.sends.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import java.util.UUID;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.App;

/**
 * Asks whether to stop a send that is still uploading. Stopping runs the send's pending action in
 * the SendTracker (it disconnects the upload), which ends the send.
 */
public class SendErrorDialog extends DialogFragment {

    /**
     * Bundle key under which the send's UUID is kept in the arguments.
     */
    private static final String SEND_STATUS_ID = "SEND_STATUS_ID";

    /**
     * Arguments are kept by the framework when the fragment is recreated, so the id is still there
     * after a rotation.
     */
    public static SendErrorDialog newInstance(UUID sendStatusId) {
        SendErrorDialog dialog = new SendErrorDialog();
        Bundle args = new Bundle();
        args.putSerializable(SEND_STATUS_ID, sendStatusId);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read back from the arguments set in newInstance; made final so the click listener can
        // use it.
        final UUID sendStatusId = (UUID) getArguments().getSerializable(SEND_STATUS_ID);
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.msg_cancel_send)
                .setPositiveButton(R.string.msg_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The session picks the action by this id; answering no only closes the
                        // dialog.
                        App.getInstance().getAppSession().runPendingAction(sendStatusId);
                    }
                })
                .setNegativeButton(R.string.msg_no, null)
                .create();
    }
}
