// Stand-in for the push SDK: the outcome of a command the app sent to the push service.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MiPushCommandMessage implements Serializable {

    private final String command;
    private final ArrayList<String> commandArguments;
    private final long resultCode;
    private final String reason;

    MiPushCommandMessage(String command, List<String> commandArguments, long resultCode, String reason) {
        this.command = command;
        this.commandArguments = new ArrayList<>(commandArguments);
        this.resultCode = resultCode;
        this.reason = reason;
    }

    public String getCommand() { return command; }

    public List<String> getCommandArguments() { return commandArguments; }

    /**
     * 0 on success.
     */
    public long getResultCode() { return resultCode; }

    public String getReason() { return reason; }
}
