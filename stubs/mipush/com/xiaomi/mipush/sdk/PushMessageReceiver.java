// Stand-in for the push SDK: the receiver base that turns the push service's broadcasts into
// calls of the app's receiver.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String kind = intent.getStringExtra(PushServer.EXTRA_KIND);
        Object message = intent.getSerializableExtra(PushServer.EXTRA_MESSAGE);
        if (PushServer.COMMAND.equals(kind)) {
            MiPushCommandMessage result = (MiPushCommandMessage) message;
            // A registration's result comes through both paths, as the same object.
            if (MiPushClient.COMMAND_REGISTER.equals(result.getCommand())) {
                onReceiveRegisterResult(context, result);
            }
            onCommandResult(context, result);
        } else if (PushServer.PASS_THROUGH.equals(kind)) {
            onReceivePassThroughMessage(context, (MiPushMessage) message);
        } else if (PushServer.ARRIVED.equals(kind)) {
            onNotificationMessageArrived(context, (MiPushMessage) message);
        } else if (PushServer.CLICKED.equals(kind)) {
            onNotificationMessageClicked(context, (MiPushMessage) message);
        }
    }

    public abstract void onReceivePassThroughMessage(Context context, MiPushMessage message);

    public abstract void onNotificationMessageClicked(Context context, MiPushMessage message);

    public abstract void onNotificationMessageArrived(Context context, MiPushMessage message);

    public abstract void onCommandResult(Context context, MiPushCommandMessage message);

    public abstract void onReceiveRegisterResult(Context context, MiPushCommandMessage message);
}
