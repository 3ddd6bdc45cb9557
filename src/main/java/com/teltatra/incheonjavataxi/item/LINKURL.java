/*
 * Each constant pairs a page address with its title, the same two values
 * FragmentWebLink.newInstance takes.
 */
package com.teltatra.incheonjavataxi.item;

/**
 * Web pages the app opens, each with the title shown above it. The pages live on the web API
 * host.
 */
public enum LINKURL {
    SIGNUPpage("https://api.example/jvsignup_4.jsp", "회원 가입");

    private final String url;
    private final String title;

    LINKURL(String url, String title) {
        this.url = url;
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }
}
