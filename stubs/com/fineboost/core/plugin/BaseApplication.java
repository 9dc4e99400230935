// Stand-in for the Fineboost SDK's application hook (a remote consent and analytics service):
// it logs the application it is started for.
package com.fineboost.core.plugin;

import android.app.Application;
import android.util.Log;

public class BaseApplication {
    public static void init(Application app) {
        Log.i("Fineboost", "init " + app.getPackageName());
    }
}
