// Stand-in for zhusx core SystemExitManager: closes the app by finishing every open activity.
package com.zhusx.core.manager;

import android.app.Activity;

import com.zhusx.core.utils._Systems;

import java.util.ArrayList;

public class SystemExitManager {
    /** The flag's meaning is unknown; it is ignored. */
    public static void exitSystem(boolean flag) {
        for (Activity a : new ArrayList<>(_Systems.activities)) a.finish();
    }
}
