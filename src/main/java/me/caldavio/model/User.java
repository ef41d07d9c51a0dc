/*
 * Holds the app user's server id and push device token as one shared instance, loaded from
 * SharedPreferences when it is first created. registration fetches a new id from the server and
 * then sends the extra parameters held in SpecialUserParams. setDeviceToken stores a token, and
 * sentToken posts it once both the id and the token are known. tokenWasSent records whether the
 * server has the current token, so a token is posted again after a change or a failed post.
 * saveToPhone and loadFromPhone keep the id, the token and the flag as JSON, together with the
 * extra parameters.
 */
package me.caldavio.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;

import me.caldavio.Caldavio;
import me.caldavio.model.utils.CallbackNetwork;
import me.caldavio.model.utils.CallbackCaldavio;
import me.caldavio.network.NetworkRequest;

import org.apache.http.entity.StringEntity;

public class User {
    /**
     * Created when the class loads. The constructor reads stored state through Caldavio's context,
     * so that context must be ready before User is first used.
     */
    private static User ourInstance = new User();

    public static User getInstance() {
        return ourInstance;
    }

    private SpecialUserParams specParams;

    private String id;
    private String token;
    /**
     * True only after the server has accepted the current token; set back to false when the token
     * changes or a post fails.
     */
    private boolean tokenWasSent;

    /**
     * Asks the server for a new user id, and the whole response body becomes the id. The callback
     * runs before the extra parameters are sent, and those are sent only on success.
     */
    public void registration(final CallbackCaldavio cb) {
        CallbackNetwork successCallback = new CallbackNetwork () {
            @Override
            public void run() {
                User.getInstance().setId(new String(getResponseBody(), Charset.forName("UTF-8")));
                cb.setSuccess(true);
                cb.run();
                sendSpecParams();
            }
        };

        CallbackNetwork failureCallback = new CallbackNetwork () {
            @Override
            public void run() {
                cb.setSuccess(false);
                cb.run();
            }
        };

        HashMap<String, String> headers = new HashMap<String, String>();
        /* HttpEntity */
        StringEntity strEntity = null;
        try {
            strEntity = new StringEntity("","UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        NetworkRequest nr = new NetworkRequest();
        nr.httpSent("caldavio-server/rest/base-registration/", "get", headers, strEntity, successCallback, failureCallback);
    }

    public String toJSONString(){
        // Only backslashes are escaped. tokenWasSent is written as the string "true" or "false",
        // which loadFromPhone reads back with getAsBoolean.
        return "{\"id\":\"" + this.id.replace("\\", "\\\\") + "\",\"token\":\"" + this.token.replace("\\", "\\\\") + "\",\"tokenWasSent\":\"" + Boolean.toString(this.tokenWasSent) +"\"}";
    }

    public void saveToPhone(SharedPreferences sp){
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("User", toJSONString());
        editor.apply();

        this.specParams.saveToPhone(sp);
    }

    /**
     * A stored token replaces the current one only when they are equal or the current one is
     * empty, so a non-empty token already held is kept. A read error keeps the fields read so far,
     * and the extra parameters are loaded and linked to this user either way.
     */
    public User loadFromPhone(SharedPreferences sp){
        String json = sp.getString("User", "");
        JsonParser parser = new JsonParser();
        JsonElement root = parser.parse(json);
        try {
            this.id = root.getAsJsonObject().get("id").getAsString();
            String tmp_token = root.getAsJsonObject().get("token").getAsString();
            if (this.token.equals(tmp_token) || this.token.equals("")) {
                this.token = tmp_token;
            }
            this.tokenWasSent = root.getAsJsonObject().get("tokenWasSent").getAsBoolean();
        }catch (Exception e){
            // TODO обработать исключение
        }
        this.specParams.loadFromPhone(sp);
        this.specParams.setUser(this);
        return this;
    }

    /**
     * An empty token is ignored. A token equal to the current one keeps tokenWasSent, so sentToken
     * posts nothing again; a different token clears the flag so that sentToken posts it.
     */
    public void setDeviceToken(String token) {
        if (!token.equals("")) {
            // A new token has not reached the server yet.
            if (!token.equals(this.token)) {
                this.tokenWasSent = false;
            }
            this.token = token;
            sentToken();
        }
    }

    /**
     * Posts only when the id and token are both non-empty and the token is not yet sent. The form
     * body carries the token, the platform name and the partner's company id. Success sets the
     * flag, and failure clears it so that a later call retries.
     */
    public void sentToken(){
        if (this.id != null && this.token != null && !this.id.equals("") && !this.token.equals("") && !this.tokenWasSent) {
            CallbackNetwork successCallback = new CallbackNetwork () {
                @Override
                public void run() {
                    User.getInstance().setTokenWasSent(true);
                }
            };

            CallbackNetwork failureCallback = new CallbackNetwork () {
                @Override
                public void run() {
                    User.getInstance().setTokenWasSent(false);
                }
            };

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("user-id", this.getId());
            /* HttpEntity */
            StringEntity strEntity = null;
            try {
                strEntity = new StringEntity("token=" + this.token + "&type=android&company_id=" + Partner.getInstance().getId(), "UTF-8");
                strEntity.setContentType("application/x-www-form-urlencoded;");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            NetworkRequest nr = new NetworkRequest();
            nr.httpSent("caldavio-server/rest/user/dev-tokens/", "post", headers, strEntity, successCallback, failureCallback);
        }
    }

    public void setEmail(String email){
        specParams.setEmail(email);
    }

    public void setExtId(String extId) {
        specParams.setExtId(extId);
    }

    public void sendSpecParams(){
        specParams.sendParams();
    }

    private User() {
        // Defaults are set before loadFromPhone runs, so its token comparison and its fallback on
        // a read error start from empty values.
        this.id = "";
        this.token = "";
        this.tokenWasSent = false;
        this.specParams = new SpecialUserParams(this);
        this.loadFromPhone(Caldavio.getInstance().getContext().getSharedPreferences("com.caldavio.caldavioLib", Context.MODE_PRIVATE));
    }

    public String getId() { return this.id; }
    public void setId(String id) { this.id = id; }

    public String getToken() { return this.token; }
    public void setToken(String token) { this.token = token;  }

    public boolean isTokenWasSent() { return tokenWasSent; }
    public void setTokenWasSent(boolean tokenWasSent) { this.tokenWasSent = tokenWasSent; }
}
