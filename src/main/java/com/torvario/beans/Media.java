/*
 * Describes one media item together with its uploader's profile. The constructor fixes the
 * identifiers, names, counts and file reference, while the uploader's image URL, country, hair
 * type and two conditions start as null until their setters run. The like count is the only
 * constructor value changed in place afterwards, through the increase and decrease methods; the
 * user name can also be replaced through setUserName.
 */
package com.torvario.beans;

public class Media {
    String linkId;
    String id;
    String email;
    String name;
    String userName;
    String userImgUrl;
    String mediaFile;
    int reviewCount;
    int likeCount;
    String userCountry;
    String userHairType;
    String userCond1, userCond2;

    /**
     * likeCount comes before reviewCount in this parameter list, the reverse of the field
     * declarations, so positional calls must follow this signature.
     */
    public Media(String linkId, String id, String email, String name, String userName, int likeCount, int reviewCount,
                 String mediaFile) {
        this.linkId = linkId;
        this.id = id;
        this.email = email;
        this.name = name;
        this.userName = userName;
        this.likeCount = likeCount;
        this.reviewCount = reviewCount;
        this.mediaFile = mediaFile;
    }

    public String getLinkId() {
        return linkId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String name) {
        userName = name;
    }

    public void setUserImgUrl(String url) {
        userImgUrl = url;
    }

    public String getUserImgUrl() {
        return userImgUrl;
    }

    public String getMediaFile() {
        return mediaFile;
    }

    public int getReviewCount() {
        return reviewCount;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void increaseLikeCount() {
        likeCount++;
    }

    /**
     * Subtracts one with no lower bound, so a count of 0 becomes -1.
     */
    public void decreaseLikeCount() {
        likeCount--;
    }

    public String getUserCountry() {
        return userCountry;
    }

    public void setUserCountry(String val) {
        userCountry = val;
    }

    public String getUserHairType() {
        return userHairType;
    }

    public void setUserHairType(String val) {
        userHairType = val;
    }

    public String getUserCond1() {
        return userCond1;
    }

    public void setUserCond1(String val) {
        userCond1 = val;
    }

    public String getUserCond2() {
        return userCond2;
    }

    public void setUserCond2(String val) {
        userCond2 = val;
    }
}
