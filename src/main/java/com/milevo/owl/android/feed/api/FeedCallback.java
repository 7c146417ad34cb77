package com.milevo.owl.android.feed.api;

import com.google.gson.JsonArray;

import java.util.List;

/**
 * Receives one request's outcome. onError can fire several times, once per error key.
 */
public interface FeedCallback {

    /**
     * When API request is successful
     */
    void onSuccess(JsonArray json);

    /**
     * When API request has any internal error
     *
     * @param errors error message
     */
    void onError(String key, List<String> errors);
}
