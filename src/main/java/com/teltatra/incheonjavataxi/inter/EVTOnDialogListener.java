/*
 * Splits a dialog's end into two callbacks: a dismissal that may carry a command, and a
 * cancellation that never does. Each callback receives the dialog itself, so one listener can
 * serve several dialogs.
 */
package com.teltatra.incheonjavataxi.inter;

import com.teltatra.incheonjavataxi.fra.FragmentDRoot;
import com.teltatra.incheonjavataxi.item.ENUICallCmd;

/**
 * Told when a FragmentDRoot dialog closes. The command says how it closed (null when it closed
 * without a result, e.g. on a time-out).
 */
public interface EVTOnDialogListener {

    void EVTOnDismiss(FragmentDRoot dialog, ENUICallCmd callCmd);

    /**
     * Cancellation carries no ENUICallCmd.
     */
    void EVTOnCancel(FragmentDRoot dialog);
}
