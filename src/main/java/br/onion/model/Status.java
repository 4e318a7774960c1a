/*
 * Pairs an order status name with a color name and turns that color name into an Android color int
 * through string resources. Neither getter checks color for null, so both throw
 * NullPointerException when it is missing.
 */
package br.onion.model;

import android.content.Context;
import android.graphics.Color;

import br.onion.R;

public class Status {

    private String name;
    private String color;

    public Status(String name, String color) {
        this.name = name;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * Lowercases the stored name with the default locale and compares it with six known names, so
     * "Green" resolves to R.string.status_green. The matching resource string is passed to
     * Color.parseColor. Any unknown name falls back to the yellow resource.
     */
    public int getColor(Context context) {
        // blue, yellow, red, lightblue, green, grey
        if (color.toLowerCase().equals("blue")) {
            return Color.parseColor(context.getResources().getString(R.string.status_blue));
        } else if (color.toLowerCase().equals("yellow")) {
            return Color.parseColor(context.getResources().getString(R.string.status_yellow));
        } else if (color.toLowerCase().equals("red")) {
            return Color.parseColor(context.getResources().getString(R.string.status_red));
        } else if (color.toLowerCase().equals("lightblue")) {
            return Color.parseColor(context.getResources().getString(R.string.status_lightblue));
        } else if (color.toLowerCase().equals("green")) {
            return Color.parseColor(context.getResources().getString(R.string.status_green));
        } else if (color.toLowerCase().equals("grey")) {
            return Color.parseColor(context.getResources().getString(R.string.status_grey));
        } else {
            return Color.parseColor(context.getResources().getString(R.string.status_yellow));
        }
    }

    /**
     * Ignores the Context and returns the stored name lowercased, which is the same key that
     * getColor matches against.
     */
    public String getColorName(Context context) {
        return color.toLowerCase();
    }
}
