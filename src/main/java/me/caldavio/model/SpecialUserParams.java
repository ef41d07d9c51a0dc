/*
 * Keeps a user's external id and email for the current partner and posts them to the server until
 * one post succeeds. The setters clear the sent flag whenever a field takes a new non-empty value.
 * sendParams posts a form-encoded body only while that flag is clear and the user id is non-empty,
 * and sets the flag again on success. toJSONString and fromJSONString carry extId, email and the
 * flag through SharedPreferences, so an unsent change survives a restart.
 */
package me.caldavio.model;

import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import me.caldavio.model.utils.CallbackNetwork;
import me.caldavio.network.NetworkRequest;

import org.apache.http.entity.StringEntity;

public class SpecialUserParams {
    private String extId;
    private String email;
    private User user;
    private boolean isSent;

    /**
     * The setters see null fields here and leave the flag alone for empty values, so the
     * setSent(true) that follows makes the starting state "nothing to send".
     */
    public SpecialUserParams (User user) {
        setExtId("");
        setEmail("");
        setSent(true);

        setUser (user);
    }

    public void sendParams(){
        if (!isSent && !user.getId().equals(""))
        {
            CallbackNetwork successCallback = new CallbackNetwork() {
                @Override
                public void run() {
                    setSent(true);
                }
            };

            // Failure leaves isSent false, so the next sendParams call tries again.
            CallbackNetwork failureCallback = new CallbackNetwork() {
                @Override
                public void run() {
                    System.out.print("Special Params failed ");
                }
            };

            HashMap<String, String> headers = new HashMap<>();
            headers.put("user-id", user.getId());
            StringEntity strEntity = null;
            String email = "email=" + Uri.encode(this.email);
            String extId = "ext-id=" + Uri.encode(this.extId);
            String postData = "";
            if (this.email != null && !this.email.equals(""))
            {
                if (this.extId != null && !this.extId.equals("")) {
                    postData = email + "&" + extId;
                }
                else {
                    postData = email;
                }
            } else {
                if (this.extId != null && !this.extId.equals("")) {
                    postData = extId;
                }
            }
            try {
                strEntity = new StringEntity(postData, "UTF-8");
                strEntity.setContentType("application/x-www-form-urlencoded;");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            NetworkRequest nr = new NetworkRequest();
            // The path joins the user id with the partner id from the Partner instance, which is 0
            // unless it was validated or loaded from the phone first.
            String url = "caldavio-server/rest/users/" + user.getId() +"/companies/"+Partner.getInstance().getId()+"/spec-params/";
            nr.httpSent(url, "post", headers, strEntity, successCallback, failureCallback);
        }
    }

    public void saveToPhone (SharedPreferences sp) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("UserSpecialParams", toJSONString());
        editor.apply();
    }

    public SpecialUserParams loadFromPhone (SharedPreferences sp) {
        String json = sp.getString("UserSpecialParams", "");
        JsonElement root = new JsonParser().parse(json);
        try {
            fromJSONString(root);
        } catch (Exception e) {
            // not initialised yet
        }
        return this;
    }

    //convertors
    public String toJSONString() {
            // isSent is written as a quoted string such as "true"; fromJSONString reads it back
            // with getAsBoolean, which accepts that form.
            return "{" +
                    "\"ext-id\":" + "\"" + getExtId().replace("\\", "\\\\") + "\"," +
                    "\"email\":" + "\"" + getEmail().replace("\\", "\\\\") + "\"," +
                    "\"isSent\":" + "\"" + Boolean.toString(isSent()) + "\"" +
                    "}";
    }

    public SpecialUserParams fromJSONString (JsonElement root) {
            // Fields are assigned directly, bypassing the setters' flag logic; if a later key is
            // missing, the earlier fields keep their new values and the rest stay unchanged.
            try {
                extId = root.getAsJsonObject().get("ext-id").getAsString();
                email =  root.getAsJsonObject().get("email").getAsString();
                isSent = root.getAsJsonObject().get("isSent").getAsBoolean();
            }
            catch (Exception e) {
                //leave everything the same
            }
        return this;
    }

    //geters
    public User getUser() {
        return user;
    }

    public String getExtId() {
        return extId;
    }

    public String getEmail() {
        return email;
    }

    public boolean isSent() {
        return isSent;
    }

    //setters
    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Only a change to a non-empty value marks the params unsent: abc to x clears isSent, while
     * abc to abc or abc to an empty string leaves it as it was.
     */
    public void setExtId(String extId) {
        if (!extId.equals(this.extId) && !extId.equals("")) {
            setSent(false);
        }
        this.extId = extId;
    }

    public void setEmail(String email) {
        if (!email.equals(this.email) && !email.equals("")) {
            setSent(false);
        }
        this.email = email;
    }

    public void setSent(boolean sent) {
        isSent = sent;
    }
}
