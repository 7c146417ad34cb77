package com.milevo.owl.android.feed.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Owl-mate api
 */
public class OwlMateApi {

    private static final String TAG = "Feed." + OwlMateApi.class.getName();

    /**
     * The context is stored only when the first getInstance call builds the instance. Later calls
     * keep that first context.
     */
    private static OwlMateApi self;
    private static Context context;

    private static final String API_BASE_URL = System.getProperty("owl.api.url", "https://feed-api.example/api");
    private static final String API_VERSION = "/v1";

    private static final String apiAuth = API_BASE_URL + API_VERSION + "/auth";
    private static final String apiHoot = API_BASE_URL + API_VERSION + "/hoot";
    private static final String apiHiss = API_BASE_URL + API_VERSION + "/hiss";

    /**
     * The context passed on later calls is ignored. Call this before auth, hiss or hoot, because
     * they build requests from the stored context.
     */
    public static OwlMateApi getInstance(Context context) {
        if (self == null) {
            self = new OwlMateApi(context);
        }
        return self;
    }

    public static Context getContext() {
        return context;
    }

    private OwlMateApi(Context ctx) {
        context = ctx;
    }

    /**
     * Transport failures reach the callback under key "server_error" with the exception's message.
     * HTTP responses go through handleResponse.
     */
    public static void auth(String body, final FeedCallback callback) {
        try {
            Ion.with(getContext())
                    .load("POST", apiAuth)
                    .addHeader("Content-Type", "text/plain")
                    .setStringBody(body)
                    .asString().withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            if (e == null) {
                                handleResponse(result, callback);
                            } else {
                                e.printStackTrace();
                                Log.e(TAG, "Post request exception:" + e.toString());
                                callback.onError("server_error", Arrays.asList(e.getLocalizedMessage()));
                            }
                        }
                    });
        } catch (Exception e) {
            // Only failures while building the request land here, and the callback is not invoked
            // for them.
            e.printStackTrace();
        }
    }

    public static void hiss(final FeedCallback callback) {
        try {
            Ion.with(getContext())
                    .load("GET", apiHiss)
                    .asString().withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            if (e == null) {
                                handleResponse(result, callback);
                            } else {
                                Log.e(TAG, "Get request exception:" + e.toString());
                                callback.onError("server_error", Arrays.asList(e.getLocalizedMessage()));
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * token is sent unchanged as the Authorization header value.
     */
    public static void hoot(String body, String token, final FeedCallback callback) {
        try {
            Ion.with(getContext())
                    .load("POST", apiHoot)
                    .addHeader("content-type", "text/plain")
                    .addHeader("Authorization", token)
                    .setStringBody(body)
                    .asString().withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            if (e == null) {
                                handleResponse(result, callback);
                            } else {
                                Log.e(TAG, "Post request exception:" + e.toString());
                                callback.onError("server_error", Arrays.asList(e.getLocalizedMessage()));
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 내부로직에 접근하는 부분
     */

    private static void handleResponse(Response<String> response, FeedCallback callback) {

        // Status 400 and above goes to catchError. Anything below 400, including 3xx, is parsed
        // as a success body.
        if (response.getHeaders().code() >= 400) {
            catchError(response, callback);

        } else {
            //Success
            try {
                // A body cut short arrives as a null result.
                String data = response.getResult() == null ? "" : new String(response.getResult().getBytes(), "UTF-8");
                JsonElement jsonElement = new Gson().fromJson(data, JsonElement.class);

                // onSuccess always receives an array. A single object such as {"a":1} arrives
                // as [{"a":1}]. An empty or cut body, or a bare value, is a parse error.
                if (jsonElement != null && jsonElement.isJsonArray()){
                    callback.onSuccess(jsonElement.getAsJsonArray());
                } else if (jsonElement != null && jsonElement.isJsonObject()){
                    callback.onSuccess(jsonObjectToArray(jsonElement.getAsJsonObject()));
                } else {
                    callback.onError("parse_error", Arrays.asList("not a json object or array"));
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // The "parse_error" key separates decoding failure from server-reported
                // errors.
                callback.onError("parse_error", Arrays.asList("can't parse utf8"));
            } catch (JsonParseException e) {
                e.printStackTrace();
                callback.onError("parse_error", Arrays.asList("can't parse json"));
            }
        }
    }

    /**
     * Put detail error information into error object
     *
     * @param response callback error data
     */
    private static void catchError(Response<String> response, FeedCallback callback) {

        // Get Error information from server
        JsonObject json = null;
        try {
            json = new Gson().fromJson(response.getResult(), JsonObject.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        }

        // Catch Error Message
        if (json == null) {
            // With no body, or one that is not a JSON object, the HTTP status message becomes the
            // only error, under key "server_error".
            callback.onError("server_error", Arrays.asList(response.getHeaders().message()));

        } else {
            // Each top-level key produces its own onError call. {"name":["x","y"],"code":"z"}
            // calls it twice: name with [x, y], then code with [z].
            Set<Map.Entry<String, JsonElement>> entries = json.entrySet();
            for (Map.Entry<String, JsonElement> entry : entries) {
                if (entry.getValue().isJsonArray()) {
                    callback.onError(entry.getKey(), jsonArrayToList(entry.getValue().getAsJsonArray()));
                } else {
                    // Any other value becomes a one-element list.
                    callback.onError(entry.getKey(), Collections.singletonList(asString(entry.getValue())));
                }
            }
        }
    }


    /**
     * Wraps one object as a one-element array.
     */
    private static JsonArray jsonObjectToArray(JsonObject jsonObject) {
        JsonArray jsonArray = new JsonArray();
        jsonArray.add(jsonObject);
        return jsonArray;
    }

    private static List<String> jsonArrayToList(JsonArray values) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            JsonElement subValue = values.get(i);
            list.add(asString(subValue));
        }
        return list;
    }

    /**
     * A string or number as is; null, an object or an array as its JSON text.
     */
    private static String asString(JsonElement value) {
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }
}
