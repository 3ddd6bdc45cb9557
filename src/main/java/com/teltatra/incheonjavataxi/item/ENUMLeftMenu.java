/*
 * Declaration order is the menu order. NavigationDrawerFragment reports a row's position, so
 * inserting or moving a constant changes which item a position selects.
 */
package com.teltatra.incheonjavataxi.item;

/**
 * Items of the side menu in display order, each with its label.
 */
public enum ENUMLeftMenu {
    MYPROFILE("내 정보"),
    CALLLOG("콜 내역"),
    WAITZONE("대기 지역"),
    CONFIG("환경 설정"),
    CUSCENTER("고객 센터"),
    NOTICE("공지사항");

    private final String item;

    ENUMLeftMenu(String item) {
        this.item = item;
    }

    public String getItem() {
        return item;
    }
}
