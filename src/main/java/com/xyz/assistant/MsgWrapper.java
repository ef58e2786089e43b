/*
 * Turns a raw response string into an Android Message: a null string sets CONN_UNAVAILABLE,
 * otherwise the JSON successFlag chooses YES or NO and Utils copies the parsed fields into the
 * message.
 */
package com.xyz.assistant;

import android.os.Message;

import com.xyz.app.constant.LesConst;

import org.json.JSONObject;

public class MsgWrapper {
    public static void wrap(String result, Message msg) {
        try {
            if (result == null) {
                msg.what = LesConst.CONN_UNAVAILABLE;
            } else {
                JSONObject jo = new JSONObject(result);
                if ("Success".equals(String.valueOf(jo.get("successFlag")))) {
                    msg.what = LesConst.YES;
                } else {
                    msg.what = LesConst.NO;
                }
                Utils.parseInfoIntoMsg(jo, msg);
            }
        } catch (Exception e) {
            // On malformed JSON or a missing successFlag, msg.what keeps the value it had before
            // the call.
            e.printStackTrace();
        }
    }
}
