/*
 * Holds one rated review with its author's email, user id, image id and mention data. The
 * constructor fixes the text, rating and time and creates two empty mention lists; the display
 * name, hair type and two conditions start as null until set. updateImageId can replace the image
 * id given at construction. Mentioned users and their start indices are appended separately, so
 * their positions pair up only if callers add to both in step.
 */
package com.torvario.beans;

import java.util.ArrayList;

public class Review {
    String id;
    String email;
    String name;
    String userId;
    String userImageId;
    String comment;
    /**
     * Kept as a string, unlike the numeric rating in Product.
     */
    String rating;
    String time;
    String hairType;
    String cond1, cond2;
    ArrayList<User> mentionedUsers;
    ArrayList<Integer> mentionedStartIndices;
    boolean isExpanded = false;

    /**
     * userImageId is passed before userId, the reverse of the field declarations.
     */
    public Review(String id, String email, String comment, String rating, String time, String userImageId,
                  String userId) {
        this.id = id;
        this.email = email;
        this.comment = comment;
        this.rating = rating;
        this.time = time;
        this.userImageId = userImageId;
        this.userId = userId;

        mentionedUsers = new ArrayList<>();
        mentionedStartIndices = new ArrayList<>();
    }

    public void addMentionedUser(User user) {
        mentionedUsers.add(user);
    }

    /**
     * Returns the list held by this review, not a copy.
     */
    public ArrayList<User> getMentionedUsers() {
        return mentionedUsers;
    }

    public void addStartIndices(int index) {
        mentionedStartIndices.add(index);
    }

    public ArrayList<Integer> getStartIndices() {
        return mentionedStartIndices;
    }

    public String getEmail() {
        return email;
    }

    public String getUserID() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserImageId() {
        return userImageId;
    }

    public String getComment() {
        return comment;
    }

    public String getRating() {
        return rating;
    }

    public String getTime() {
        return this.time;
    }

    public void updateImageId(String id) {
        userImageId = id;
    }

    public void setHairType(String type) {
        hairType = type;
    }

    public String getHairType() {
        return hairType;
    }

    public void setCond1(String cond) {
        cond1 = cond;
    }

    public String getCond1() {
        return cond1;
    }

    public void setCond2(String cond) {
        cond2 = cond;
    }

    public String getCond2() {
        return cond2;
    }

    public String getId() {
        return id;
    }

    public void setExpanded(boolean val) {
        isExpanded = val;
    }

    public boolean isExpanded() {
        return isExpanded;
    }
}
