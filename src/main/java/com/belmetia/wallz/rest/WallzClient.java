package com.belmetia.wallz.rest;

import retrofit.RestAdapter;

/**
 * Builds the REST client on the API's endpoint, which the system property wallz.endpoint sets.
 */
public class WallzClient {
    private static final String DEFAULT_ENDPOINT = "http://localhost:8080";
    private ApiService mApiService;

    public WallzClient() {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("wallz.endpoint", DEFAULT_ENDPOINT))
                .build();
        mApiService = restAdapter.create(ApiService.class);
    }

    public ApiService getApiService() {
        return mApiService;
    }
}
