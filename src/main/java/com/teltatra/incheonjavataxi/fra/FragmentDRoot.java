/*
 * Shared base for packet-driven dialogs. Between onAttach and onDetach it keeps the host as
 * interaction listener, and it resolves the host as packet sender on each call. On dismiss or
 * cancel it reports to an EVTOnDialogListener that whoever shows the dialog must set. Subclasses
 * supply the packet handler and the result command that the dismiss report carries.
 */
package com.teltatra.incheonjavataxi.fra;

import android.content.Context;
import android.content.DialogInterface;
import android.log.Log;

import androidx.fragment.app.DialogFragment;

import com.teltatra.incheonjavataxi.inter.EVTOnDialogListener;
import com.teltatra.incheonjavataxi.item.ENUICallCmd;
import com.brivaza.aidl.OnRemoteServiceListener;

/**
 * Base of the dialogs that receive packets. On dismiss it tells its EVTOnDialogListener how it
 * closed (getDialogDissmissActionCmd), on cancel that it was cancelled.
 */
public abstract class FragmentDRoot extends DialogFragment {

    private OnFragmentInteractionListener mListener;
    /**
     * Set only through setEvtOnDialogListener and kept in this instance alone; while it is null,
     * dismiss and cancel report nothing.
     */
    private EVTOnDialogListener mEvtOnDialogListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves mListener null.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void setEvtOnDialogListener(EVTOnDialogListener listener) {
        mEvtOnDialogListener = listener;
    }

    /**
     * The host activity, set in onAttach; null before attach and after detach.
     */
    public OnFragmentInteractionListener getmListener() {
        return mListener;
    }

    /**
     * The host activity as packet sender, or null when it is not one.
     */
    public OnRemoteServiceListener getRemoteServiceListener() {
        // Checked on every call, so the result is null while detached, when getActivity() is null.
        if (getActivity() instanceof OnRemoteServiceListener) {
            return (OnRemoteServiceListener) getActivity();
        }
        return null;
    }

    public abstract void APPOnReceivePacket(byte command, byte[] packetBuffer, String jsonString);

    /**
     * How the dialog closed, handed to the listener on dismiss; null = no result.
     */
    public abstract ENUICallCmd getDialogDissmissActionCmd();

    /**
     * Connection state JSON from the service; only logged here.
     */
    public void APPAlertUISate(String debugString) {
        Log.log(getClass(), "APPAlertUISate " + debugString);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mEvtOnDialogListener != null) {
            // Runs on every dismiss, including one that follows a cancel, so a cancelled dialog
            // reports EVTOnCancel and then EVTOnDismiss.
            mEvtOnDialogListener.EVTOnDismiss(this, getDialogDissmissActionCmd());
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mEvtOnDialogListener != null) {
            // Reached when a cancelable dialog is closed by back or an outside tap; the dialogs
            // that call setCancelable(false) are not closed this way.
            mEvtOnDialogListener.EVTOnCancel(this);
        }
    }
}
