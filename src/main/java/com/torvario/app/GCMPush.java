/*
 * Puts the recipient into a one-element users array and the payload under message, then posts that
 * body asynchronously to the backend's push/message endpoint.
 */
package com.torvario.app;

import android.content.Context;

import com.baasbox.android.BaasBox;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.Rest;
import com.baasbox.android.json.JsonArray;
import com.baasbox.android.json.JsonObject;

/**
 * Sends a push message to one user through the backend's push service.
 */
public class GCMPush {

    public static void sendPush(Context context, String recipient, JsonObject payload) {
        JsonObject body = new JsonObject();
        body.put("users", new JsonArray().add(recipient));
        body.put("message", payload);
        // BaasHandler.NOOP discards the response, so the caller never learns whether the push was
        // accepted.
        BaasBox.getDefault().rest().async(Rest.Method.POST, "push/message", body, true, BaasHandler.NOOP);
    }
}
