/*
 * Represents one comment on a media post, with the commenter's profile details and the users
 * mentioned in its text. The constructor sets identity, text and time and creates two empty lists.
 * addMentionedUser and addStartIndices append to those lists separately, so the i-th user pairs
 * with the i-th start index only if callers add both in step. The profile fields, author and image
 * URL stay null until set.
 */
package com.torvario.beans;

import java.util.ArrayList;

public class MediaReview {
    String id;
    String name;
    String userImgUrl;
    String mediaPostId;
    String review;
    String time;
    String hairType;
    String condition1, condition2;
    ArrayList<User> mentionedUsers;
    ArrayList<Integer> mentionedStartIndices;
    String author;
    /**
     * Starts false for every new instance and changes only through setExpanded.
     */
    boolean isExpanded = false;

    public MediaReview(String id, String mediaPostId, String name, String review, String time) {
        this.id = id;
        this.mediaPostId = mediaPostId;
        this.name = name;
        this.review = review;
        this.time = time;

        mentionedUsers = new ArrayList<>();
        mentionedStartIndices = new ArrayList<>();
    }

    public void addMentionedUser(User user) {
        mentionedUsers.add(user);
    }

    /**
     * Returns the list object held by this review, not a copy, so anything the caller adds or
     * removes shows up here too.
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

    public String getId() {
        return id;
    }

    public String getUserImgUrl() {
        return userImgUrl;
    }

    public void setUserImgUrl(String url) {
        userImgUrl = url;
    }

    public String getMediaPostId() {
        return mediaPostId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getReview() {
        return review;
    }

    public String getTime() {
        return time;
    }

    public String getUserHairType() {
        return hairType;
    }

    public void setUserHairType(String type) {
        hairType = type;
    }

    public String getUserCondition1() {
        return condition1;
    }

    public void setUserCondition1(String condn) {
        condition1 = condn;
    }

    public String getUserCondition2() {
        return condition2;
    }

    public void setUserCondition2(String condn) {
        condition2 = condn;
    }

    public void setAuthor(String name) {
        author = name;
    }

    public String getAuthor() {
        return author;
    }

    public void setExpanded(boolean val) {
        isExpanded = val;
    }

    public boolean isExpanded() {
        return isExpanded;
    }
}
