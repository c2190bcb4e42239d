package com.torvario.utils;

public class MyConstant {

	// settings: where the backend, the mail server, Twitter and YouTube's thumbnails are reached (this machine)
	public static final String BACKEND_HOST = "127.0.0.1";
	public static final int BACKEND_PORT = Integer.getInteger("backend.port", 9000);
	public static final String FILE_URL = "http://" + BACKEND_HOST + ":" + BACKEND_PORT + "/file/";
	public static final String SMTP_HOST = "127.0.0.1";
	public static final int SMTP_PORT = Integer.getInteger("smtp.port", 3025);
	public static final String TWITTER_API_URL = "http://127.0.0.1:9100/";
	// YouTube's video thumbnails: <this>/<video id>/0.jpg
	public static final String YOUTUBE_THUMBNAIL_URL = "http://127.0.0.1:" + Integer.getInteger("thumbnail.port", 9200) + "/vi/";

	// keys and credentials: placeholders, each set for a deployment
	public static final String APP_CODE = "YOUR_APP_CODE";
	public static final String ADMIN_USERNAME = "Hair App";
	public static final String ADMIN_PASSWORD = "YOUR_ADMIN_PASSWORD";
	public static final String ENCRYPTION_KEY = "YOUR_ENCRYPTION_KEY";
	public static final String FB_USER_PASSWORD = "YOUR_FB_USER_PASSWORD";

	// "push_type" of a push: follow, like, comment, mention, message
	public static final String[] PUSH_TYPES_ARR = { "follow", "like", "comment", "mention", "message" };

	// what log-in, sign-up and a forgotten password take for an email address
	public static final String EMAIL_PATTERN = "[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[a-zA-Z]+";

	// the sign-up form's choices
	public static final String[] GENDER_LIST = { "Male", "Female" };
	public static final String[] MONTHS_LIST = { "January", "February", "March", "April", "May", "June", "July",
			"August", "September", "October", "November", "December" };
}
