// Stand-in for the push SDK: it writes what it does through the logger that the app set.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public class Logger {

    private static LoggerInterface logger;

    public static void setLogger(Context context, LoggerInterface logger) {
        Logger.logger = logger;
    }

    static void log(String content) {
        if (logger != null) {
            logger.log(content);
        }
    }
}
