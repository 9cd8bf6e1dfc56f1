// Stand-in for the Qiyu (Unicorn) customer-service SDK's Unicorn entry point. There is no service to reach:
// user info is kept in memory and opening the chat only shows a toast.
package com.qiyukf.unicorn.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.qiyukf.nimlib.sdk.RequestCallback;

public class Unicorn {
    private static YSFUserInfo userInfo;

    public static void initSdk() {
    }

    public static void logout() {
        userInfo = null;
    }

    public static boolean setUserInfo(YSFUserInfo info) {
        userInfo = info;
        return true;
    }

    public static void setUserInfo(YSFUserInfo info, RequestCallback<Void> callback) {
        userInfo = info;
        callback.onSuccess(null);
    }

    /** Callers may be on a JS bridge thread, so the toast is posted to the main thread. */
    public static void openServiceActivity(final Context context, final String title, ConsultSource source) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(context, title + ": 客服服务不可用", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
