// Stand-in for the Simple Facebook SDK's Profile entity (com.sromku.simple.fb.entities), which is not served.
package com.sromku.simple.fb.entities;

public class Profile {

	private final String id, name, email, birthday, gender, locale;

	/** birthday as Facebook gives it, MM/dd/yyyy; locale such as en_US. */
	public Profile(String id, String name, String email, String birthday, String gender, String locale) {
		this.id = id;
		this.name = name;
		this.email = email;
		this.birthday = birthday;
		this.gender = gender;
		this.locale = locale;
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

	public String getBirthday() {
		return birthday;
	}

	public String getGender() {
		return gender;
	}

	public String getLocale() {
		return locale;
	}
}
