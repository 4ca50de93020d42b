/*
 * A JSONObject holding the bridge's message envelope: message name, messageId, responseTo, rsvp
 * stored as 1 or 0, and data. Getters use opt lookups, so absent keys read as empty strings, null
 * data or false rsvp instead of throwing. The reply callback is a plain Java field, so it never
 * appears in the serialised JSON sent to the page.
 */
package com.drarevan.wave.javascript;

import android.webkit.ValueCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class JavascriptMessage extends JSONObject {

    private ValueCallback<JavascriptMessage> callbackHandler;

    public JavascriptMessage() {
        super();
    }

    public JavascriptMessage(String message) throws JSONException {
        super(message);
    }

    public String getMessage() {
        return this.optString("message");
    }

    public void setMessage(String message) {
        this.setProperty("message", message);
    }

    public String getMessageId() {
        return this.optString("messageId");
    }

    public void setMessageId(String messageId) {
        this.setProperty("messageId", messageId);
    }

    public String getResponseTo() {
        return this.optString("responseTo");
    }

    public void setResponseTo(String responseTo) {
        this.setProperty("responseTo", responseTo);
    }

    public Boolean getRsvp() {
        return this.optInt("rsvp", 0) == 1;
    }

    public void setRsvp(Boolean rsvp) {
        this.setProperty("rsvp", rsvp ? 1 : 0);
    }

    public Object getData() {
        return this.opt("data");
    }

    public void setData(Object data ) {
        this.setProperty("data", data);
    }

    public ValueCallback<JavascriptMessage> getCallbackHandler() {
        return this.callbackHandler;
    }

    public void setCallbackHandler(ValueCallback<JavascriptMessage> callback) {
        this.callbackHandler = callback;
    }

    /**
     * put can throw JSONException, for example for a NaN or infinite number; the value is then
     * dropped silently.
     */
    private void setProperty(String name, Object value) {
        try {
            this.put(name, value);
        }
        catch(JSONException err) {}
    }
}
