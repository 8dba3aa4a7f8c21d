// Stand-in for the hybrid app runtime's activity base: data in from the runtime, commands out to it.
package cn.mewmew.support.runtime.android.libmewchan.telvenor;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

public class ExtendedActivity extends Activity {

    public static final String LOG_TAG = "telvenor";

    private Object telvenorData;

    /**
     * The runtime hands the activity its data.
     */
    public void setTelvenorData(Object telvenorData) {
        this.telvenorData = telvenorData;
    }

    /**
     * Hands a command to the runtime. The stand-in has no runtime behind it, so each command goes
     * to the log under LOG_TAG, with its contents.
     */
    public void executeTelvenorCommand(Map<String, Object> command) {
        Log.i(LOG_TAG, "command " + command);
    }
}
