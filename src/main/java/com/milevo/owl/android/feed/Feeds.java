/*
 * Collects a device data snapshot from DevicePrint and sends it to the OwlMate API as a
 * hybrid-encrypted request, using a JWT kept in shared preferences. After simpleInit, a
 * single-thread timer sends a snapshot every minute while the app is in the foreground, and once
 * per stay in the background. The event methods fill the shared event properties on their own
 * threads and send at once. Every send passes through processFeed, which first obtains or renews
 * the token and then posts the snapshot with sendHootMessage. getRequestBodyMessage encrypts each
 * body with a new AES key, and that key is RSA-encrypted with the public key fetched by
 * requestHissToken.
 */
package com.milevo.owl.android.feed;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.auth0.android.jwt.JWT;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.milevo.owl.android.feed.api.FeedCallback;
import com.milevo.owl.android.feed.api.OwlMateApi;
import com.milevo.owl.android.feed.data.properties.DevicePrint;
import com.milevo.owl.android.feed.data.properties.sources.AccountProperties;
import com.milevo.owl.android.feed.data.properties.sources.EventProperties;
import com.milevo.owl.android.feed.encrypt.AESCipher;
import com.milevo.owl.android.feed.encrypt.CipherHelper;
import com.milevo.owl.android.feed.encrypt.RSACipher;
import com.milevo.owl.android.feed.listener.MainActivityEventListener;
import com.milevo.owl.android.feed.persistent.SharedPreferencesStore;

import java.security.PublicKey;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Feeds {
    /**
     * Preference keys for the JWT and the RSA public key, both stored in the FEED_PREF_FILE store
     * so they outlast a restart.
     */
    private static final String JWT_TOKEN = "jwt_token";
    private static final String RSA_PUBLIC_KEY = "rsa_public_key";
    private static final String FEED_PREF_FILE = "prefs_token";

    public static final String TAG = "Feed." + Feeds.class.getSimpleName();

    /**
     * The first timer run comes 10 seconds after init, and each later run starts 60 seconds after
     * the previous run ends.
     */
    private static final long TIMER_INIT_DELAY_IN_SECONDS = 10;
    private static final long TIMER_DELAY_IN_SECONDS = 60;

    private SharedPreferencesStore preferences;
    private OwlMateApi api;
    private DevicePrint blackBox;
    private Context context;

    /**
     * The string fields start empty rather than null, so the length and isEmpty checks below work
     * before init or before any server reply.
     */
    protected String deviceId = "";
    protected String appKey = "";
    protected String nestId = "";
    /**
     * In-memory JWT. It is loaded lazily from preferences by isInvalidToken and replaced by
     * requestAuthToken.
     */
    protected String token = "";
    protected String publicKey = "";

    private MainActivityEventListener mainActivityEventListener;
    /**
     * Set once a snapshot has been sent for the current background period, so the timer does not
     * resend until the app returns to the foreground.
     */
    private SynchronizedBooleanData backgroundDone;
    private ScheduledExecutorService timerService;

    Feeds() {
    }


    /**
     * A boolean guarded by the instance monitor, so the timer thread and the caller of onStop see
     * each other's writes.
     */
    protected class SynchronizedBooleanData {
        private boolean val;

        public SynchronizedBooleanData(boolean val) {
            this.val = val;
        }

        public synchronized void setVal(boolean val) {
            this.val = val;
        }

        public synchronized boolean getVal() {
            return val;
        }
    }

    /**
     * Holder class: the JVM creates the single Feeds instance the first time sharedInstance is
     * called, and class initialisation makes that happen once.
     */
    private static class SingletonHolder {
        static final Feeds instance = new Feeds();
    }

    public static Feeds sharedInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Must be called before any other method, because it creates the activity listener that init,
     * the timer and onStop depend on. It returns the shared instance once initialised.
     */
    public Feeds simpleInit(Activity act, String appKey) {

        boolean apiSupportsLifecycleCallbacks = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

        if (apiSupportsLifecycleCallbacks) {
            // The listener has to exist before init runs, since init registers application
            // properties on it and the timer polls its foreground and background state.
            mainActivityEventListener = new MainActivityEventListener(act, appKey);
            mainActivityEventListener.resolve();

            return Feeds.sharedInstance().init(act.getApplicationContext(), appKey);
        }
        else {
            throw new IllegalStateException("You can't use automatedInit with Android SDK version <= 13 (ICE_CREAM_SANDWICH)");
        }
    }

    /**
     * Validates the arguments, loads the preference store, API client, device and nest ids and the
     * device-print collector, and then starts the timer. Calling it again starts another timer.
     */
    private synchronized Feeds init(Context context, String appKey) {
        if (context == null) throw new IllegalArgumentException("valid context is required");
        if (appKey == null || appKey.length() == 0) throw new IllegalArgumentException("valid appKey is required");

        this.context = context;
        this.appKey = appKey;

        this.preferences = new SharedPreferencesStore(context, FEED_PREF_FILE, false);

        this.api = OwlMateApi.getInstance(context);

        deviceId = FeedObserver.getDeviceId(context);
        nestId = FeedObserver.getNestId(context);
        blackBox = DevicePrint.getBlackbox(context);

        // Lets the application properties collector receive activity lifecycle events.
        mainActivityEventListener.addListener(DevicePrint.applicationProperties);

        backgroundDone = new SynchronizedBooleanData(false);

        timerService = Executors.newSingleThreadScheduledExecutor();
        timerService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // Background and not yet sent: send one snapshot and raise the flag, so later
                // ticks in the background do nothing. For example, if the app is backgrounded at
                // 0s, the tick at 60s sends, and the ticks at 120s and later skip until the app is
                // foregrounded again.
                if(mainActivityEventListener.isBackground() && backgroundDone.getVal() == false) {
                    processFeed();

                    backgroundDone.setVal(true);
                }
                else if(mainActivityEventListener.isForeground()) {
                    onTimer();

                    backgroundDone.setVal(false);
                }
            }
        }, TIMER_INIT_DELAY_IN_SECONDS, TIMER_DELAY_IN_SECONDS, TimeUnit.SECONDS);

        return this;
    }

    /**
     * Does nothing if the device print has no account property collector.
     */
    public void setUserId(final String userId) {
        final AccountProperties accountProperties = blackBox.getAccountProperty();
        if(accountProperties != null) {
            accountProperties.setUserId(userId);
        }
    }

    /**
     * Runs on a new thread so the caller is not blocked by encryption or the network. The lock on
     * the shared event object keeps two concurrent events from overwriting each other's fields
     * before processFeed reads them.
     */
    public void loginEvent(final String loginSeq) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                EventProperties eventProperties = blackBox.getEventProperty();
                if(eventProperties != null) {
                    synchronized (eventProperties.event) {
                        // Clears the fields of any earlier event, so a login snapshot carries no
                        // leftover transaction or mileage numbers.
                        eventProperties.event.reset();

                        eventProperties.event.setKind("login");
                        eventProperties.event.setLogin_seq_num(loginSeq);

                        processFeed();
                    }
                }
            }
        });

        thread.start();
    }

    /**
     * Same pattern as loginEvent, but records a transaction with its transaction, order and
     * mileage sequence numbers.
     */
    public void transactionEvent(final String transSeq, final String orderSeq, final String mileSeq) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                EventProperties eventProperties = blackBox.getEventProperty();
                if(eventProperties != null) {
                    synchronized (eventProperties.event) {
                        eventProperties.event.reset();

                        eventProperties.event.setKind("transaction");
                        eventProperties.event.setTrans_seq_num(transSeq);
                        eventProperties.event.setOrder_seq_num(orderSeq);
                        eventProperties.event.setMilg_seq_num(mileSeq);

                        processFeed();
                    }
                }
            }
        });

        thread.start();
    }

    /**
     * Same pattern as loginEvent, with kind "mileage" and only the mileage sequence number set.
     */
    public void mileageEvent(final String milgSeq) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                EventProperties eventProperties = blackBox.getEventProperty();
                if(eventProperties != null) {
                    synchronized (eventProperties.event) {
                        eventProperties.event.reset();

                        eventProperties.event.setKind("mileage");
                        eventProperties.event.setMilg_seq_num(milgSeq);
                        processFeed();
                    }
                }
            }
        });

        thread.start();
    }

    /**
     * Same pattern as loginEvent, with kind "remit" and the remittance sequence number.
     */
    public void remitEvent(final String sndmSeq) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                EventProperties eventProperties = blackBox.getEventProperty();
                if(eventProperties != null) {
                    synchronized (eventProperties.event) {
                        eventProperties.event.reset();

                        eventProperties.event.setKind("remit");
                        eventProperties.event.setSndm_seq_num(sndmSeq);
                        processFeed();
                    }
                }
            }
        });

        thread.start();
    }

    public synchronized void onStart() {
        Log.d(TAG, "onStart");
        // Fetches the RSA public key early, so getRequestBodyMessage usually has one before the
        // first send.
        requestHissToken();
    }

    public synchronized void onStop() {
        // Only when no activity remains does it send at once and mark the background send as done.
        // This keeps the next timer tick from sending a second snapshot.
        if (mainActivityEventListener.getActivityCount() == 0) {
            processFeed();

            backgroundDone.setVal(true);
        }
    }

    protected synchronized void onTimer() {
        processFeed();
    }


    /**
     * Side effect: if the in-memory token is empty, it is loaded from preferences. The result is
     * true only when both the memory copy and the stored copy are empty or absent.
     */
    private boolean isInvalidToken() {
        boolean isInvalid = false;

        if (TextUtils.isEmpty(token)) {
            token = preferences.get(JWT_TOKEN);

            if (!preferences.contains(JWT_TOKEN) || TextUtils.isEmpty(preferences.get(JWT_TOKEN))) {
                isInvalid = true;
            }
        }

        return isInvalid;
    }

    /**
     * Uses zero leeway, so a token counts as expired from its exp time onward. A token that fails
     * to parse is treated as not expired and is sent as is.
     */
    private boolean isExpiredToken() {
        if(TextUtils.isEmpty(token)) return false;

        boolean isExpired = false;
        try {
            JWT jwt = new JWT(token);
            if(jwt.isExpired(0)) {
                isExpired = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isExpired;
    }

    /**
     * Serialises the collected properties with nulls kept, so absent values still appear as JSON
     * null keys. It then resets the collector, so the next snapshot starts fresh.
     */
    private void sendBlackBox() {
        Map<String, Object> info = blackBox.retrieve(nestId, deviceId, appKey);

        Gson gson = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
        String plainText = gson.toJson(info);

        sendHootMessage(plainText);

        blackBox.reset();
    }

    /**
     * Synchronized so the timer, onStop and the event threads do not interleave token refresh and
     * sending. When no valid token exists, the send waits until the auth request calls back.
     */
    private synchronized void processFeed() {
        if (isInvalidToken()) {
            Log.w(TAG, "token does not exist!!");

            requestAuthToken(new FeedCallback() {
                @Override
                public void onSuccess(JsonArray resultArr) {
                    sendBlackBox();
                }

                @Override
                public void onError(String errorMessage, List<String> errorTags) { }
            });
        }
        else if(isExpiredToken()) {
            Log.d(TAG, "token is expired");

            requestAuthToken(new FeedCallback() {
                @Override
                public void onSuccess(JsonArray resultArr) {
                    sendBlackBox();
                }

                @Override
                public void onError(String errorMessage, List<String> errorTags) { }
            });
        }
        else {
            sendBlackBox();
        }
    }

    /**
     * The auth body carries app key, nest id, OS and device id and is encrypted without
     * compression. If no public key is available yet, the body comes back empty, the request is
     * skipped and the callback never fires.
     */
    private void requestAuthToken(final FeedCallback callback) {
        Log.d(TAG, "requestAuthToken");

        JsonObject json = new JsonObject();

        json.addProperty("appkey", appKey);
        json.addProperty("nestId", nestId);
        json.addProperty("os", "android");
        json.addProperty("deviceId", deviceId);

        String requestMessage = getRequestBodyMessage(json.toString(), false);

        if(requestMessage.length() == 0) {
            Log.w(TAG, "Failed to get body message");
            return;
        }

        api.auth(requestMessage, new FeedCallback() {
            @Override
            public void onSuccess(JsonArray resultArr) {
                JsonObject resultObj;
                String status;
                String message;

                try {
                    // Reads only the first element of the response array, which must hold a status
                    // and a message field.
                    resultObj = resultArr.get(0).getAsJsonObject();
                    status = resultObj.get("status").getAsString();

                    if (status.equalsIgnoreCase("OK")) {
                        // On OK the message is the JWT. It is cached in memory and in preferences
                        // before its nestId claim replaces the current nest id.
                        token = resultObj.get("message").getAsString();
                        preferences.put(JWT_TOKEN, token);

                        if (token.length() > 0) {
                            JWT jwt = new JWT(token);

                            nestId = jwt.getClaim("nestId").asString();
                            // A non-empty nestId claim is also persisted through FeedObserver, so
                            // the next init reads the same nest id.
                            if (nestId.length() > 0) {
                                // Store nestId
                                FeedObserver.setNestId(context, nestId);
                            }
                        }
                    } else {
                        message = resultObj.get("message").getAsString();
                        Log.w(TAG, status + " , " + message);
                    }

                    // The caller's onSuccess runs for any response that parses, whatever its
                    // status, so processFeed sends the snapshot after every parsed auth reply.
                    callback.onSuccess(resultArr);

                } catch (JsonIOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorMessage, List<String> errorTags) {
                Log.e(TAG, "requestAuthToken- onError : " + errorTags.toString());
            }
        });
    }

    private void sendHootMessage(String plainText) {
        Log.d(TAG, "sendHootMessage");
        // Snapshot bodies are compressed before encryption, unlike the auth body. The current
        // token travels with the request.
        String requestMessage = getRequestBodyMessage(plainText, true);

        api.hoot(requestMessage, token, new FeedCallback() {
            @Override
            public void onSuccess(JsonArray resultArr) {
                JsonObject resultObj;
                String status;
                String message;

                try {
                    resultObj = resultArr.get(0).getAsJsonObject();

                    status = resultObj.get("status").getAsString();
                    if (status.equalsIgnoreCase("OK")) {
                        message = resultObj.get("message").getAsString();
                        Log.d(TAG, message);
                    } else {
                        // Non-OK replies carry a code field as well as a message. Both are logged
                        // with the status.
                        String code = resultObj.get("code").getAsString();
                        message = resultObj.get("message").getAsString();
                        Log.e(TAG, status + " , " + code + ", " + message);
                    }
                } catch (JsonIOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorMessage, List<String> errorTags) {
                Log.e(TAG, "sendHootMessage- onError : " + errorTags.toString());
            }
        });
    }

    private void requestHissToken() {
        Log.d(TAG, "requestHissToken");

        // On an OK reply, the message field holds the RSA public key. It is kept in memory and in
        // preferences for getRequestBodyMessage.
        api.hiss(new FeedCallback() {
            @Override
            public void onSuccess(JsonArray resultArr) {
                JsonObject resultObj;
                String status;
                String message;

                try {
                    resultObj = resultArr.get(0).getAsJsonObject();
                    status = resultObj.get("status").getAsString();

                    if (status.equalsIgnoreCase("OK")) {
                        publicKey = resultObj.get("message").getAsString();
                        preferences.put(RSA_PUBLIC_KEY, publicKey);
                        Log.d(TAG, publicKey);

                    } else {
                        message = resultObj.get("message").getAsString();
                        Log.w(TAG, status + " , " + message);
                    }
                } catch (JsonIOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorMessage, List<String> errorTags) {
                Log.e(TAG, "requestHissToken- onError : " + errorTags.toString());
            }
        });
    }

    /**
     * Encrypts with a new AES key and IV on every call, then RSA-encrypts that key. It returns
     * "ciphertext|encryptedKey|base64IV", or "" on any failure or when no public key exists.
     */
    private String getRequestBodyMessage(String plainData, Boolean isCompress) {
        try {
            byte[] aesKey = AESCipher.generateAESKey();
            byte[] iv = AESCipher.getIV();

            String encryptBody = CipherHelper.encrypt(plainData, aesKey, iv, isCompress);

            // Falls back to the stored key when the in-memory one is empty. If neither exists, it
            // asks the server for one and returns "" so the caller can skip this send.
            if(publicKey.length() <= 0) {
                if (!preferences.contains(RSA_PUBLIC_KEY) || TextUtils.isEmpty(preferences.get(RSA_PUBLIC_KEY))) {
                    requestHissToken();
                    return "";
                }
                publicKey = preferences.get(RSA_PUBLIC_KEY);
            }

            PublicKey rsaPublicKey = RSACipher.getPublicKey(publicKey);
            String encryptKey = RSACipher.encryptWithBase64(aesKey, rsaPublicKey);
            // NO_WRAP keeps the Base64 IV on one line, so the pipe-separated body has no embedded
            // newlines.
            String ivBase64 = Base64.encodeToString(iv, Base64.NO_WRAP);

            return encryptBody + "|" + encryptKey + "|" + ivBase64;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }
}
