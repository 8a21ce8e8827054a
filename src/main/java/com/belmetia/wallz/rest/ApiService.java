/*
 * Declares the site's endpoints in the Retrofit 1 asynchronous style. Each method returns void and
 * hands the JSON array, parsed by Gson into a list of Post or Image, to its Callback.
 */
package com.belmetia.wallz.rest;

import com.belmetia.wallz.rest.model.Image;
import com.belmetia.wallz.rest.model.Post;

import java.util.List;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * The site's JSON API. Post lists are paged from page 1; popular images come in one list.
 */
public interface ApiService {
    @GET("/api/recent")
    void getRecent(@Query("page") int page, Callback<List<Post>> callback);

    @GET("/api/popular")
    void getPopular(Callback<List<Image>> callback);

    @GET("/api/featured")
    void getFeatured(@Query("page") int page, Callback<List<Post>> callback);

    @GET("/api/search")
    void search(@Query("q") String query, @Query("page") int page,
                Callback<List<Post>> callback);

    /**
     * Retrofit URL-encodes the category into the path segment, and the page goes into the query
     * string.
     */
    @GET("/api/category/{category}")
    void getByCategory(@Path("category") String category, @Query("page") int page,
                       Callback<List<Post>> callback);
}
