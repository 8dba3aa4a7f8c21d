/*
 * Routes the MiPush SDK's receiver callbacks into TelvenorMiPush. Arrivals of pass-through and
 * notification messages both go to the received-message path, tagged by type. Clicks go to the
 * reaction path. Command results and registration results both go to the same command handler.
 */
package com.telvenor.service.miPush;

import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

/**
 * Forwards each MiPush SDK callback to the shared TelvenorMiPush instance. This receiver keeps no
 * state of its own.
 */
public class TelvenorMessageReceiver extends PushMessageReceiver {

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        TelvenorMiPush.getSharedInstance().onMiPushMessageReceived(message, TelvenorMiPush.PASS_THROUGH);
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        TelvenorMiPush.getSharedInstance().onMiPushNotificationReacted(message);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        // Arrivals share one dedupe cache with pass-through messages, so a message already in that
        // cache is dropped instead of being delivered again.
        TelvenorMiPush.getSharedInstance().onMiPushMessageReceived(message, TelvenorMiPush.NOTIFICATION);
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage cmdMessage) {
        TelvenorMiPush.getSharedInstance().onMiPushCommandCallbacked(cmdMessage);
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage cmdMessage) {
        // Registration results use the command handler too, which renames the SDK's "Registration"
        // command to "register" so it reaches the callback queued by registerMiPush.
        TelvenorMiPush.getSharedInstance().onMiPushCommandCallbacked(cmdMessage);
    }

}
