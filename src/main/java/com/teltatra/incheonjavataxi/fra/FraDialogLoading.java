/*
 * The awaited command byte travels in the arguments and is read in onCreate; each packet the host
 * forwards to APPOnReceivePacket is compared with it. A main-thread handler runs the timeout,
 * which starts when the view is created and is cancelled on a matching reply or in onDestroy.
 * showDialogProgress first dismisses any fragment under TAG, so only one spinner shows at a time.
 */
package com.teltatra.incheonjavataxi.fra;

import android.log.Log;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.teltatra.incheonjavataxi.R;
import com.teltatra.incheonjavataxi.item.ENUICallCmd;

/**
 * Translucent spinner shown while waiting for the reply to one command. It closes itself when a
 * packet with that command arrives or after TIMEOUT_MS.
 */
public class FraDialogLoading extends FragmentDRoot {

    public static final String TAG = "FraDialogLoading";
    public static final String PARAM = "calldataparam";
    /**
     * The spinner closes after 5 seconds without a matching reply.
     */
    static final long TIMEOUT_MS = 5000;

    /**
     * Stays 0 when there are no arguments; then only a packet with command 0 closes the spinner
     * before the timeout.
     */
    private byte cmdOrder;
    private final Handler mHANDLER = new Handler(Looper.getMainLooper());

    private final Runnable mRunnableTimeout = new Runnable() {
        @Override
        public void run() {
            Log.log(getClass(), "FraDialogLoading timeout");
            dismissAllowingStateLoss();
        }
    };

    /**
     * Closes a spinner still showing, then shows a new one that waits for the reply to cmd.
     */
    public static FraDialogLoading showDialogProgress(FragmentManager fm, byte cmd) {
        Fragment prev = fm.findFragmentByTag(TAG);
        if (prev instanceof DialogFragment) {
            ((DialogFragment) prev).dismissAllowingStateLoss();
        }

        FraDialogLoading f = new FraDialogLoading();
        Bundle args = new Bundle();
        args.putByte(PARAM, cmd);
        f.setArguments(args);
        // The translucent theme lets the screen below show through around the spinner.
        f.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
        f.show(fm, TAG);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            cmdOrder = getArguments().getByte(PARAM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_loading, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView imageLoading = (ImageView) view.findViewById(R.id.imageLoading);
        Animation rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
        // The rotation repeats without end and stops only when the view goes away.
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        imageLoading.startAnimation(rotateAnimation);

        // Removing the old timer first means a recreated view restarts the 5-second window instead
        // of running two timers.
        mHANDLER.removeCallbacks(mRunnableTimeout);
        mHANDLER.postDelayed(mRunnableTimeout, TIMEOUT_MS);
    }

    @Override
    public void APPOnReceivePacket(byte command, byte[] packetBuffer, String jsonString) {
        // Any other command is ignored and the spinner keeps waiting.
        if (command == cmdOrder) {
            // %02X prints the byte as two unsigned hex digits; for example, a byte of -72 prints
            // "B8".
            Log.log(getClass(), "reply " + String.format("%02X", command));
            mHANDLER.removeCallbacks(mRunnableTimeout);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public ENUICallCmd getDialogDissmissActionCmd() {
        // This dialog never reports a dismiss action to the host.
        return null;
    }

    @Override
    public void onDestroy() {
        // Drops the pending timeout, so it cannot call dismiss after the fragment is destroyed.
        mHANDLER.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
