// Stand-in for the push SDK's client. The push service can't be reached here, so it keeps the
// device's registration, aliases, accounts and topics itself, per app and across restarts, and
// reports each command's outcome through PushServer as the service would.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MiPushClient {

    public static final String COMMAND_REGISTER = "register";
    static final String COMMAND_SET_ALIAS = "set-alias";
    static final String COMMAND_UNSET_ALIAS = "unset-alias";
    static final String COMMAND_SET_ACCOUNT = "set-account";
    static final String COMMAND_UNSET_ACCOUNT = "unset-account";
    static final String COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic";
    static final String COMMAND_UNSUBSCRIBE_TOPIC = "unsubscibe-topic";

    static final long AUTHENTICATION_ERROR = 70000002L;
    static final long INVALID_PAYLOAD = 70000003L;

    private static final String PREFS_NAME = "mipush";
    private static final String REG_ID = "regId";
    private static final String ALIAS = "alias";
    private static final String ACCOUNT = "account";
    private static final String TOPIC = "topic";

    public static void registerPush(Context context, String appID, String appKey) {
        if (TextUtils.isEmpty(appID) || TextUtils.isEmpty(appKey)) {
            reply(context, COMMAND_REGISTER, AUTHENTICATION_ERROR, "appID and appKey are required", null);
            return;
        }
        // The registration id is a SHA-256 made on the device and reported at once through
        // PushServer, whereas the real SDK gets it from the push service asynchronously.
        String regID = digest(context.getPackageName() + ":" + appID + ":" + appKey + ":" + System.nanoTime());
        prefs(context).edit().putString(REG_ID, regID).commit();
        reply(context, COMMAND_REGISTER, 0, null, regID);
    }

    public static void unregisterPush(Context context) {
        prefs(context).edit().remove(REG_ID).commit();
        Logger.log("unregistered");
    }

    public static void setAlias(Context context, String alias, String category) {
        change(context, COMMAND_SET_ALIAS, ALIAS, alias, true);
    }

    public static void unsetAlias(Context context, String alias, String category) {
        change(context, COMMAND_UNSET_ALIAS, ALIAS, alias, false);
    }

    public static void setUserAccount(Context context, String account, String category) {
        change(context, COMMAND_SET_ACCOUNT, ACCOUNT, account, true);
    }

    public static void unsetUserAccount(Context context, String account, String category) {
        change(context, COMMAND_UNSET_ACCOUNT, ACCOUNT, account, false);
    }

    public static void subscribe(Context context, String topic, String category) {
        change(context, COMMAND_SUBSCRIBE_TOPIC, TOPIC, topic, true);
    }

    public static void unsubscribe(Context context, String topic, String category) {
        change(context, COMMAND_UNSUBSCRIBE_TOPIC, TOPIC, topic, false);
    }

    public static List<String> getAllAlias(Context context) {
        return read(context, ALIAS);
    }

    public static List<String> getAllUserAccount(Context context) {
        return read(context, ACCOUNT);
    }

    public static List<String> getAllTopic(Context context) {
        return read(context, TOPIC);
    }

    /**
     * Aliases, accounts and topics live only in local preferences, and each change is answered at
     * once with result 0, whereas the real SDK sends them to the push service. The category
     * argument is ignored.
     */
    private static void change(Context context, String command, String list, String value, boolean add) {
        if (TextUtils.isEmpty(value)) {
            reply(context, command, INVALID_PAYLOAD, "empty " + list, value);
            return;
        }
        List<String> values = read(context, list);
        values.remove(value);
        if (add) {
            values.add(value);
        }
        prefs(context).edit().putString(list, new JSONArray(values).toString()).commit();
        reply(context, command, 0, null, value);
    }

    private static void reply(Context context, String command, long resultCode, String reason, String argument) {
        Logger.log(command + " " + argument + ": " + resultCode + (reason == null ? "" : " " + reason));
        List<String> args = argument == null ? new ArrayList<>() : Collections.singletonList(argument);
        PushServer.send(context, PushServer.COMMAND, new MiPushCommandMessage(command, args, resultCode, reason));
    }

    private static List<String> read(Context context, String list) {
        List<String> values = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs(context).getString(list, "[]"));
            for (int i = 0; i < array.length(); i++) {
                values.add(array.getString(i));
            }
        } catch (JSONException e) {
            Logger.log("bad stored " + list + ": " + e);
        }
        return values;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
