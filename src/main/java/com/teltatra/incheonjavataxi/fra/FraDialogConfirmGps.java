/*
 * Confirm dialog with no behaviour of its own; its type lets the listener tell the GPS question
 * from the other confirm dialogs.
 */
package com.teltatra.incheonjavataxi.fra;

import androidx.fragment.app.FragmentManager;

/**
 * GPS가 꺼져 있을 때 띄우는 확인창 (FragmentLogin: OK → 위치 설정 화면, 취소 → 앱 종료).
 */
public class FraDialogConfirmGps extends FraDialogConfirm {

    public static FraDialogConfirmGps showDialogProgress(FragmentManager fm, String message) {
        return showDialog(fm, new FraDialogConfirmGps(), message);
    }
}
