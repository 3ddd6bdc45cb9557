/*
 * Shows the call-allocation failure notice, speaks it through the listener's TTS call, and closes
 * after 5 seconds or when OK is pressed. The timer is a Runnable posted with a 5000 ms delay on
 * mHANDLER; when it runs it sends EVT_CLOSE to the same handler, whose handleMessage dismisses.
 * Both OK and onDestroy remove the runnable and all pending messages so no close fires later, and
 * each dismissal is passed on to a parent fragment that listens for it.
 */
package com.teltatra.incheonjavataxi.fra;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.teltatra.incheonjavataxi.R;
import com.teltatra.incheonjavataxi.item.ENUICallCmd;
import com.teltatra.incheonjavataxi.util.UI;

import util.Logging;

public class FragmentCallFail extends FragmentDRoot implements View.OnClickListener,
        DialogInterface.OnDismissListener {

    public static final String PARAM_CMD = "paramcommand";
    /**
     * Private message code, matched only in mHANDLER.
     */
    static final int EVT_CLOSE = 0xff01;

    /**
     * Stores the string under PARAM_CMD and sets the no-title style.
     */
    public static FragmentCallFail newInstance(String arg) {

        FragmentCallFail fr = new FragmentCallFail();
        fr.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_NoTitleBar);

        Bundle bundle = new Bundle();
        bundle.putString(PARAM_CMD, arg);

        fr.setArguments(bundle);
        return fr;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_call_fail, container, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the layout in place: the old children go, a fresh inflate is added to the root,
        // and the click and text bindings are redone because they belonged to the removed views;
        // TTS is not repeated, as onViewCreated does not run again.
        ViewGroup vg = (ViewGroup) getView();
        vg.removeAllViewsInLayout();
        vg.addView(onCreateView(getActivity().getLayoutInflater(), vg, null));
        UI.bindOnClickEvent(getView(), R.id.buttonCallFailOk, this);
        UI.bindTypePaceArray(getView(), R.id.textViewFailClose5, R.id.textViewFailCloseReason, R.id.textViewFailCloseReasonTitle, R.id.textViewFailCloseReasonFail);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UI.bindOnClickEvent(getView(), R.id.buttonCallFailOk, this);

        UI.bindTypePaceArray(getView(), R.id.textViewFailClose5, R.id.textViewFailCloseReason, R.id.textViewFailCloseReasonTitle, R.id.textViewFailCloseReasonFail);
        // Speaks once each time the view is created, through the listener from getmListener.
        getmListener().OnFragmentTTSSpeak(getString(R.string.tts_speak_call_alloc_fail));
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the fragment.
     */
    Handler mHANDLER = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case EVT_CLOSE:
                    dismissAllowingStateLoss();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts the 5000 ms close timer from the UI thread once the activity is ready.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                try {
                    mHANDLER.postDelayed(mRunnableCountDown, 5000);
                } catch (Exception e) {
                    Logging.TraceLog(this.getClass(), "onActivityCreated thread Except " + e.getMessage());
                }
            }
        });
    }

    Runnable mRunnableCountDown = new Runnable() {
        @Override
        public void run() {
            // Closing goes through a handler message rather than a direct dismiss, so
            // removeCallbacksAndMessages(null) can also drop a close that is already queued.
            mHANDLER.sendEmptyMessage(EVT_CLOSE);
        }
    };


    @Override
    public void APPOnReceivePacket(byte command, byte[] packetBuffer, String jsonString) {

    }

    @Override
    public void onDestroy() {

        // Stops the timer so a late close does not run on a destroyed fragment.
        if (mHANDLER != null) {
            mHANDLER.removeCallbacks(mRunnableCountDown);
            mHANDLER.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);
        // getParentFragment is null for a top-level dialog, and the instanceof check is then
        // false, so nothing is forwarded.
        final Fragment parent = getParentFragment();
        if (parent instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) parent).onDismiss(dialog);
        }
    }

    @Override
    public ENUICallCmd getDialogDissmissActionCmd() {
        return null;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.buttonCallFailOk:
                if (mHANDLER != null) {
                    mHANDLER.removeCallbacks(mRunnableCountDown);
                    mHANDLER.removeCallbacksAndMessages(null);
                }
                dismissAllowingStateLoss();
                break;
        }

    }
}
