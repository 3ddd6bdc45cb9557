/*
 * Waits for the allocation outcome. onViewCreated arms a timeout on a main-looper handler, and
 * APPOnReceivePacket turns the deciding commands into a result. Both paths meet in doDismiss,
 * where the isClosing flag lets only the first one through. The stored command is read back by
 * FragmentDRoot.onDismiss through getDialogDissmissActionCmd, so it must be set before the dialog
 * dismisses. onDestroy empties the handler so no timeout fires after the dialog is gone.
 */
package com.teltatra.incheonjavataxi.fra;

import android.log.Log;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.teltatra.incheonjavataxi.R;
import com.teltatra.incheonjavataxi.item.ENUICallCmd;

import util.Logging;

/**
 * "배차 대기중" dialog shown after the driver accepts a call. It closes with CMD_ALLOC_SUCCESS on
 * 0xB8, with CMD_ALLOC_FAIL on 0xB0/0x70/0xB3, and with no result after WAIT_TIMEOUT_MS.
 */
public class FraDialogWaitAlloc extends FragmentDRoot {

    /**
     * 20000 ms is 20 s; if no deciding packet arrives by then, the dialog closes and reports a
     * null command.
     */
    static final long WAIT_TIMEOUT_MS = 20000;

    private ENUICallCmd mDismissCmd = null;
    private boolean isClosing = false;
    private final Handler mHANDLER = new Handler(Looper.getMainLooper());

    public static FraDialogWaitAlloc newInstance() {
        FraDialogWaitAlloc fragment = new FraDialogWaitAlloc();
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_wait_alloc, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Removing first keeps a single pending timeout when the view is created again for the
        // same fragment.
        mHANDLER.removeCallbacks(mRunnableTimeout);
        mHANDLER.postDelayed(mRunnableTimeout, WAIT_TIMEOUT_MS);
    }

    private final Runnable mRunnableTimeout = new Runnable() {
        @Override
        public void run() {
            Logging.TraceLog(getClass(), "FraDialogWaitAlloc timeout");
            doDismiss(null);
        }
    };

    /**
     * Stores how the wait ended and closes; state loss is allowed because a packet or the timer
     * can arrive while the activity is in the background. Only the first result counts.
     */
    private void doDismiss(ENUICallCmd cmd) {
        // Example: a 0xB8 arriving after a 0x70 has already closed the dialog is dropped here, so
        // the reported result stays CMD_ALLOC_FAIL.
        if (isClosing) return;
        isClosing = true;
        // Cancels the timer so a packet-driven close is not followed by a late timeout call.
        mHANDLER.removeCallbacks(mRunnableTimeout);
        // Stored before dismissing because onDismiss reads it through getDialogDissmissActionCmd.
        mDismissCmd = cmd;
        dismissAllowingStateLoss();
    }

    @Override
    public void APPOnReceivePacket(byte command, byte[] packetBuffer, String jsonString) {
        switch (command) {
            case (byte) 0xB8:
                Log.log(getClass(), "0xB8 배차 성공");
                doDismiss(ENUICallCmd.CMD_ALLOC_SUCCESS);
                break;

            case (byte) 0xB0:
            case (byte) 0x70:
            case (byte) 0xB3:
                // %02X prints the command as two upper-case hex digits, so (byte) 0xB3 logs as
                // "B3".
                Log.log(getClass(), "배차 실패 cmd " + String.format("%02X", command));
                doDismiss(ENUICallCmd.CMD_ALLOC_FAIL);
                break;

            // Other commands leave the dialog open and the timer running.
            default:
                break;
        }
    }

    @Override
    public ENUICallCmd getDialogDissmissActionCmd() {
        // Null while still waiting and after a timeout.
        return mDismissCmd;
    }

    @Override
    public void onDestroy() {
        // A null token removes every pending callback and message, including the timeout runnable.
        mHANDLER.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
