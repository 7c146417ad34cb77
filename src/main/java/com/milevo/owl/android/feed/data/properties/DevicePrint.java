package com.milevo.owl.android.feed.data.properties;

import android.content.Context;
import android.support.annotation.NonNull;

import com.milevo.owl.android.feed.data.properties.sources.AccountProperties;
import com.milevo.owl.android.feed.data.properties.sources.ApplicationProperties;
import com.milevo.owl.android.feed.data.properties.sources.DeviceProperties;
import com.milevo.owl.android.feed.data.properties.sources.EventProperties;
import com.milevo.owl.android.feed.data.properties.sources.LocationProperties;
import com.milevo.owl.android.feed.data.properties.sources.NetworkProperties;
import com.milevo.owl.android.feed.data.properties.sources.TelephoneProperties;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Merges each source's result into one map, keyed by the result's class simple name, plus fixed
 * request fields.
 */
public class DevicePrint {

    private final List<BaseProperties> properties;

    private Map<String, Object> deviceMap;

    /**
     * Reassigned on every getBlackbox call, so it always refers to the source of the most recent
     * instance.
     */
    public static ApplicationProperties applicationProperties;

    public static DevicePrint getBlackbox(@NonNull Context ctx) {
        return getBlackbox(ctx, false);
    }

    public static DevicePrint getBlackbox(@NonNull Context ctx, boolean ignoreUnGrantedPermission) {
        applicationProperties = new ApplicationProperties(ctx);
        Builder builder = new Builder()
                .addSource(applicationProperties)
                .addSource(new DeviceProperties(ctx))
                .addSource(new LocationProperties(ctx))
                .addSource(new NetworkProperties(ctx))
                .addSource(new AccountProperties(ctx))
                .addSource(new EventProperties(ctx))
                .addSource(new TelephoneProperties(ctx))
        ;

        return new DevicePrint(builder, ignoreUnGrantedPermission);
    }

    private DevicePrint(Builder builder, Boolean ignoreUnGrantedPermission) {

        properties = builder.getRetrievers();

        deviceMap = new HashMap<>();
    }

    /**
     * Returns the first matching source, or null if none was added.
     */
    public AccountProperties getAccountProperty() {
        for (BaseProperties properties : properties) {
            if (properties instanceof AccountProperties) {
                return (AccountProperties) properties;
            }
        }
        return null;
    }

    public EventProperties getEventProperty() {
        for (BaseProperties properties : properties) {
            if (properties instanceof EventProperties) {
                return (EventProperties) properties;
            }
        }
        return null;
    }

    public void reset() {
        for (BaseProperties properties : properties) {
            properties.reset();
        }
        deviceMap.clear();
    }

    public Map<String, Object> retrieve(String nestId, String deviceId, String appKey) {

        // A new map each call, so keys from a previous call do not linger and a map returned
        // earlier is not overwritten. The sources keep what callers set on them (the event, the
        // user id) until reset.
        deviceMap = new HashMap<>();

        for (BaseProperties properties : properties) {
            properties.retrieve(new Retriever.PropertyCallback() {
                @Override
                public void onComplete(Object result) {
                    // Keys come from class simple names, such as _account or _application. Two
                    // sources returning the same type overwrite each other.
                    deviceMap.put(result.getClass().getSimpleName(), result);
                }
            });
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Formatted in the device's default time zone with no offset.
        String reg_date = formatter.format(new Date(System.currentTimeMillis()));

        // The fixed keys are put after the source results, so they win over any result stored
        // under the same name.
        deviceMap.put("reg_date", reg_date);
        deviceMap.put("nest_id", nestId);
        deviceMap.put("device_id", deviceId);
        deviceMap.put("appkey", appKey);
        deviceMap.put("os", "android");

        return deviceMap;
    }

    public static class Builder {
        private final List<BaseProperties> retrievers = new ArrayList<>();

        public Builder addSource(BaseProperties source) {
            retrievers.add(source);
            return this;
        }

        /**
         * Returns the live list, not a copy. DevicePrint keeps and iterates this same list.
         */
        public List<BaseProperties> getRetrievers() {
            return retrievers;
        }

    }

}
