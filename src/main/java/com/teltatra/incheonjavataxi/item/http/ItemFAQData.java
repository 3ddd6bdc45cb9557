/*
 * A read-only pair. Either text is null when the reply did not fill it.
 */
package com.teltatra.incheonjavataxi.item.http;

/**
 * One FAQ entry: a question and its answer.
 */
public class ItemFAQData {
    private String question;
    private String answer;

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }
}
