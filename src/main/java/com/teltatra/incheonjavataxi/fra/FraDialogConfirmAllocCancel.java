/*
 * Confirm dialog with no behaviour of its own; its type tells the listener which question the
 * buttons answered.
 */
package com.teltatra.incheonjavataxi.fra;

import androidx.fragment.app.FragmentManager;

/**
 * 받은 콜을 거절할지 묻는 확인창.
 */
public class FraDialogConfirmAllocCancel extends FraDialogConfirm {

    public static FraDialogConfirmAllocCancel showDialogProgress(FragmentManager fm, String message) {
        return showDialog(fm, new FraDialogConfirmAllocCancel(), message);
    }
}
