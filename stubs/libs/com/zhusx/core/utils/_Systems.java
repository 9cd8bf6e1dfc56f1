// Stand-in for zhusx core _Systems: device id, device IP, clipboard and back press on the top activity.
package com.zhusx.core.utils;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class _Systems {
    /** Open activities, the last resumed one last. Filled once init has run. */
    public static final List<Activity> activities = new ArrayList<>();
    private static Application tracking;

    /** Starts tracking activities; call it from Application.onCreate. Later calls for the same app do nothing. */
    public static void init(Application app) {
        if (tracking == app) return;
        tracking = app;
        activities.clear();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) {
                activities.add(a);
            }

            public void onActivityResumed(Activity a) {
                activities.remove(a);
                activities.add(a);
            }

            public void onActivityDestroyed(Activity a) {
                activities.remove(a);
            }

            public void onActivityStarted(Activity a) {
            }

            public void onActivityPaused(Activity a) {
            }

            public void onActivityStopped(Activity a) {
            }

            public void onActivitySaveInstanceState(Activity a, Bundle b) {
            }
        });
    }

    /** A random id made on first use and kept in the app's preferences. */
    public static String getUUID(Context context) {
        Context app = context.getApplicationContext();
        if (app instanceof Application) init((Application) app);
        SharedPreferences sp = context.getSharedPreferences("lib_systems", Context.MODE_PRIVATE);
        String id = sp.getString("uuid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("uuid", id).apply();
        }
        return id;
    }

    /** The first non-loopback IPv4 address of the device, else the loopback address. */
    public static String getGPRSIp() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (!a.isLoopbackAddress() && a.getAddress().length == 4) return a.getHostAddress();
                }
            }
        } catch (Exception ignored) {
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    public static void copy(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    /** Presses back on the top activity, on the main thread (callers may be on a JS bridge thread). */
    public static void onBackPressed() {
        if (activities.isEmpty()) return;
        final Activity top = activities.get(activities.size() - 1);
        top.runOnUiThread(new Runnable() {
            public void run() {
                top.onBackPressed();
            }
        });
    }
}
