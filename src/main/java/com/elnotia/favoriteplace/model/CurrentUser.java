package com.elnotia.favoriteplace.model;

/**
 * The signed-in user whose id and token go with API requests.
 */
public class CurrentUser {
	private long userId;
	private String token;

	public long getUserId() {
		return userId;
	}

	public String getToken() {
		return token;
	}
}
