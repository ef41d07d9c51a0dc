/*
 * Holds the partner company's API key, app name, server-assigned id and display name in one shared
 * instance, and checks the key against the server. validateApiKey sends the key and app name as
 * headers. On success it records the returned id and name, has the User send its token and special
 * parameters, then reports to the caller's callback. saveToPhone and loadFromPhone carry id, key
 * and name through a single SharedPreferences string, so setApikey and setAppName need to be
 * called before validateApiKey.
 */
package me.caldavio.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.charset.Charset;
import java.util.HashMap;

import me.caldavio.Caldavio;
import me.caldavio.model.utils.CallbackNetwork;
import me.caldavio.model.utils.CallbackCaldavio;
import me.caldavio.network.NetworkRequest;

public class Partner {
    private String apikey;
    private String appName;
    private String name;
    private int id;

    private boolean isVerified;

    /**
     * Created when the class loads, so getInstance hands every caller this same object.
     */
    private static Partner ourInstance = new Partner();
    public static Partner getInstance() {
        if (ourInstance == null) {
            ourInstance.loadFromPhone(Caldavio.getInstance().getContext().getSharedPreferences("com.caldavio.caldavioLib", Context.MODE_PRIVATE));
        }
        return ourInstance;
    }
    private Partner() {
    }

    /**
     * The outcome reaches the caller only through callback, whose success flag is set just before
     * it runs; the returned value is this object, for chaining.
     */
    public Partner validateApiKey (final CallbackCaldavio callback) {
        CallbackNetwork success = new CallbackNetwork() {
            @Override
            public void run() {
                isVerified = true;

                String response = new String(getResponseBody(), Charset.forName("UTF-8"));
                JsonElement root = new JsonParser().parse(response);
                id = root.getAsJsonObject().get("id").getAsInt();
                name = root.getAsJsonObject().get("name").getAsString();

                // id and name are stored before these User calls, so code they reach that reads
                // getId sees the server's value rather than an old or zero one.
                User.getInstance().sentToken();

                User.getInstance().sendSpecParams();

                //callback
                callback.setSuccess(true);
                callback.run();

            }
        };

        CallbackNetwork failure = new CallbackNetwork() {
            @Override
            public void run() {

                //callback
                callback.setSuccess(false);
                callback.run();

            }
        };

        HashMap<String, String> headers = new HashMap<>();
        headers.put("apikey", apikey);
        headers.put("app-name", appName);
        NetworkRequest nr = new NetworkRequest();
        nr.httpSent("caldavio-server/rest/companies/by_apikey/", "get", headers, null, success, failure);


        return this;
    }

    public String toJSONString() {
        // Backslashes and quotes in name are escaped, so a name a"b is written as a\"b; the result
        // is the string loadFromPhone later parses.
        return "{\"name\" : \"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\", \"apikey\" : \"" + apikey.replace("\\", "\\\\")
                + "\", \"id\" : " + id + "}";
    }

    public void saveToPhone (SharedPreferences sp) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("Partner", toJSONString());
        editor.apply();
    }

    public Partner loadFromPhone (SharedPreferences sp) {
        String json = sp.getString("Partner", "");
        JsonElement root = new JsonParser().parse(json);

        // A missing key or unparsable value jumps to the catch, which resets id to 0 and name to
        // empty; apikey keeps whatever it held, including a value read just before a later key
        // failed.
        try {
            id = root.getAsJsonObject().get("id").getAsInt();
            apikey = root.getAsJsonObject().get("apikey").getAsString();
            name =  root.getAsJsonObject().get("name").getAsString();
        }
        catch (Exception e) {
            // not initialised yet
            id = 0;
            name = "";
        }
        return this;
    }

    //getters
    public int getId() {
        return id;
    }

    public String getApikey() {
        return apikey;
    }

    public String getAppName() {
        return appName;
    }

    public String getName() {
        return name;
    }

    public boolean isVerified() {
        return isVerified;
    }

    //setters
    public void setId(int id) {
        this.id = id;
    }

    public void setApikey(String apikey) {
        this.apikey = apikey;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVerified(boolean isVerified) {
        this.isVerified = isVerified;
    }
}
