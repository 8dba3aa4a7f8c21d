// Stand-in for the hybrid app runtime, which hands its callbacks to the plug-ins as Function objects.
package cn.mewmew.support.runtime.android.libmewchan.core;

import java.util.List;

/**
 * A callback of the runtime. args are the values passed to it; the plug-ins pass null as the
 * second argument.
 */
public interface Function {
    Object invoke(List<Object> args, Object options);
}
