package com.milevo.owl.android.feed.data.properties;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Common base for property sources. checkUnGrantedPermission implementations append to
 * ungrantedPermissions.
 */
abstract public class BaseProperties implements Retriever {

    public final Context ctx;
    public List<String> ungrantedPermissions = new ArrayList<>();

    public BaseProperties(@NonNull Context ctx) {
        this.ctx = ctx;
    }

    protected boolean isGranted(String permission) {
        return ActivityCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED;
    }

}
