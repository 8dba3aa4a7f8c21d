/*
 * Wraps the MiPush client in a process-wide singleton. It turns the client's asynchronous command
 * results into per-call callbacks and buffers incoming messages until a listener exists. Each
 * command method queues its callback under a command name and then calls the SDK. When
 * TelvenorMessageReceiver forwards the result, onMiPushCommandCallbacked pops the oldest callback
 * for that name and invokes it with an error-or-null plus a result map. Incoming and clicked
 * messages become plain maps, which go straight to the registered listener or are queued until one
 * registers. The callback queues are guarded by callbackLock, while message state is guarded by
 * the instance monitor.
 */
package com.telvenor.service.miPush;

import android.content.Context;
import android.util.Log;

import cn.mewmew.support.runtime.android.libmewchan.core.Core;
import cn.mewmew.support.runtime.android.libmewchan.core.Function;
import cn.mewmew.support.runtime.android.libmewutil.CollectionSolution;
import cn.mewmew.support.runtime.android.libmewutil.ContextSolution;
import cn.mewmew.support.runtime.android.libmewutil.StorageSolution;
import cn.mewmew.support.runtime.android.libmewutil.TypeSolution;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class TelvenorMiPush {

    private static final String LOG_TAG = "mi-push";

    /**
     * Created eagerly when the class loads, so the configuration is read once, before any method
     * runs.
     */
    private static TelvenorMiPush sharedInstance = new TelvenorMiPush();

    public static TelvenorMiPush getSharedInstance() {
        return sharedInstance;
    }

    private String appID;
    private String appKey;

    /**
     * Keyed by command name with one FIFO queue per name. Each result for a name goes to the
     * oldest waiting callback, so two pending set-alias calls are matched by order, not by alias
     * value.
     */
    private Map<String, Queue<Function>> callbacks;
    /**
     * Weak keys let cache entries vanish once nothing else holds the message objects, so these
     * seen-sets do not grow without bound.
     */
    private Map<MiPushCommandMessage, Boolean> commandMessageCaches;
    private Map<MiPushMessage, Boolean> messageCaches;
    private Lock callbackLock;

    /**
     * Converted messages that arrived while no listener was set, kept in arrival order until the
     * matching register method drains them.
     */
    private Queue<Map<String, Object>> receivedMessages;
    private Queue<Map<String, Object>> reactedMessages;
    private Function messageReceiver;
    private Function notificationReactionListener;

    /**
     * Reads appID and appKey from extraOptions, then com.telvenor.service.miPush, in the bundled
     * JSON resource. Any failure is only logged, which leaves both fields null, and registerMiPush
     * then hands those nulls to the SDK.
     */
    private TelvenorMiPush() {

        try {
            JSONObject bundleObject = new JSONObject(StorageSolution.getPackageResource("res/raw/androidchan.json"));
            JSONObject extraOptions = bundleObject.getJSONObject("extraOptions");
            JSONObject options = extraOptions.getJSONObject("com.telvenor.service.miPush");
            this.appID = options.getString("appID");
            this.appKey = options.getString("appKey");
        }
        catch(Exception e) {
            Log.e(LOG_TAG, "Failed to get appID and appKey for MiPush");
        }

        this.callbacks = new HashMap<>();
        this.commandMessageCaches = new WeakHashMap<>();
        this.messageCaches = new WeakHashMap<>();
        this.callbackLock = new ReentrantLock();

        this.receivedMessages = new LinkedList<>();
        this.reactedMessages = new LinkedList<>();

    }

    /**
     * A non-null receiver gets the backlog flushed to it, one invocation per message, each wrapped
     * in a one-element list. Because the method is synchronized, no new arrival can interleave
     * with the flush. Passing null stops delivery, so later messages queue up again.
     */
    public synchronized void registerMessageReceiver(Function callback) {
        this.messageReceiver = callback;
        if(this.messageReceiver != null) {
            Queue<Map<String, Object>> messages = new LinkedList<>(this.receivedMessages);
            this.receivedMessages.clear();
            for(Map<String, Object> message : messages) {
                callback.invoke(CollectionSolution.generateList(message), null);
            }
        }
    }

    /**
     * Works like registerMessageReceiver, but for the backlog of clicked notifications.
     */
    public synchronized void registerNotificationReactionListener(Function callback) {
        this.notificationReactionListener = callback;
        if(this.notificationReactionListener != null) {
            Queue<Map<String, Object>> messages = new LinkedList<>(this.reactedMessages);
            this.reactedMessages.clear();
            for(Map<String, Object> message : messages) {
                callback.invoke(CollectionSolution.generateList(message), null);
            }
        }
    }

    /**
     * Set only by a successful register result and null until then.
     */
    private String regID;

    public String getRegID() {
        return this.regID;
    }

    /**
     * Queues the callback under "register" before calling registerPush. The SDK logger is
     * installed after that call and sends SDK log lines to Log.d under the mi-push tag.
     */
    public void registerMiPush(Function callback) {
        this.waitForMiPushCallback("register", new WaiterAction() {
            @Override
            public void act() {
                Context context = ContextSolution.getApplicationContext();
                MiPushClient.registerPush(context, TelvenorMiPush.this.appID, TelvenorMiPush.this.appKey);
                Logger.setLogger(context, new LoggerInterface() {
                    @Override
                    public void setTag(String tag) {}
                    @Override
                    public void log(String content, Throwable t) {
                        Log.d(LOG_TAG, content, t);
                    }
                    @Override
                    public void log(String content) {
                        Log.d(LOG_TAG, content);
                    }
                });
            }
        }, callback);
    }

    /**
     * Nothing is queued here: the callback runs at once with an empty list, without waiting for
     * any SDK result, and regID keeps its old value.
     */
    public void unregisterMiPush(Function callback) {
        MiPushClient.unregisterPush(ContextSolution.getApplicationContext());
        callback.invoke(new ArrayList<>(), null);
    }

    /**
     * Each queue key must equal the command string the SDK reports, because
     * onMiPushCommandCallbacked compares the two directly and renames only "Registration".
     */
    public void setAlias(String alias, Function callback) {
        this.waitForMiPushCallback("set-alias", new WaiterAction() {
            @Override
            public void act() {
                MiPushClient.setAlias(ContextSolution.getApplicationContext(), alias, null);
            }
        }, callback);
    }

    public void unsetAlias(String alias, Function callback) {
        this.waitForMiPushCallback("unset-alias", new WaiterAction() {
            @Override
            public void act() {
                MiPushClient.unsetAlias(ContextSolution.getApplicationContext(), alias, null);
            }
        }, callback);
    }

    public void setAccount(String account, Function callback) {
        this.waitForMiPushCallback("set-account", new WaiterAction() {
            @Override
            public void act() {
                MiPushClient.setUserAccount(ContextSolution.getApplicationContext(), account, null);
            }
        }, callback);
    }

    public void unsetAccount(String account, Function callback) {
        this.waitForMiPushCallback("unset-account", new WaiterAction() {
            @Override
            public void act() {
                MiPushClient.unsetUserAccount(ContextSolution.getApplicationContext(), account, null);
            }
        }, callback);
    }

    public void subscribe(String topic, Function callback) {
        this.waitForMiPushCallback("subscribe-topic", new WaiterAction() {
            @Override
            public void act() {
                MiPushClient.subscribe(ContextSolution.getApplicationContext(), topic, null);
            }
        }, callback);
    }

    public void unsubscribe(String topic, Function callback) {
        // The key "unsubscibe-topic" is spelled the same in the dispatch branch. Both must change
        // together, or the callback is never found.
        this.waitForMiPushCallback("unsubscibe-topic", new WaiterAction() {
            @Override
            public void act() {
                MiPushClient.unsubscribe(ContextSolution.getApplicationContext(), topic, null);
            }
        }, callback);
    }

    /**
     * The callback is queued before the SDK call, so a result that arrives during act() can
     * already find it. The lock covers only the queue update and is not held across the SDK call.
     */
    private void waitForMiPushCallback(String cmd, WaiterAction action, Function callback) {
        this.callbackLock.lock();
        Queue<Function> cmdCallbacks = this.callbacks.get(cmd);
        if(cmdCallbacks == null) {
            cmdCallbacks = new LinkedList<>();
            this.callbacks.put(cmd, cmdCallbacks);
        }
        cmdCallbacks.add(callback);
        this.callbackLock.unlock();
        action.act();
    }

    /**
     * Returns early for a result object that is already cached, so a result forwarded twice is
     * handled only once.
     */
    void onMiPushCommandCallbacked(MiPushCommandMessage message) {

        if(this.commandMessageCaches.containsKey(message)) {
            return;
        }

        this.commandMessageCaches.put(message, true);

        String errorReason = null;

        // Code 0 means success and leaves the error null. The four listed codes get named reasons,
        // and every other code becomes UnknownError. The result code is cast to int before
        // matching.
        switch((int)message.getResultCode()) {
            case 0:
                errorReason = null;
                break;
            case 70000001:
                errorReason = "ServiceUnavailableError";
                break;
            case 70000002:
                errorReason = "AuthericationError";
                break;
            case 70000003:
                errorReason = "InvalidPayloadError";
                break;
            case 70000004:
                errorReason = "InternalError";
                break;
            default:
                errorReason = "UnknownError";
                break;
        }

        Error error = null;
        if(errorReason != null) {
            // For example, code 70000003 with reason "bad" gives an Error with message
            // "InvalidPayloadError: bad".
            error = new Error(errorReason + ": " + message.getReason());
        }

        String cmd = message.getCommand();
        // Mapping the SDK's "Registration" to "register" makes it match the key that
        // registerMiPush queued.
        if("Registration".equals(cmd)) {
            cmd = "register";
        }

        Function callback = null;

        // Only the dequeue is locked. If no callback is waiting, the result is still processed,
        // and regID can still change, but no caller is notified.
        this.callbackLock.lock();
        Queue<Function> callbacks = this.callbacks.get(cmd);
        if(callbacks != null && callbacks.size() > 0) {
            callback = callbacks.remove();
        }
        this.callbackLock.unlock();

        // The first two command arguments become arg1 and arg2, and missing ones stay null. A
        // register result with no arguments therefore yields token null, and on success it also
        // sets regID to null.
        List<String> args = message.getCommandArguments();

        String arg1 = null;
        String arg2 = null;

        if(args != null && args.size() > 0) {
            arg1 = args.get(0);
        }
        if(args != null && args.size() > 1) {
            arg2 = args.get(1);
        }

        // Every branch invokes the callback with a two-element list: the error or null, then a map
        // keyed by what the command acted on, such as token, alias, account or topic.
        if("register".equals(cmd)) {
            if(error == null) {
                this.regID = arg1;
            }
            if(callback != null) {
                callback.invoke(CollectionSolution.generateList(error, CollectionSolution.generateMap("token", arg1)), null);
            }
        }
        else if("set-alias".equals(cmd)) {
            if(callback != null) {
                callback.invoke(CollectionSolution.generateList(error, CollectionSolution.generateMap("alias", arg1)), null);
            }
        }
        else if("unset-alias".equals(cmd)) {
            if(callback != null) {
                callback.invoke(CollectionSolution.generateList(error, CollectionSolution.generateMap("alias", arg1)), null);
            }
        }
        else if("set-account".equals(cmd)) {
            if(callback != null) {
                callback.invoke(CollectionSolution.generateList(error, CollectionSolution.generateMap("account", arg1)), null);
            }
        }
        else if("unset-account".equals(cmd)) {
            if(callback != null) {
                callback.invoke(CollectionSolution.generateList(error, CollectionSolution.generateMap("account", arg1)), null);
            }
        }
        else if("subscribe-topic".equals(cmd)) {
            if(callback != null) {
                callback.invoke(CollectionSolution.generateList(error, CollectionSolution.generateMap("topic", arg1)), null);
            }
        }
        else if("unsubscibe-topic".equals(cmd)) {
            if(callback != null) {
                callback.invoke(CollectionSolution.generateList(error, CollectionSolution.generateMap("topic", arg1)), null);
            }
        }
        else if("accept-time".equals(cmd)) {
            if(callback != null) {
                callback.invoke(CollectionSolution.generateList(error, CollectionSolution.generateMap("startTime", arg1, "endTime", arg2)), null);
            }
        }

    }

    /**
     * Payload extra keys. Their values fill the nested mew map of each converted message.
     */
    private static final String MEW_ID = "_id";
    private static final String MEW_DATA = "_data";

    /**
     * Builds the map handed to listeners. The _data extra is parsed with Core.fromJSON only when
     * it is non-empty, otherwise mew.data is null. For example, extras _id "7" and _data "{}" give
     * mew id "7" with data set to whatever Core.fromJSON returns for "{}".
     */
    private Map<String, Object> convertMessage(MiPushMessage message, String type) {

        String messageID = message.getExtra().get(MEW_ID);
        String messageDataJSON = message.getExtra().get(MEW_DATA);
        Object messageData = null;
        if(messageDataJSON != null && messageDataJSON.length() > 0) {
            messageData = Core.fromJSON(messageDataJSON);
        }

        return (Map<String, Object>) TypeSolution.cast(
                CollectionSolution.generateMap(
                        "id", message.getMessageId(),
                        "type", type,
                        "alias", message.getAlias(),
                        "topic", message.getTopic(),
                        "account", message.getUserAccount(),
                        "title", message.getTitle(),
                        "content", message.getContent(),
                        "description", message.getDescription(),
                        "mew", CollectionSolution.generateMap(
                                "id", messageID,
                                "data", messageData
                        )
                )
        );
    }

    /**
     * Type tags stored in converted maps. TelvenorMessageReceiver passes them to tell the two
     * arrival paths apart.
     */
    public static final String PASS_THROUGH = "pass-through";
    public static final String NOTIFICATION = "notification";

    /**
     * Because this is synchronized with registerMessageReceiver, each message either reaches the
     * current receiver or enters the backlog before a flush, and is never lost in between. A
     * message already in messageCaches is dropped before conversion.
     */
    synchronized void onMiPushMessageReceived(MiPushMessage message, String type) {

        if(this.messageCaches.containsKey(message)) {
            return;
        }

        this.messageCaches.put(message, true);

        if(this.messageReceiver != null) {
            this.messageReceiver.invoke(CollectionSolution.generateList(this.convertMessage(message, type)), null);
        }
        else {
            this.receivedMessages.add(this.convertMessage(message, type));
        }

    }

    /**
     * Unlike arrivals, clicks are not checked against any cache, so every call reaches the
     * listener or the backlog, always tagged as notification.
     */
    synchronized void onMiPushNotificationReacted(MiPushMessage message) {

        if(this.notificationReactionListener != null) {
            this.notificationReactionListener.invoke(CollectionSolution.generateList(this.convertMessage(message, NOTIFICATION)), null);
        }
        else {
            this.reactedMessages.add(this.convertMessage(message, NOTIFICATION));
        }

    }

    /**
     * Runs synchronously, like getAliases and getTopics: it reads the SDK's stored values and
     * invokes the callback immediately with null and the list, without queuing.
     */
    public void getAccounts(Function callback) {
        callback.invoke(CollectionSolution.generateList(null, MiPushClient.getAllUserAccount(ContextSolution.getApplicationContext())), null);
    }

    public void getAliases(Function callback) {
        callback.invoke(CollectionSolution.generateList(null, MiPushClient.getAllAlias(ContextSolution.getApplicationContext())), null);
    }

    public void getTopics(Function callback) {
        callback.invoke(CollectionSolution.generateList(null, MiPushClient.getAllTopic(ContextSolution.getApplicationContext())), null);
    }

    /**
     * The SDK call that waitForMiPushCallback runs only after the callback has been queued.
     */
    private interface WaiterAction {
        void act();
    }

}
