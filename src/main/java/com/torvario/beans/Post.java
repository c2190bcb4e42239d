/*
 * Models a post with its author's profile details, like and review counts kept as decimal strings,
 * product fields, a rating and mention lists, and implements Parcelable so it can be written to
 * and rebuilt from a Parcel. The public constructor sets identity, date, type and counts and
 * creates empty mention lists; every other field keeps its default until a setter runs.
 * writeToParcel and the Parcel constructor move the fields in one fixed sequence, and CREATOR lets
 * the platform rebuild a Post from that stream.
 */
package com.torvario.beans;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Only the fields written in writeToParcel survive a Parcel round trip.
 */
public class Post implements Parcelable {
    String id;
    String type;
    String author;
    String authorName;
    String authorPic;
    String authorHairType;
    String authorCountry;
    String authorCondition1;
    String authorCondition2;
    String desc;
    String imageId;
    String date;
    String postId;
    /**
     * A decimal string, not a number; increaseLikeCount and decreaseLikeCount parse it and write
     * it back as text.
     */
    String likeCount;
    String reviewsCount;

    double rating;
    String brandName;
    String productName;
    String mediaName;
    String productType;
    boolean isChemFree;
    String originalRating;
    /**
     * Kept as raw text; getCreationDate parses it anew on each call.
     */
    String creationDate;
    boolean isExpanded = false;
    /**
     * Filled independently of startIndices by addMentionedUser and addStartingIndices, so
     * positions pair up only if callers add to both in step.
     */
    ArrayList<User> mentionedUsers;
    ArrayList<Integer> startIndices;

    /**
     * Android requires a public static CREATOR on every Parcelable; it rebuilds a Post through the
     * protected Parcel constructor and creates arrays for bulk reads.
     */
    public static final Creator<Post> CREATOR = new Creator<Post>() {
        @Override
        public Post createFromParcel(Parcel in) {
            return new Post(in);
        }

        @Override
        public Post[] newArray(int size) {
            return new Post[size];
        }
    };

    /**
     * postId comes before type here, unlike the field order. Fields not passed in, such as desc,
     * rating, the product names and creationDate, start as null, 0.0 or false.
     */
    public Post(String id, String author, String date, String postId, String type, String likeCount,
                String reviewsCount) {
        this.id = id;
        this.author = author;
        this.date = date;
        this.type = type;
        this.postId = postId;
        this.likeCount = likeCount;
        this.reviewsCount = reviewsCount;

        mentionedUsers = new ArrayList<>();
        startIndices = new ArrayList<>();
    }

    public void addMentionedUser(User user) {
        mentionedUsers.add(user);
    }

    /**
     * Returns the live list, so caller changes affect this post and what writeToParcel later
     * writes.
     */
    public ArrayList<User> getMentionedUsers() {
        return mentionedUsers;
    }

    public void addStartingIndices(int i) {
        startIndices.add(i);
    }

    public ArrayList<Integer> getStartIndices() {
        return startIndices;
    }

    public String getId() {
        return id;
    }

    public void setAuthorName(String val) {
        authorName = val;
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthorPic(String imageId) {
        authorPic = imageId;
    }

    public String getAuthorPic() {
        return authorPic;
    }

    public String getDate() {
        return date;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setLikeCount(String count) {
        likeCount = count;
    }

    public String getLikeCount() {
        return likeCount;
    }

    public void setReviewsCount(String count) {
        reviewsCount = count;
    }

    public String getReviewCount() {
        return reviewsCount;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getPostType() {
        return type;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String id) {
        postId = id;
    }

    public void setProductName(String name) {
        productName = name;
    }

    public String getProductName() {
        return productName;
    }

    public void setBrandName(String name) {
        brandName = name;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setProductType(String type) {

        productType = type;
    }

    public String getProductType() {
        return productType;
    }

    public String getMediaName() {
        return mediaName;
    }

    public void setMediaName(String name) {
        mediaName = name;
    }

    /**
     * Empty text is treated as zero before parsing, so "" becomes "1" and "5" becomes "6". A null
     * count throws NullPointerException at equals, and non-numeric text makes Integer.parseInt
     * throw NumberFormatException.
     */
    public void increaseLikeCount() {
        if (likeCount.equals("") || likeCount.equals("0")) {
            likeCount = "0";
        }
        int count = Integer.parseInt(likeCount) + 1;
        if (likeCount.contains("-")) {
            likeCount = likeCount.substring(1);
        } else {
            likeCount = String.valueOf(count);
        }
    }

    /**
     * Uses the same empty-as-zero handling as increaseLikeCount, so "5" becomes "4"; text that
     * already holds a minus sign is reset to "0".
     */
    public void decreaseLikeCount() {
        if (likeCount.equals("") || likeCount.equals("0")) {
            likeCount = "0";
        }
        int count = Integer.parseInt(likeCount) - 1;
        if (likeCount.contains("-")) {
            likeCount = "0";
        } else {
            likeCount = String.valueOf(count);
        }
    }

    public String getAuthorHairType() {
        return authorHairType;
    }

    public void setAuthorHairType(String val) {
        authorHairType = val;
    }

    public String getAuthorCountry() {
        return authorCountry;
    }

    public void setAuthorCountry(String val) {
        authorCountry = val;
    }

    public String getAuthorCond1() {
        return authorCondition1;
    }

    public void setAuthorCond1(String val) {
        authorCondition1 = val;
    }

    public String getAuthorCond2() {
        return authorCondition2;
    }

    public void setAuthorCond2(String val) {
        authorCondition2 = val;
    }

    public boolean isChemFree() {
        return isChemFree;
    }

    public void setChemFree(boolean val) {
        isChemFree = val;
    }

    public void setExpanded(boolean val) {
        isExpanded = val;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setOriginalRating(String rating) {
        originalRating = rating;
    }

    public String getOriginalRating() {
        return originalRating;
    }

    /**
     * Builds a new SimpleDateFormat on each call, so no formatter instance is shared between
     * calls. The text must match the pattern, including milliseconds and a numeric zone offset
     * such as +0000; on a ParseException the stack trace is printed and null is returned.
     */
    public Date getCreationDate() {
        SimpleDateFormat currentSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        Date date = null;
        try {
            date = currentSdf.parse(creationDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    public void setCreationDate(String date) {
        creationDate = date;
    }

    /**
     * Reads in exactly the sequence writeToParcel writes; adding, removing or reordering a field
     * in one method and not the other shifts every later read. The two lists come back through
     * unchecked casts from readSerializable.
     */
    protected Post(Parcel in) {
        id = in.readString();
        author = in.readString();
        authorName = in.readString();
        authorPic = in.readString();
        date = in.readString();
        type = in.readString();
        desc = in.readString();
        likeCount = in.readString();
        productName = in.readString();
        productType = in.readString();
        isChemFree = in.readByte() != 0;
        brandName = in.readString();
        reviewsCount = in.readString();
        rating = in.readDouble();
        originalRating = in.readString();
        imageId = in.readString();
        postId = in.readString();
        mediaName = in.readString();
        authorHairType = in.readString();
        authorCountry = in.readString();
        authorCondition1 = in.readString();
        authorCondition2 = in.readString();
        creationDate = in.readString();
        isExpanded = in.readByte() != 0;
        mentionedUsers = (ArrayList<User>) in.readSerializable();
        startIndices = (ArrayList<Integer>) in.readSerializable();
    }

    /**
     * Zero declares that the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeSerializable serializes each list together with its elements, so every User added as a
     * mention has to be Serializable for this call to succeed.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(author);
        dest.writeString(authorName);
        dest.writeString(authorPic);
        dest.writeString(date);
        dest.writeString(type);
        dest.writeString(desc);
        dest.writeString(likeCount);
        dest.writeString(productName);
        dest.writeString(productType);
        dest.writeByte((byte) (isChemFree ? 1 : 0));
        dest.writeString(brandName);
        dest.writeString(reviewsCount);
        dest.writeDouble(rating);
        dest.writeString(originalRating);
        dest.writeString(imageId);
        dest.writeString(postId);
        dest.writeString(mediaName);
        dest.writeString(authorHairType);
        dest.writeString(authorCountry);
        dest.writeString(authorCondition1);
        dest.writeString(authorCondition2);
        dest.writeString(creationDate);
        dest.writeByte((byte) (isExpanded ? 1 : 0));
        dest.writeSerializable(mentionedUsers);
        dest.writeSerializable(startIndices);
    }
}
