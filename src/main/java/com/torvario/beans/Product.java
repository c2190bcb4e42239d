/*
 * Holds one product entry with its names, type, rating, image, isChemFree flag and like and review
 * counts. The counts are kept as decimal strings and changed in place by the increase and decrease
 * methods. linkId is the only value not passed to the constructor, and it is set afterwards
 * through setLinkId.
 */
package com.torvario.beans;

public class Product {
    String id;
    String author;
    String productId;
    String productName;
    String brandName;
    String productType;
    double rating;
    String originalRating;
    String imageId;
    String reviewCount;
    String likesCount;
    String linkId;
    String time;
    boolean isChemFree;

    /**
     * Positional order differs from the field declarations: time follows productId, originalRating
     * comes before the numeric rating, and likesCount comes before reviewCount.
     */
    public Product(String id, String author, String productId, String time, String productName, String brandName,
                   String productType, String originalRating, double rating, String imageId, String likesCount,
                   String reviewCount, boolean isChemFree) {
        this.id = id;
        this.author = author;
        this.time = time;
        this.productId = productId;
        this.productName = productName;
        this.brandName = brandName;
        this.productType = productType;
        this.rating = rating;
        this.imageId = imageId;
        this.reviewCount = reviewCount;
        this.likesCount = likesCount;
        this.isChemFree = isChemFree;
        this.originalRating = originalRating;
    }

    public void setLinkId(String id) {
        linkId = id;
    }

    public String getLinkId() {
        return linkId;
    }

    public String getId() {
        return id;
    }

    public String getAuthor() {
        return author;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getProductType() {
        return productType;
    }

    public double getProductRating() {
        return rating;
    }

    /**
     * Takes an int, so a fractional rating cannot be set here; for example, 4 is stored as 4.0.
     */
    public void setProductRating(int val) {
        rating = val;
    }

    public String getImageId() {
        return imageId;
    }

    public String getReviewCount() {
        return reviewCount;
    }

    public String getLikeCount() {
        return likesCount;
    }

    /**
     * Treats an empty string as zero, then parses and adds one, so "" becomes "1" and "7" becomes
     * "8"; null or non-numeric text throws.
     */
    public void increaseReviewCount() {
        if (reviewCount.equals("")) {
            reviewCount = "0";
        }
        int count = Integer.parseInt(reviewCount) + 1;
        reviewCount = String.valueOf(count);
    }

    public void increaseLikeCount() {
        if (likesCount.equals("")) {
            likesCount = "0";
        }
        int count = Integer.parseInt(likesCount) + 1;
        likesCount = String.valueOf(count);
    }

    /**
     * Has no lower bound, so "0" becomes "-1".
     */
    public void decreaseLikeCount() {
        if (likesCount.equals("")) {
            likesCount = "0";
        }
        int count = Integer.parseInt(likesCount) - 1;
        likesCount = String.valueOf(count);
    }

    public String getTime() {
        return time;
    }

    public boolean isChemFree() {
        return isChemFree;
    }

    public String getOriginalRating() {
        return originalRating;
    }
}
