package com.belmetia.wallz.rest.model;

import com.google.gson.annotations.SerializedName;

/**
 * A post of the site: its name and its HTML content, whose first image is the wallpaper.
 */
public class Post {
    @SerializedName("name")
    private String mName;
    @SerializedName("content")
    private String mContent;

    public String getName() {
        return mName;
    }

    public String getContent() {
        return mContent;
    }
}
