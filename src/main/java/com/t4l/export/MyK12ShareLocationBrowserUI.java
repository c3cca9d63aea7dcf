package com.t4l.export;

import com.t4l.online.User;

/**
 * Addresses of the signed-in user's projects on the online portal, as the project browser opens
 * them.
 */
public class MyK12ShareLocationBrowserUI {

	/**
	 * The address with the user's public key added ("authKey=KEY"), so it opens without signing
	 * in; unchanged when there is no user or key.
	 */
	public static String addAuthKey(User user, String url) {
		if (user == null || user.getPublicKey() == null)
			return url;
		// "?" starts a query and "&" extends an existing one: "p?id=1" becomes
		// "p?id=1&authKey=KEY".
		return url + (url.indexOf('?') < 0 ? "?" : "&") + "authKey=" + user.getPublicKey();
	}
}
