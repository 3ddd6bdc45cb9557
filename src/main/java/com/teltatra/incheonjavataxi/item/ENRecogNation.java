/*
 * Each constant carries a fixed int id, 0x100 to 0x103 in order, which getnId returns.
 */
package com.teltatra.incheonjavataxi.item;

/**
 * Spoken answers, sent to the screen handler as Message.what. The ids stay clear of the screens'
 * own events 0xFF00-0xFF03.
 */
public enum ENRecogNation {
    RECOG_OK(0x100),        // 수락
    RECOG_NO(0x101),        // 거절
    RECOG_PHONE(0x102),     // 승객 통화
    RECOG_NAVI(0x103);      // 내비게이션

    private final int nId;

    ENRecogNation(int nId) {
        this.nId = nId;
    }

    /**
     * Use this id rather than ordinal() as Message.what. The ordinals 0 to 3 would not match the
     * handler's ids.
     */
    public int getnId() {
        return nId;
    }
}
