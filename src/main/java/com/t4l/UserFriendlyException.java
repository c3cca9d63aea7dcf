package com.t4l;

/**
 * An error whose message is already written for the user and is shown as it is; handlers pass it
 * on rather than wrapping it.
 */
public class UserFriendlyException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * There is only a message constructor, and that text must suit the user.
	 */
	public UserFriendlyException(String message) {
		super(message);
	}
}
