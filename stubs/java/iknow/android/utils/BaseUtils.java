// Stand-in for the iknow Android utils' BaseUtils: keeps the application context given at start.
package iknow.android.utils;

import android.content.Context;

public class BaseUtils {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
