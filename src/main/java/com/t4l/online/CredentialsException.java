package com.t4l.online;

import java.io.IOException;

/**
 * The online portal refused the user name and password, or none were given yet: the user has to
 * sign in.
 */
public class CredentialsException extends IOException
{
	/**
	 * The class adds no fields of its own, so its serialized form has nothing to change.
	 */
	private static final long serialVersionUID = 1L;

	public CredentialsException(String message)
	{
		super(message);
	}
}
