package com.milevo.owl.android.feed.data.properties;

/**
 * retrieve reports through callback.onComplete, and reset clears state before a new retrieval.
 */
public interface Retriever {
    void retrieve(PropertyCallback callback);
    void reset();
    void checkUnGrantedPermission();

    public interface PropertyCallback {
        void onComplete(Object result);
    }
}
