/*
 * Builds JSON reply strings. makeCode writes only a status number, and make serializes this
 * class's public fields through GsonUtils with status 200 and the given data.
 */
package com.jalvalin.graybox.common;

import com.jalvalin.graybox.utils.GsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ShellCmd {
    public int status = 200;
    public String data;

    public static String makeCode(int code) {
        JSONObject json = new JSONObject();
        try{
            json.put("status", code);
        }catch (JSONException e){
            e.printStackTrace();
            // If the put fails, an empty JSON object is returned instead.
            return "{}";
        }
        return json.toString();
    }
    public static String make(String data) {
        ShellCmd cmd = new ShellCmd();
        cmd.status = 200;
        cmd.data = data;
        return GsonUtils.beanToJson(cmd);
    }
}
