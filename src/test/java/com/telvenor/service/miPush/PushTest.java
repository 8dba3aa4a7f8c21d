/*
 * Tests the shared TelvenorMiPush instance under Robolectric, using Callback to record each
 * callback's args. Results arrive as [error, result] pairs, which payload unpacks. Messages and
 * clicks go in through PushServer.push. Posted work runs only when idle() drains the main looper,
 * so every test pushes or calls first, idles, and then asserts. The instance outlives each test,
 * and tearDown clears its receiver and listener afterwards.
 */
package com.telvenor.service.miPush;

import static com.telvenor.support.Device.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.telvenor.support.Device.Callback;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * One instance for every test method, so registration state carries over between tests.
     */
    private final TelvenorMiPush push = TelvenorMiPush.getSharedInstance();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Passing null clears the receivers, so each test starts with no message receiver or
        // reaction listener registered.
        push.registerMessageReceiver(null);
        push.registerNotificationReactionListener(null);
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so results posted by push or registration have
        // reached their callbacks before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Map<String, Object> payload(Callback callback) {
        // Exactly one call whose error slot, args[0], is null; args[1] holds the result map.
        assertEquals(1, callback.calls.size());
        assertNull(callback.calls.get(0).get(0));
        return (Map<String, Object>) callback.calls.get(0).get(1);
    }

    @Test
    public void registerGivesTheTokenAndUnregisterAnEmptyList() {
        Callback registered = new Callback();
        push.registerMiPush(registered);
        idle();
        String token = (String) payload(registered).get("token");
        assertTrue(token.length() > 0);
        // The token given to the callback must also be what getRegID reports afterwards.
        assertEquals(token, push.getRegID());

        Callback unregistered = new Callback();
        push.unregisterMiPush(unregistered);
        // Checked without idle(): unregister answers at once, calling the callback with no args at
        // all.
        assertEquals(Collections.emptyList(), unregistered.calls.get(0));
    }

    @Test
    public void aRepeatedRegistrationResultWakesOnlyOneCaller() {
        Callback first = new Callback();
        Callback second = new Callback();
        push.registerMiPush(first);
        push.registerMiPush(second);
        idle();
        // Each caller gets exactly one result, and the two tokens differ; getRegID keeps the token
        // from the later registration.
        assertNotEquals(payload(first).get("token"), payload(second).get("token"));
        assertEquals(payload(second).get("token"), push.getRegID());
    }

    @Test
    public void aliasesAccountsAndTopicsAreSetAndUnset() {
        Callback set = new Callback();
        push.setAlias("alice", set);
        push.setAccount("acct-1", set);
        push.subscribe("news", set);
        idle();
        // One callback is reused, so its calls stay in call order: alias, then account, then
        // topic.
        assertEquals(3, set.calls.size());
        assertEquals(Arrays.asList(null, Collections.singletonMap("alias", "alice")), set.calls.get(0));
        assertEquals(Arrays.asList(null, Collections.singletonMap("account", "acct-1")), set.calls.get(1));
        assertEquals(Arrays.asList(null, Collections.singletonMap("topic", "news")), set.calls.get(2));
        // lists() returns aliases, accounts and topics in that order.
        assertEquals(Arrays.asList("alice"), lists().get(0));
        assertEquals(Arrays.asList("acct-1"), lists().get(1));
        assertEquals(Arrays.asList("news"), lists().get(2));

        Callback unset = new Callback();
        push.unsetAlias("alice", unset);
        push.unsetAccount("acct-1", unset);
        push.unsubscribe("news", unset);
        idle();
        // Only the topic call is checked; it reports the same shape as the matching set call.
        assertEquals(Arrays.asList(null, Collections.singletonMap("topic", "news")), unset.calls.get(2));
        assertEquals(Arrays.asList(Collections.emptyList(), Collections.emptyList(), Collections.emptyList()), lists());
    }

    /** The device's aliases, accounts and topics. */
    private List<Object> lists() {
        Callback lists = new Callback();
        push.getAliases(lists);
        push.getAccounts(lists);
        push.getTopics(lists);
        // Read with no idle(), so these getters must call back synchronously; args[1] of each call
        // is the list.
        return Arrays.asList(lists.calls.get(0).get(1), lists.calls.get(1).get(1), lists.calls.get(2).get(1));
    }

    @Test
    public void anEmptyAliasIsAnInvalidPayloadError() {
        Callback callback = new Callback();
        push.setAlias("", callback);
        idle();
        // An empty alias puts an Error in args[0], and its message starts with
        // "InvalidPayloadError".
        assertTrue(((Error) callback.calls.get(0).get(0)).getMessage().startsWith("InvalidPayloadError"));
    }

    private static MiPushMessage message(String id, String data) {
        // Every message carries the same alias, topic and account; only the id, its title and the
        // "_data" string differ.
        return new MiPushMessage(id, "title " + id, "content", "description", "alice", "news", "acct-1",
                Collections.singletonMap("_data", data));
    }

    @Test
    public void messagesAreHeldConvertedAndDeliveredOnce() {
        MiPushMessage first = message("m1", "{\"n\": [1, true, null]}");
        // first is pushed twice, so there are three pushes; registration later delivers only two
        // messages, m1 once and m2.
        PushServer.push(context, PushServer.PASS_THROUGH, first);
        PushServer.push(context, PushServer.ARRIVED, message("m2", ""));
        PushServer.push(context, PushServer.PASS_THROUGH, first);
        idle();

        Callback receiver = new Callback();
        push.registerMessageReceiver(receiver);
        // Held messages reach the receiver during registration itself, with no idle() needed.
        assertEquals(2, receiver.calls.size());
        Map<String, Object> converted = (Map<String, Object>) receiver.calls.get(0).get(0);
        // The converted map keeps a fixed key order, ending with "mew".
        assertEquals(Arrays.asList("id", "type", "alias", "topic", "account", "title", "content", "description", "mew"),
                Arrays.asList(converted.keySet().toArray()));
        assertEquals("pass-through", converted.get("type"));
        // The "_data" JSON string comes back parsed: {"n": [1, true, null]} becomes a map from "n"
        // to the list [1, true, null] under mew's "data".
        assertEquals(Collections.singletonMap("n", Arrays.asList(1, true, null)), ((Map<String, Object>) converted.get("mew")).get("data"));
        Map<String, Object> second = (Map<String, Object>) receiver.calls.get(1).get(0);
        // An ARRIVED push is reported with type "notification", and PASS_THROUGH with type
        // "pass-through".
        assertEquals(Arrays.asList("m2", "notification"), Arrays.asList(second.get("id"), second.get("type")));

        Callback later = new Callback();
        push.registerMessageReceiver(later);
        // Messages already handed to the first receiver are not replayed to a new one.
        assertTrue(later.calls.isEmpty());
        PushServer.push(context, PushServer.PASS_THROUGH, message("m3", ""));
        idle();
        // With a receiver registered, a new message goes straight to it once the looper runs.
        assertEquals("m3", ((Map<String, Object>) later.calls.get(0).get(0)).get("id"));
    }

    @Test
    public void clicksAreHeldUntilAListenerRegisters() {
        PushServer.push(context, PushServer.CLICKED, message("c1", ""));
        PushServer.push(context, PushServer.CLICKED, message("c2", ""));
        idle();
        Callback listener = new Callback();
        push.registerNotificationReactionListener(listener);
        // Both clicks were held and arrive in push order, so c2 is the second call.
        assertEquals(2, listener.calls.size());
        assertEquals("c2", ((Map<String, Object>) listener.calls.get(1).get(0)).get("id"));
    }
}
