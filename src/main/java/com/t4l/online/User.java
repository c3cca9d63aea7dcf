package com.t4l.online;

/**
 * An account on the online portal. Its public key, added to a project's address as
 * "?authKey=KEY", lets others view the account's projects without signing in.
 */
public class User
{
	private final String id;
	private final String name;
	private final String publicKey;

	/**
	 * Stored as given; a field missing from the portal's answer arrives here as null.
	 */
	public User(String id, String name, String publicKey)
	{
		this.id = id;
		this.name = name;
		this.publicKey = publicKey;
	}

	public String getID()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getPublicKey()
	{
		return publicKey;
	}

	public String toString()
	{
		return name;
	}
}
