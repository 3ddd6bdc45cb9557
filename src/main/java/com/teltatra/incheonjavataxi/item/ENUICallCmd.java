/*
 * Each command carries an explicit id from 1 to 4, separate from its ordinal, which runs from 0 to
 * 3.
 */
package com.teltatra.incheonjavataxi.item;

/**
 * What a closing dialog asks its call screen to do next; the screens compare these by id.
 */
public enum ENUICallCmd {
    /**
     * No constant stands for "closed without result"; EVTOnDismiss passes null for that case.
     */
    CMD_CALL_CANCEL_CLOSE(1),   // 배차 취소 창을 그냥 닫음
    CMD_CALL_CANCEL_REPORT(2),  // 배차 취소를 서버에 보고
    CMD_ALLOC_SUCCESS(3),       // 배차 성공
    CMD_ALLOC_FAIL(4);          // 배차 실패

    private final int nId;

    ENUICallCmd(int nId) {
        this.nId = nId;
    }

    public int getnId() {
        return nId;
    }
}
