/*
 * Checks the model rules: how Message reads and writes JSON, the order MessageComparator gives,
 * what SpecialUserParams posts and when it counts as sent, and how the Thread singleton is saved
 * to and loaded from SharedPreferences. The params test sets the User and Partner singletons
 * first, because the stub stores each post under "<user id>/<company id>".
 */
package me.caldavio;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonParser;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import me.caldavio.model.Message;
import me.caldavio.model.Partner;
import me.caldavio.model.SpecialUserParams;
import me.caldavio.model.Thread;
import me.caldavio.model.User;
import me.caldavio.model.utils.MessageComparator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The model rules that the jobs rest on.
 */
public class ModelRulesTest extends ChatTestBase {

    /**
     * Fills a fresh Message only through parseJSON, so every assertion on its fields tests that
     * parser.
     */
    private static Message parse(String json) {
        Message m = new Message();
        m.parseJSON(new JsonParser().parse(json));
        return m;
    }

    @Test
    public void messageJsonBothWays() {
        Message named = parse("{\"uuid\":\"u1\",\"text\":\"Hi\",\"timestamp\":\"2024-05-06T07:08:09.123456\","
                + "\"sender\":\"5\",\"s_name\":\"Bob\",\"status\":2}");
        assertEquals("5", named.getSender_id());
        assertEquals("Bob", named.getSender());
        assertEquals(2, named.getStatus());
        // The expected 1714979289000 ms is exactly 2024-05-06T07:08:09 UTC, so the fraction
        // .123456 must be dropped and the text read as UTC.
        assertEquals(new Date(1714979289000L), named.getTimestamp());

        // Without "s_name" the name falls back to "Me", and without "status" the status is 1; the
        // sender id is read from "sender", "sender-id" or "sender_id".
        Message unnamed = parse("{\"tmpid\":\"t1\",\"text\":\"x\",\"timestamp\":\"2024-05-06T07:08:09\",\"sender-id\":\"7\"}");
        assertEquals("Me", unnamed.getSender());
        assertEquals("7", unnamed.getSender_id());
        assertEquals(1, unnamed.getStatus());
        assertEquals("8", parse("{\"text\":\"x\",\"timestamp\":\"2024-05-06T07:08:09\",\"sender_id\":\"8\"}").getSender_id());

        // An empty uuid, the tmpid, quotes and a backslash must all come back unchanged from
        // toJSONString and a new parse.
        unnamed.setUuid("");
        unnamed.setText("a \"quoted\" \\ word");
        unnamed.setSender("Ann \"A\"");
        Message back = parse(unnamed.toJSONString());
        assertEquals("t1", back.getTmpid());
        assertEquals("", back.getUuid());
        assertEquals(unnamed.getText(), back.getText());
        assertEquals(unnamed.getSender(), back.getSender());
        assertEquals(unnamed.getTimestamp(), back.getTimestamp());
        assertEquals("u1", parse(named.toJSONString()).getUuid());

        unnamed.setText("two \"lines\"\nhere");
        // msgToSend must escape the newline and the quotes so that its output is valid JSON giving
        // back the same text.
        assertEquals(unnamed.getText(), new JsonParser().parse(unnamed.msgToSend()).getAsJsonObject().get("text").getAsString());
    }

    @Test
    public void messagesWithoutTimestampSortLast() {
        Message later = parse("{\"text\":\"b\",\"timestamp\":\"2024-05-06T07:08:10\"}");
        Message earlier = parse("{\"text\":\"a\",\"timestamp\":\"2024-05-06T07:08:09\"}");
        // Built without JSON, this Message has no parsed timestamp; the comparator must put it
        // after the two timestamped ones, which go oldest first.
        Message pending = new Message();
        ArrayList<Message> messages = new ArrayList<>(Arrays.asList(pending, later, earlier));
        Collections.sort(messages, new MessageComparator());
        assertEquals(Arrays.asList(earlier, later, pending), messages);
    }

    @Test
    public void specialUserParamsPostOnlyChangedNonEmptyValues() throws Exception {
        // The first company's support user is known to the stub, and partner id 1 is that company,
        // so posts land under "<that user id>/1".
        User.getInstance().setId(stub.companies.get(0).supportId);
        Partner.getInstance().setId(1);
        final SpecialUserParams params = new SpecialUserParams(User.getInstance());
        // An empty email leaves nothing to send, so isSent stays true; setting the same email
        // again after a send does not clear it.
        params.setEmail("");
        assertTrue(params.isSent());
        params.setEmail("bo@example.com");
        assertFalse(params.isSent());
        sentAs(params, "email", "bo@example.com");
        params.setEmail("bo@example.com");
        assertTrue(params.isSent());
        params.setExtId("x-1");
        // Changing ext-id posts email as well; after email is cleared only ext-id is posted, so
        // empty values are left out of the form.
        sentAs(params, "email", "bo@example.com", "ext-id", "x-1");
        params.setEmail("");
        params.setExtId("x-2");
        sentAs(params, "ext-id", "x-2");
    }

    /**
     * body holds key and value pairs, so its length must be even. The stub replaces its map on
     * every post, so this compares the whole latest post, polled through waitFor until it matches.
     */
    private void sentAs(final SpecialUserParams params, String... body) throws Exception {
        final Map<String, String> expected = new HashMap<>();
        for (int i = 0; i < body.length; i += 2) {
            expected.put(body[i], body[i + 1]);
        }
        params.sendParams();
        waitFor("params " + expected, new Callable<Boolean>() {
            public Boolean call() {
                return params.isSent() && expected.equals(stub.specParams.get(User.getInstance().getId() + "/1"));
            }
        });
    }

    @Test
    public void threadSavedAndLoadedWithLastSentAndLastSeen() {
        SharedPreferences sp = app.getSharedPreferences("com.caldavio.caldavioLib", Context.MODE_PRIVATE);
        Thread thread = Thread.getInstance();
        thread.setId(42);
        String ts = "\"timestamp\":\"2024-05-06T07:08:09\"";
        thread.setMessages(new ArrayList<>(Arrays.asList(
                parse("{\"uuid\":\"a\",\"text\":\"in\"," + ts + ",\"sender\":\"1\",\"s_name\":\"Bob\",\"status\":2}"),
                parse("{\"uuid\":\"b\",\"text\":\"seen\"," + ts + ",\"sender\":\"9\",\"s_name\":\"me\",\"status\":2}"),
                parse("{\"uuid\":\"c\",\"text\":\"sent\"," + ts + ",\"sender\":\"9\",\"s_name\":\"me\",\"status\":1}"))));
        thread.setLastSeen(thread.getMessages().get(1));
        thread.setLastSended(thread.getMessages().get(2));
        thread.saveToPhone(sp);
        // Every field is cleared first, so the assertions below pass only on values read back from
        // the preferences.
        thread.setId(0);
        thread.setMessages(new ArrayList<Message>());
        thread.setLastSeen(null);
        thread.setLastSended(null);

        thread.loadFromPhone(sp);
        assertEquals(42, thread.getId());
        assertEquals(3, thread.getMessages().size());
        assertEquals("Bob", thread.getMessages().get(0).getSender());
        // assertSame requires both markers to be the very objects in the loaded list, not separate
        // copies.
        assertSame(thread.getMessages().get(1), thread.getLastSeen());
        assertSame(thread.getMessages().get(2), thread.getLastSended());
        assertEquals(1, thread.getLastSended().getStatus());

        // A null lastSeen must load back as null rather than as the earlier value.
        thread.setLastSeen(null);
        thread.saveToPhone(sp);
        thread.loadFromPhone(sp);
        assertNull(thread.getLastSeen());
        // With the "Thread" entry removed, loading must give id 0 and an empty list instead of
        // keeping the 42 loaded before.
        sp.edit().remove("Thread").commit();
        thread.loadFromPhone(sp);
        assertEquals(0, thread.getId());
        assertTrue(thread.getMessages().isEmpty());
    }
}
