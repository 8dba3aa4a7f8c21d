// Stand-in for the push server, which can't be reached here: it delivers command outcomes and
// pushed messages to the app, each as a broadcast to the push receiver that its manifest declares.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

public class PushServer {

    public static final String ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    static final String EXTRA_KIND = "kind";
    static final String EXTRA_MESSAGE = "message";

    /**
     * Kinds of pushed message.
     */
    public static final String PASS_THROUGH = "pass-through";
    public static final String ARRIVED = "arrived";
    public static final String CLICKED = "clicked";
    static final String COMMAND = "command";

    /**
     * Pushes a message to the app on this device.
     */
    public static void push(Context context, String kind, MiPushMessage message) {
        Logger.log("push " + kind + " message " + message.getMessageId());
        send(context, kind, message);
    }

    static void send(Context context, String kind, Serializable message) {
        context.sendBroadcast(new Intent(ACTION)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_KIND, kind)
                .putExtra(EXTRA_MESSAGE, message));
    }
}
