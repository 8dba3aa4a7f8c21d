// Stand-in for the hybrid app runtime's plug-in helper type.
package cn.mewmew.support.runtime.android.libmewchan.telvenor;

import java.util.Map;

public class Helper {

    /**
     * Implemented by each plug-in delegate that the runtime calls.
     */
    public interface Delegate {
        Object onTelvenorActionExecuted(Map<String, Object> action, Object callback);
    }
}
