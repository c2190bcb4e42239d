/*
 * Carries one contact's profile values, all fixed by the constructor and read back through
 * getters, with no setters.
 */
package com.torvario.beans;

public class Contact {
    String name;
    String email;
    String country;
    String image;
    String hairType;
    String condition1;
    String condition2;
    int viewsCount;

    /**
     * Arguments are stored in the order received, so callers must pass name before email and the
     * two condition strings in the order getCondition1 and getCondition2 should return them;
     * viewsCount is stored as given, with no check.
     */
    public Contact(String name, String email, String country, String image, String hairType, String condition1,
                   String condition2, int viewsCount) {
        this.name = name;
        this.email = email;
        this.country = country;
        this.image = image;
        this.hairType = hairType;
        this.condition1 = condition1;
        this.condition2 = condition2;
        this.viewsCount = viewsCount;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getCountry() {
        return country;
    }

    public String getImage() {
        return image;
    }

    public String getHairType() {
        return hairType;
    }

    public String getCondition1() {
        return condition1;
    }

    public String getCondition2() {
        return condition2;
    }

    public int getViewsCount() {
        return viewsCount;
    }
}
