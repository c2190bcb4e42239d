/*
 * Holds one user's profile fields, filled either by the seven-argument constructor or field by
 * field through setters. Identity rests on the email alone, so hash-based sets and maps treat two
 * objects with the same email as one entry, whatever their other fields hold.
 */
package com.torvario.beans;

/**
 * A user as lists and mentions show it. Two users are the same user when their emails are equal.
 */
public class User implements java.io.Serializable {

	String email;
	String name;
	String country;
	String hairType;
	String cond1;
	String cond2;
	String imageUrl;

	public User() {

	}

	public User(String email, String name, String country, String hairType, String cond1, String cond2, String imageUrl) {
		this.email = email;
		this.name = name;
		this.country = country;
		this.hairType = hairType;
		this.cond1 = cond1;
		this.cond2 = cond2;
		this.imageUrl = imageUrl;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCountry() {
		return country;
	}

	public String getHairType() {
		return hairType;
	}

	public void setHairType(String hairType) {
		this.hairType = hairType;
	}

	public String getCond1() {
		return cond1;
	}

	public void setCond1(String cond1) {
		this.cond1 = cond1;
	}

	public String getCond2() {
		return cond2;
	}

	public void setCond2(String cond2) {
		this.cond2 = cond2;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof User))
			return false;
		String otherEmail = ((User) o).email;
		// Compares emails with null in mind: two users whose emails are both null are equal, and a
		// null email never equals a non-null one.
		return email == null ? otherEmail == null : email.equals(otherEmail);
	}

	@Override
	public int hashCode() {
		// The hash comes from the email only, which keeps it consistent with equals; every user
		// with a null email hashes to 0.
		return email == null ? 0 : email.hashCode();
	}
}
