// Stand-in for the hybrid app runtime's context helper.
package cn.mewmew.support.runtime.android.libmewutil;

import android.app.ActivityThread;
import android.content.Context;

public class ContextSolution {

    /**
     * The context of the application that runs in this process.
     */
    public static Context getApplicationContext() {
        return ActivityThread.currentApplication();
    }
}
