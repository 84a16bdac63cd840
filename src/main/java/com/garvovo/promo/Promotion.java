/*
 * Holds the four fields of one server entry, read once in the constructor and exposed through
 * getters.
 */
package com.garvovo.promo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One promotion as the promotion server describes it.
 */
public class Promotion {
    private String name;
    private int priority;
    private String android_package;
    private String promoimage;

    /**
     * Every key is required: a missing one, or a priority that cannot be read as an int, throws
     * JSONException.
     */
    public Promotion(JSONObject json) throws JSONException {
        name = json.getString("name");
        priority = json.getInt("priority");
        android_package = json.getString("android_package");
        promoimage = json.getString("promoimage");
    }

    public String getName() {
        return name;
    }

    public int getPriority() {
        return priority;
    }

    public String getAndroid_package() {
        return android_package;
    }

    /**
     * The URL of the promotion's image.
     */
    public String getPromoimage() {
        return promoimage;
    }
}
