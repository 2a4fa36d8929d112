package net.renlabex.mobile.complain;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import net.renlabex.mobile.R;

/**
 * The fragment constructing the dialog to prompt the user to add to a complaint
 */
public class ComplainDialog extends AppCompatDialogFragment {

    private static final String TAG = ComplainDialog.class.getSimpleName();


    private EditText reasonInput;

    private RadioGroup reasonGroup;

    private View closeButton;

    private ArrayList<String> reasons;

    private String shoutId;

    private int checkedIndex;

    /**
     * Reasons and the shout id travel in the arguments bundle so they survive the fragment being
     * recreated; onCreate reads them back under the same keys.
     */
    public static ComplainDialog newInstance(ArrayList<String> reasons, String shoutId) {

        ComplainDialog f = new ComplainDialog();

        Bundle args = new Bundle();
        args.putStringArrayList("complain-reasons", reasons);
        args.putString("id", shoutId);
        f.setArguments(args);

        return f;
    }

    /**
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     */
    public interface ComplainSubmitListener {
        public void onComplaintSubmit(String id, String text, int reasonId);
    }

    // Use this instance of the interface to deliver action events
    private ComplainSubmitListener listener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (getArguments() != null) {
            reasons = getArguments().getStringArrayList("complain-reasons");
            shoutId = getArguments().getString("id");
        } else {
            Log.v(TAG, "Should've received the complain reasons if i got here.");
            getDialog().cancel();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.layout_complain_add, null);

        reasonGroup = (RadioGroup) view.findViewById(R.id.radio_group);
        // Must run after reasonGroup is found, since it adds buttons to that group.
        populateReasons();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view)
                // Add action buttons
                .setPositiveButton("DENUNCIAR", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // Radio ids are set to 0..n-1 in list order, so the child index equals the
                        // reason's position in reasons. The server numbers its reasons from 1
                        // (key "1" is the first), so the listener receives position + 1 as reasonId.
                        View button = view.findViewById(
                                reasonGroup.getCheckedRadioButtonId());
                        int index = reasonGroup.indexOfChild(button);

                        // reasonInput is assigned later in this method, but this click can only
                        // happen once the dialog is shown.
                        listener.onComplaintSubmit(shoutId, reasonInput.getText().toString(), index + 1);
                    }
                })
                .setNegativeButton("CANCELAR", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        ComplainDialog.this.getDialog().cancel();
                    }
                });

        reasonInput = (EditText) view.findViewById(R.id.shout_complain_reason);

        styleEditText(reasonInput);

        closeButton = view.findViewById(R.id.ic_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ComplainDialog.this.getDialog().cancel();
            }
        });

        return builder.create();
    }

    private void populateReasons() {

        // One radio button per reason, in list order; an empty list leaves the group empty with
        // nothing checked.
        for (int i = 0; i < reasons.size(); i++) {

            CompoundButton b = (CompoundButton) View.inflate(getActivity(), R.layout.custom_radio_button,
                                                       null);

            b.setTextColor(getResources().getColor(R.color.text_darkblue));
            b.setText(reasons.get(i));
            // The id doubles as the reason index, which the checked-change listener and the submit
            // handler rely on.
            b.setId(i);

            // The first reason is preselected so a choice exists before the user taps anything.
            if (i == 0) {

                b.setChecked(true);

                checkedIndex = i;
            }

            reasonGroup.addView(b);
        }

        reasonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // checkedIndex stays at the first reason, so any other choice is marked checked
                // again on its own button.
                if (checkedIndex != checkedId) {

                    CompoundButton button = (CompoundButton) reasonGroup.findViewById(checkedId);
                    button.setChecked(true);
                }
            }
        });
    }

    private void styleEditText(EditText editText) {

        // SRC_ATOP tints the background with the hint gray while keeping its shape.
        editText.getBackground()
                .setColorFilter(getResources().getColor(R.color.gray_hint),
                                PorterDuff.Mode.SRC_ATOP);

        // reflective access to the edittext cursor color
        try {
            // There is no public setter for the cursor drawable, so the private TextView field is
            // set by reflection; any failure leaves the default cursor.
            Field cursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            cursorDrawableRes.setAccessible(true);
            cursorDrawableRes.set(editText, R.drawable.cursor_color_gray);
        } catch (Exception ignored) {
        }
    }

    /**
     * The host activity is the only listener; attaching to one that does not implement
     * ComplainSubmitListener fails at once with ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as the listener so we can send events to it
            listener = (ComplainSubmitListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }
}
