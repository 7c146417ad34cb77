package com.milevo.owl.android.feed.data.properties.sources;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.UserManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.milevo.owl.android.feed.data.properties.BaseProperties;
import com.milevo.owl.android.feed.data.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports Google account names and the goat and monkey test flags as one _account object.
 */
public class AccountProperties extends BaseProperties {

    /**
     * One object is reused across retrieve calls. reset leaves it untouched, so fields not
     * refreshed keep their earlier values.
     */
    private _account account = new _account();

    public class _account {
        private String user_id;
        private String name;
        private String user_agoat;
        private String user_amonkey;

        /**
         * These getters turn null and empty values into an empty string.
         */
        public String getName() {
            if (name == null || name.length() == 0)
                return "";
            return name;
        }

        public String getUser_agoat() {
            if (user_agoat == null || user_agoat.length() == 0)
                return "";
            return user_agoat;
        }

        public String getUser_amonkey() {
            if (user_amonkey == null || user_amonkey.length() == 0)
                return "";
            return user_amonkey;
        }

    }

    public AccountProperties(@NonNull Context ctx) {
        super(ctx);
    }

    @Override
    public void reset() {
        //노스코프
    }

    /**
     * user_id is set only here. retrieve never changes it.
     */
    public void setUserId(String userId) {
        account.user_id = userId;
    }

    @Override
    public void retrieve(PropertyCallback callback) {

        // Without GET_ACCOUNTS, name keeps its previous value, which is null on the first call.
        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {

            AccountManager manager = AccountManager.get(ctx);
            Account[] accounts = manager.getAccountsByType("com.google");

            //add gaccount name
            if (accounts.length > 0) {
                List<String> scanAccounts = new ArrayList<>();
                for (int i = 0; i < accounts.length; i++) {
                    scanAccounts.add(accounts[i].name);
                }
                // All Google account names are joined into one string with a comma separator.
                account.name = CommonUtil.ListToString(scanAccounts, ",");
            }
        }

        // isUserAGoat needs API 17. Below that, user_agoat stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            UserManager userManager = (UserManager) ctx.getSystemService(Context.USER_SERVICE);
            account.user_agoat = String.valueOf(userManager.isUserAGoat());
        }

        // isUserAMonkey needs API 8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            account.user_amonkey = String.valueOf(ActivityManager.isUserAMonkey());
        }

        // Reported synchronously, on the thread that called retrieve.
        callback.onComplete(account);
    }

    @Override
    public void checkUnGrantedPermission() {
        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            ungrantedPermissions.add(Manifest.permission.GET_ACCOUNTS);
        }
    }

    @Override
    public String toString() {

        Gson gson = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
        return gson.toJson(account);

    }
}
