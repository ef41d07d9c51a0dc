/*
 * Models one chat message, which has two identities: uuid, assigned by the server, and tmpid, made
 * by init on the client. Three JSON shapes are written: the full record with status, the short
 * tid/text payload for sending, and a status-2 acknowledgement. parseJSON reads two incoming
 * shapes, which differ in where the sender's name and id are kept.
 */
package me.caldavio.model;

import com.google.gson.JsonElement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

public class Message {
    private String text;
    private Date timestamp;
    private String uuid; // id of  message on server
    private String tmpid; // id provided by client side in message
    private String sender; // sender name
    private String sender_id;
    private int status = 0; //0 - sent, 1 - on server, 2 - reached

    /**
     * Needs timestamp, text, sender, sender_id and uuid to be non-null; uuid.equals would throw on
     * null. Text and sender escape backslashes and quotes, sender_id escapes only backslashes, and
     * the ids are written as they are.
     */
    public String toJSONString () {
        StringBuilder res = new StringBuilder();
        res.append("{");

        // Milliseconds in UTC, with no zone suffix; parseJSON cuts the fraction back off when
        // reading.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String reportDate = df.format(timestamp);

        res.append("\"text\" : \"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\", ");
        res.append("\"timestamp\": \"" + reportDate + "\", ");
        res.append("\"sender\": \"" + sender.replace("\\", "\\\\").replace("\"", "\\\"") + "\", ");
        res.append("\"sender_id\": \"" + sender_id.replace("\\", "\\\\") + "\", ");

        // An empty uuid means the server has not assigned one yet, so tmpid is written instead;
        // the record carries exactly one of the two keys.
        if (uuid.equals(""))
            res.append("\"tmpid\" : \"" + tmpid + "\", ");
        else
            res.append("\"uuid\" : \"" + uuid + "\", ");

        res.append("\"status\" : " + status);
        res.append("}");
        return res.toString();
    }

    /**
     * The presence of "s_name" picks the shape. There, "sender" holds the id and "s_name" the
     * display name. Otherwise "sender" is the name, defaulting to "Me", and the id comes from
     * "sender-id" or "sender_id". Missing "text" or "timestamp" makes the method throw.
     */
    public void parseJSON(JsonElement input) {
        if (input.getAsJsonObject().has("s_name")) {
            sender_id = input.getAsJsonObject().get("sender").getAsString();
            try {
                sender = input.getAsJsonObject().get("s_name").getAsString();
            } catch (Exception e) {
                sender = "";
            }
        } else {
            try {
                sender = input.getAsJsonObject().get("sender").getAsString();
            } catch (Exception e) {
                sender = "Me";
            }
            if (input.getAsJsonObject().has("sender-id")) {
                sender_id = input.getAsJsonObject().get("sender-id").getAsString();
            } else if (input.getAsJsonObject().has("sender_id")) {
                sender_id = input.getAsJsonObject().get("sender_id").getAsString();
            }
        }

        if (input.getAsJsonObject().has("uuid")) {
            uuid = input.getAsJsonObject().get("uuid").getAsString();
        } else if (input.getAsJsonObject().has("tmpid")) {
            tmpid = input.getAsJsonObject().get("tmpid").getAsString();
        }

        if (input.getAsJsonObject().has("status")) {
            status = input.getAsJsonObject().get("status").getAsInt();
        } else {
            status = 1;
        }
        text = input.getAsJsonObject().get("text").getAsString();

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String ts = input.getAsJsonObject().get("timestamp").getAsString();
        // The format has no fraction, so ".SSS" is split off: "…:ss.123" becomes "…:ss". With
        // limit -1, ss[0] always exists. If it fails, the whole string is tried, and a second
        // failure leaves timestamp unchanged.
        String[] ss = ts.split("\\.", -1);
        try {
            timestamp = df.parse(ss[0]);
        } catch (Exception e) {
            try {
                timestamp = df.parse(ts);
            } catch (ParseException e1) {
                e1.printStackTrace();
            }
        }
    }


    /**
     * Must run before msgToSend, which dereferences tmpid.
     */
    public void init (){
        tmpid = UUID.randomUUID().toString();
    }

    /**
     * Text gets backslash and quote escaping. Then every newline in the finished string becomes
     * the two characters \n, so multi-line text stays a valid JSON string.
     */
    public String msgToSend () {
        return ("{\"tid\":\"" + tmpid.replace("\\", "\\\\") + "\", \"text\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}").replace("\n", "\\n");
    }

    /**
     * Acknowledges receipt by reporting status 2 for this server uuid.
     */
    public String generateRecievedStatus () {
        return "{\"uuid\": \"" + uuid + "\", \"status\": 2}";
    }


    //getters
    public String getText() {
        return text;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * Returns "" for null, unlike toJSONString, which reads the raw field.
     */
    public String getUuid() {
        return uuid != null ? uuid : "";
    }

    public String getTmpid() {
        return tmpid != null ? tmpid : "";
    }

    public String getSender() {
        return sender;
    }

    public String getSender_id() {
        return sender_id;
    }

    public int getStatus() {
        return status;
    }


    //setters
    public void setText(String text) {
        this.text = text;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setTmpid(String tmpid) {
        this.tmpid = tmpid;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setSender_id(String sender_id) {
        this.sender_id = sender_id;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
