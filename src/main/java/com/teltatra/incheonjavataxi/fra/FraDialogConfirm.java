/*
 * Base of the confirm dialogs: each subclass only adds a static show method that passes a new
 * instance of itself to showDialog. The message travels in the arguments bundle and so survives
 * recreation, while the listener is a plain field that the caller sets after showing; after
 * recreation it is null, and a click then only closes the dialog. All subclasses share TAG, so
 * showing any confirm dialog closes the one before it, and at most one is up at a time.
 */
package com.teltatra.incheonjavataxi.fra;

import android.log.Log;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.teltatra.incheonjavataxi.R;

/**
 * Two-button confirm dialog (OK / Cancel) with a message. A click is reported to the
 * FraDialogEventListener with the button's id, then the dialog closes. Shown with the tag
 * "FraDialogConfirm", which the screens look up to close it.
 */
public class FraDialogConfirm extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "FraDialogConfirm";
    static final String PARAM_MESSAGE = "message";

    /**
     * Told which button of a confirm dialog was pressed.
     */
    public interface FraDialogEventListener {
        /**
         * callId is the clicked view's id (buttonConfirmOK or buttonConfirmCancel); this class
         * always passes null as callData.
         */
        void CrayonEventDialogFra(Fragment fraDialog, View v, int callId, Object callData);
    }

    private FraDialogEventListener mFraDialogEventListener;

    /**
     * Puts the message into the dialog's arguments, closes a confirm dialog still showing and
     * shows this one under TAG.
     */
    static <T extends FraDialogConfirm> T showDialog(FragmentManager fm, T dialog, String message) {
        Bundle args = new Bundle();
        args.putString(PARAM_MESSAGE, message);
        dialog.setArguments(args);
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        // Finding the earlier dialog by the shared TAG lets a new confirm of any subclass replace
        // it instead of stacking on top.
        Fragment prev = fm.findFragmentByTag(TAG);
        if (prev instanceof DialogFragment) {
            ((DialogFragment) prev).dismissAllowingStateLoss();
        }
        dialog.show(fm, TAG);
        return dialog;
    }

    public void setFraDialogEventListener(FraDialogEventListener listener) {
        mFraDialogEventListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_confirm, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without arguments the text is set to null, which a TextView shows as empty.
        String message = getArguments() != null ? getArguments().getString(PARAM_MESSAGE) : null;
        ((TextView) view.findViewById(R.id.textConfirmMessage)).setText(message);
        view.findViewById(R.id.buttonConfirmOK).setOnClickListener(this);
        view.findViewById(R.id.buttonConfirmCancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Log.log(getClass(), "onClick " + v.getId());
        // The listener runs before the dismiss, while the dialog is still attached.
        if (mFraDialogEventListener != null) {
            mFraDialogEventListener.CrayonEventDialogFra(this, v, v.getId(), null);
        }
        dismissAllowingStateLoss();
    }
}
