/*
 * The enum has a single constant, so every stacked entry is CALL_PHONENAVI.
 */
package com.teltatra.incheonjavataxi.item;

/**
 * Which question a spoken answer belongs to. The call screens keep these on a stack while they
 * wait for the driver's answer.
 */
public enum ENRecogGroup {
    CALL_PHONENAVI      // 승객 통화 / 내비게이션
}
