/*
 * Confirm dialog with no behaviour of its own; its type lets the listener tell this question from
 * the other confirm dialogs.
 */
package com.teltatra.incheonjavataxi.fra;

import androidx.fragment.app.FragmentManager;

/**
 * 사용할 수 없는 앱이 설치되어 있음을 알리는 확인창.
 */
public class FraDialogConfirmForddenPackage extends FraDialogConfirm {

    public static FraDialogConfirmForddenPackage showDialogProgress(FragmentManager fm, String message) {
        return showDialog(fm, new FraDialogConfirmForddenPackage(), message);
    }
}
