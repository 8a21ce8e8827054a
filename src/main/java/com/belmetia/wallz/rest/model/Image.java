package com.belmetia.wallz.rest.model;

import com.google.gson.annotations.SerializedName;

/**
 * A popular image: its name and the URL of the picture.
 */
public class Image {
    @SerializedName("name")
    private String mName;
    @SerializedName("image_url")
    private String mImageUrl;

    public String getName() {
        return mName;
    }

    public String getImageUrl() {
        return mImageUrl;
    }
}
