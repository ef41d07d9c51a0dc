/*
 * Keeps one shared chat thread: its numeric id, its list of messages, and the current user's last
 * sent and last read messages. initThread asks the server for the thread id, and loadHistory then
 * fetches the messages over HTTP and merges them into the list. connectWebSocket opens a live
 * socket, keyed by user id and thread id, that brings new messages and delivery and read updates;
 * each change ends in showMsg, which refreshes the attached messages fragment on the main thread.
 * Messages whose text holds the tech-info marker are sent but never kept, and the whole state is
 * saved to and restored from SharedPreferences as JSON, with the two tracked messages stored as
 * list indices.
 */
package me.caldavio.model;

import android.content.SharedPreferences;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.UUID;

import me.caldavio.fragments.CaldavioMessagesFragment;
import me.caldavio.model.utils.CallbackNetwork;
import me.caldavio.model.utils.CallbackCaldavio;
import me.caldavio.model.utils.MessageComparator;
import me.caldavio.network.NetworkRequest;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Singleton; the private constructor and the eager static instance mean every caller shares one
 * thread state.
 */
public class Thread {
    private static Thread ourInstance = new Thread();

    /**
     * Fetches the thread's messages with a GET that carries the user id header, merges them into
     * the list and tells the callback whether it worked; messages must already be set, for example
     * by loadFromPhone or setMessages.
     */
    public void loadHistory(final CallbackCaldavio callback) {
        CallbackNetwork success = new CallbackNetwork () {
            @Override
            public void run() {
                final String str = new String(getResponseBody(), Charset.forName("UTF-8"));
                JsonParser parser = new JsonParser();
                JsonElement root = parser.parse(str);
                // A fresh Message is made for each element because addMsgIfNotExist may store the
                // object itself; reusing one object would make list entries share fields.
                Message tmp_msg = new Message();

                for (JsonElement msg : root.getAsJsonArray()) {
                    tmp_msg.parseJSON(msg);
                    addMsgIfNotExist(tmp_msg);
                    tmp_msg = new Message();
                }
                // Sorting first means the scan below ends on the user's last message in comparator
                // order, since each match overwrites the one before.
                Collections.sort(messages, new MessageComparator());
                /* поиск последнего отправленого и прочитанного сообщения */
                for (Message msg : messages) {
                    if (msg.getSender_id().equals(User.getInstance().getId())) {
                        lastSended = msg;
                            // Status 2 is the read state, as messageWasRead sets it, so if the
                            // user's messages have statuses 2, 2, 1 in order, lastSended becomes
                            // the third and lastSeen the second.
                            if (msg.getStatus() == 2) {
                                lastSeen = msg;
                            }
                    }
                }
                callback.setSuccess(true);
                callback.run();
                // The callback has already been told of success, so an exception while scheduling
                // the refresh is ignored.
                try {
                    showMsg();
                } catch (Exception e) {
                }
            }
        };
        CallbackNetwork failure = new CallbackNetwork () {
            @Override
            public void run() {
                callback.setSuccess(false);
                callback.run();
            }
        };
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("user-id", User.getInstance().getId());

        NetworkRequest nr = new NetworkRequest();
        // The path is built from this.id, so the id must be set first, by initThread or
        // loadFromPhone.
        nr.httpSent("caldavio-server/chat/" + Integer.toString(this.id) + "/messages/", "get", headers, null, success, failure);
    }

    /**
     * Asks the server for the thread of this user and partner company; the response body is parsed
     * as an integer and stored as the singleton's id, and a non-numeric body throws before the
     * callback runs.
     */
    public void initThread(final CallbackCaldavio callback) {
        CallbackNetwork success = new CallbackNetwork () {
            @Override
            public void run() {
                final String str = new String(getResponseBody(), Charset.forName("UTF-8"));
                Thread.getInstance().setId(Integer.parseInt(str));
                callback.setSuccess(true);
                callback.run();
            }
        };
        CallbackNetwork failure = new CallbackNetwork () {
            @Override
            public void run() {
                callback.setSuccess(false);
                callback.run();
            }
        };
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("user-id", User.getInstance().getId());
        headers.put("company-id", Integer.toString(Partner.getInstance().getId()));

        NetworkRequest nr = new NetworkRequest();
        nr.httpSent("caldavio-server/chat/thread", "get", headers, null, success, failure);
    }

    /* Помошник подключение к set (состояние подключения) */
    private WebSocketClient mWebSocketClient;
    /**
     * Fragment whose adapter showMsg refreshes; it must be set before any message traffic.
     */
    private CaldavioMessagesFragment messagesFragment;
    /**
     * Set just before a deliberate close so that onClose does not reconnect; onClose clears it
     * again.
     */
    private boolean isSocketClosingByCommand;

    /**
     * Text sent once as a marked message when the next socket opens, then emptied.
     */
    private String techInfo = "";

    private boolean isSocketOpen;
    private PropertyChangeSupport changes = new PropertyChangeSupport(this);

    /**
     * Builds the ws URI from the server, user id and thread id, closes any earlier client without
     * letting it reconnect, then creates and connects a new one; onClose also calls this to
     * reconnect.
     */
    public void connectWebSocket () {
        URI uri;
        try {
            uri = new URI("ws://" + NetworkRequest.getServer() + "/" + User.getInstance().getId() + "/" + Integer.toString(this.id) + "/");
        }catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }
        if (this.mWebSocketClient != null) {
            this.isSocketClosingByCommand = true;
            this.mWebSocketClient.close();
        }
        this.mWebSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                // Pending tech info goes out on open and is emptied so it is sent only once;
                // sendMessage does not add it to the list because of the marker.
                if (!techInfo.equals("")) {
                    Message msg = new Message();
                    msg.setText("[INFO]:CaldavioTechInfo#f78a4ea :" + techInfo);
                    msg.setSender("Me");
                    msg.setSender_id(User.getInstance().getId());
                    msg.setTmpid(UUID.randomUUID().toString());
                    sendMessage(msg);
                    techInfo = "";
                }
                setSocketOpen(true);
            }

            @Override
            public void onMessage(final String msg) {
                // Handled on the main thread, where the history and the list read and change the
                // messages too.
                new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        JsonParser parser = new JsonParser();
                        JsonElement json = parser.parse(msg);

                        // A payload with no status field is a new chat message; status 1 is a
                        // delivery acknowledgement and 2 a read one, and any other status changes
                        // nothing but still refreshes the list.
                        if (!json.getAsJsonObject().has("status")) {
                            receiveMessage(json);
                        } else {
                            if (json.getAsJsonObject().get("status").getAsInt() == 1) {
                                messageWasDelivered(json);
                            } else if (json.getAsJsonObject().get("status").getAsInt() == 2) {
                                messageWasRead(json);
                            }
                        }
                        try {
                            showMsg();
                        } catch (Exception e) {
                            System.out.println(e.getMessage());
                        }
                    }
                });
            }

            // Finds the message by server uuid; getMessage returns a detached Message when nothing
            // matches, so the contains check keeps lastSeen pointing only at list entries.
            private void messageWasRead(JsonElement json) {
                String uuid = json.getAsJsonObject().get("uuid").getAsString();
                Message deliveredMsg = getMessage(uuid);
                deliveredMsg.setStatus(2);
                if (messages.contains(deliveredMsg)) {
                    lastSeen = deliveredMsg;
                }
            }

            // The acknowledgement carries the temporary id given at send time and the server uuid;
            // swapping one for the other lets later read acknowledgements, which use the uuid,
            // find this message.
            private void messageWasDelivered(JsonElement json) {
                String tid = json.getAsJsonObject().get("tid").getAsString();
                String uuid = json.getAsJsonObject().get("uuid").getAsString();
                Message deliveredMsg = getMessage(tid);
                deliveredMsg.setTmpid("");
                deliveredMsg.setUuid(uuid);
                deliveredMsg.setStatus(1);

                SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                df1.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Everything after the first dot, such as fractional seconds, is dropped so the
                // pattern without fractions can parse the rest as UTC; on a parse error the old
                // timestamp stays.
                String[] ss = json.getAsJsonObject().get("timestamp").getAsString().split("\\.", -1);
                try {
                    deliveredMsg.setTimestamp(df1.parse(ss[0]));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (messages.contains(deliveredMsg)) {
                    lastSended = deliveredMsg;
                }
            }

            // Messages from others are marked read, stored unless they carry the marker, and
            // acknowledged to the server; the user's own echoed messages are skipped because
            // sendMessage already stored them.
            private void receiveMessage(JsonElement json) {
                Message msg = new Message();
                msg.parseJSON(json);
                if (!msg.getSender_id().equals(User.getInstance().getId())) {
                    msg.setStatus(2);
                    if (!msg.getText().contains("[INFO]:CaldavioTechInfo#f78a4ea :")) {
                        messages.add(msg);
                        notifyServerAboutMsgRead(msg);
                    }
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                setSocketOpen(false);
                // Only a close that connectWebSocket did not ask for triggers a reconnect; the
                // flag is reset so the next unrequested close reconnects again.
                if (!isSocketClosingByCommand) {
                    connectWebSocket();
                } else {
                    isSocketClosingByCommand = false;
                }
            }

            @Override
            public void onError(Exception ex) {
                System.out.println(ex.toString());
            }
        };
        this.mWebSocketClient.connect();
    }

    /**
     * Writes the messages, the id and the positions of lastSended and lastSeen; a tracked message
     * that is null or no longer in the list is written as -1, which loadFromPhone reads back as
     * null.
     */
    public String toJSONString(){
        StringBuilder res = new StringBuilder();
        res.append("{\"messages\" : ").append(messagesJSONString()).append(", \"id\" : ").append(this.id);
        try {
            res.append(", \"lastSended\" : ").append(messages.indexOf(lastSended));
            res.append(", \"lastSeen\" : ").append(messages.indexOf(lastSeen));
        } catch (Exception e) {
        } finally {
            res.append("}");
        }
        return res.toString();
    }

    public void saveToPhone(SharedPreferences sp){
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("Thread", toJSONString());
        editor.apply();
    }

    /**
     * Reverses toJSONString, resolving the stored indices against the freshly parsed list; if
     * reading any of the stored fields fails, the thread falls back to id 0 and an empty list.
     */
    public void loadFromPhone(SharedPreferences sp){
        String json = sp.getString("Thread", "");
        JsonParser parser = new JsonParser();
        JsonElement root = parser.parse(json);
        try {
            this.id = root.getAsJsonObject().get("id").getAsInt();
            this.messages = parseMessagesJSON(root.getAsJsonObject().get("messages").getAsJsonArray());
            if (root.getAsJsonObject().has("lastSeen")) {
                int lastSeenIndex = root.getAsJsonObject().get("lastSeen").getAsInt();
                if (lastSeenIndex != -1) {
                    this.lastSeen = this.messages.get(lastSeenIndex);
                } else {
                    this.lastSeen = null;
                }
            }
            if (root.getAsJsonObject().has("lastSended")) {
                int lastSendedIndex = root.getAsJsonObject().get("lastSended").getAsInt();
                if (lastSendedIndex != -1) {
                    this.lastSended = this.messages.get(lastSendedIndex);
                } else {
                    this.lastSended = null;
                }
            }
        }catch (Exception e){
            this.id = 0;
            this.messages = new ArrayList<Message>();
        }
    }

    private String messagesJSONString(){
        StringBuilder res = new StringBuilder();
        res.append("[");
        for (Message m : this.messages) {
            res.append(m.toJSONString());
            // The separator goes after every element except the last, compared by reference, so
            // three messages give "[a, b, c]".
            if (m != this.messages.get(this.messages.size() - 1)) {
                res.append(", ");
            }
        }
        res.append("]");
        return res.toString();
    }

    /**
     * Parses each element into its own Message and leaves out marked messages, matching what the
     * live list would hold.
     */
    private ArrayList<Message> parseMessagesJSON(JsonArray input){
        ArrayList<Message> res = new ArrayList<Message>();
        for (JsonElement json : input) {
            Message msg = new Message();
            msg.parseJSON(json);
            if (!msg.getText().contains("[INFO]:CaldavioTechInfo#f78a4ea :")) {
                res.add(msg);
            }
        }
        return res;
    }

    public static Thread getInstance() {
        return ourInstance;
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        changes.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        changes.removePropertyChangeListener(l);
    }

    private ArrayList<Message> messages;
    private int id;
    private Message lastSended;
    private Message lastSeen;

    private Thread() {
    }

    /**
     * Matches either the server uuid or the temporary id; when nothing matches it returns a new
     * detached Message, so callers can set fields without a null check but those changes are not
     * kept.
     */
    private Message getMessage(String uuid) {
        for ( Message message : messages) {
            if (message.getUuid().equals(uuid) || message.getTmpid().equals(uuid)) {
                return message;
            }
        }
        return new Message();
    }

    /**
     * Marked messages are sent but not stored; the socket client must already exist, so
     * connectWebSocket has to run first.
     */
    public void sendMessage(Message msg) {
        if (!msg.getText().contains("[INFO]:CaldavioTechInfo#f78a4ea :")) {
            messages.add(msg);
        }
        this.mWebSocketClient.send(msg.msgToSend());
        showMsg();
    }

    /**
     * Counts a message as present when the uuids are equal, or when the temporary ids are equal
     * and neither is empty; two messages that both have an empty temporary id therefore match only
     * by uuid.
     */
    private boolean containsMsg(Message message) {
        boolean isUUIDEqual, isTMPUUIDEqual, isAnyTIDEmpty;
        for (Message msg : messages) {
            isUUIDEqual = false;
            isTMPUUIDEqual = false;
            isAnyTIDEmpty = true;

            if (msg.getUuid() != null && message.getUuid() != null) {
             isUUIDEqual = msg.getUuid().equals(message.getUuid());
            }

            if (msg.getTmpid() != null && message.getTmpid() != null) {
                isTMPUUIDEqual = msg.getTmpid().equals(message.getTmpid());
                isAnyTIDEmpty = msg.getTmpid().equals("") || message.getTmpid().equals("");
            }
            if ((isUUIDEqual) || (isTMPUUIDEqual && !isAnyTIDEmpty)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Besides storing a new unmarked message, sends the read acknowledgement for it when it comes
     * from someone else.
     */
    private void addMsgIfNotExist(Message message) {
        if (!containsMsg(message)) {
            if (!message.getText().contains("[INFO]:CaldavioTechInfo#f78a4ea :")) {
                messages.add(message);
                notifyServerAboutMsgRead(message);
            }
        }
    }

    /**
     * Only messages from other senders are acknowledged; a failed send, including one where no
     * socket client exists yet, is ignored.
     */
    private void notifyServerAboutMsgRead(Message msg) {
        if (!msg.getSender_id().equals(User.getInstance().getId())) {
            try {
                this.mWebSocketClient.send(msg.generateRecievedStatus());
                showMsg();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The refresh is posted to the main looper because Android views must be touched on the UI
     * thread, while network callbacks may arrive on other threads.
     */
    private void showMsg() {
        final android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
        final Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                messagesFragment.refreshAdapter();
            }
        };
        mainHandler.post(myRunnable);
    }

    public ArrayList<Message> getMessages() { return messages; }
    public void setMessages(ArrayList<Message> messages) { this.messages = messages; }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public Message getLastSended() { return lastSended; }
    public void setLastSended(Message lastSended) { this.lastSended = lastSended; }

    public Message getLastSeen() { return lastSeen; }
    public void setLastSeen(Message lastSeen) { this.lastSeen = lastSeen; }

    public WebSocketClient getmWebSocketClient() { return mWebSocketClient; }
    public void setmWebSocketClient(WebSocketClient mWebSocketClient) { this.mWebSocketClient = mWebSocketClient; }

    public CaldavioMessagesFragment getMessagesFragment() { return messagesFragment; }
    public void setMessagesFragment(CaldavioMessagesFragment messagesFragment) { this.messagesFragment = messagesFragment; }

    public boolean isSocketClosingByCommand() { return isSocketClosingByCommand; }

    public String getTechInfo() { return techInfo; }
    public void setTechInfo(String techInfo) { this.techInfo = techInfo; }

    public void setSocketClosingByCommand(boolean isSocketClosingByCommand) { this.isSocketClosingByCommand = isSocketClosingByCommand; }

    public boolean isSocketOpen() { return isSocketOpen; }
    /**
     * PropertyChangeSupport fires only when the old and new values differ, so listeners hear about
     * real open and closed transitions only.
     */
    public void setSocketOpen(boolean socketOpen) {
        boolean wasSocketOpen = this.isSocketOpen;
        isSocketOpen = socketOpen;
        changes.firePropertyChange("isSocketOpen", wasSocketOpen, socketOpen);
    }
}
