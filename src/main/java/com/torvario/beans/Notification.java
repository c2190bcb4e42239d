/*
 * Holds one notification entry. The constructor fixes the recipient email, message, time, type,
 * status, count and the related post id and post type. The display name and image URL are not
 * constructor arguments and stay null until setName and setImageUrl are called.
 */
package com.torvario.beans;

public class Notification {
    String email;
    String name;
    String imageUrl;
    String message;
    String time;
    String type;
    String status;
    /**
     * Kept apart from status, which has no setter; of the two, only this value can be replaced
     * after construction, through setTempStatus.
     */
    String tempStatus;
    /**
     * Stored as passed in; nothing in the class changes it afterwards.
     */
    int count;
    String postId;
    String postType;

    public Notification(String email, String message, String time, String type, String status, String tempStatus,
                        int count, String postId, String postType) {
        this.email = email;
        this.message = message;
        this.time = time;
        this.type = type;
        this.status = status;
        this.tempStatus = tempStatus;
        this.count = count;
        this.postId = postId;
        this.postType = postType;
    }

    public String getEmail() {
        return email;
    }

    public String getMessage() {
        return message;
    }

    public String getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public String getTempStatus() {
        return tempStatus;
    }

    public void setTempStatus(String val) {
        tempStatus = val;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setImageUrl(String url) {
        imageUrl = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getCount() {
        return count;
    }

    public String getPostId() {
        return postId;
    }

    public String getPostType() {
        return postType;
    }
}
