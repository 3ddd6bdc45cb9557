/*
 * An immutable text-and-colour pair. The colour must be resolved, for example through
 * Resources.getColor, before it is given to a view as an actual colour value.
 */
package com.teltatra.incheonjavataxi.item;

/**
 * One piece of text with its colour. The colour is a colour resource id, not a colour value.
 */
public class ItemCallColor {
    private final String text;
    private final int color;

    public ItemCallColor(String text, int color) {
        this.text = text;
        this.color = color;
    }

    public String getText() {
        return text;
    }

    public int getColor() {
        return color;
    }
}
