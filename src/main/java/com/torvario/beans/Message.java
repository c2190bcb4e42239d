/*
 * Holds one chat message with its sender, recipient, time and sender image URL; the text can grow
 * through addMessage and the time can be replaced, while the rest stays as constructed.
 */
package com.torvario.beans;

public class Message {
    String fromId;
    String senderName;
    String toId;
    String message;
    String time;
    String fromImageUrl;

    public Message(String fromId, String senderName, String toId, String message, String time, String fromImageUrl) {
        this.fromId = fromId;
        this.senderName = senderName;
        this.toId = toId;
        this.message = message;
        this.time = time;
        this.fromImageUrl = fromImageUrl;
    }

    public String getFromId() {
        return fromId;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getToId() {
        return toId;
    }

    /**
     * Appends after a newline: "hi" followed by addMessage("there") gives "hi\nthere"; a null
     * message becomes the text "null" followed by the newline.
     */
    public void addMessage(String str) {
        message += "\n" + str;
    }

    public String getMessage() {
        return message;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getFromImgUrl() {
        return fromImageUrl;
    }
}
