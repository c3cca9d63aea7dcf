package com.t4l.registrar;

import com.t4l.util.Strings;

/**
 * An application's registration. A valid code would register the application, but no code is
 * valid here (see Code), so the application is never registered and register refuses every code.
 */
public abstract class Registrar {

	public abstract String getApplicationName();

	public abstract int getApplicationVersion();

	/** Whether the application is registered: never, as no code is accepted. */
	public boolean isRegistered() {
		return false;
	}

	/** The code the application is registered with: none, as no code is accepted. */
	public String getCode() {
		return null;
	}

	/**
	 * Checks a code (commit false) or registers with it (commit true).
	 * 
	 * @return null when the code is accepted, else the message telling the user why not; every
	 *         code is refused
	 */
	public String register(String serialNumber, String name, boolean commit) {
		// A null or blank code gets the missing-code message, any other the invalid-code message
		// naming the application; commit changes nothing.
		if (serialNumber == null || serialNumber.trim().length() == 0)
			return Strings.Get("Registrar.MissingCode");
		return Strings.Get("Registrar.InvalidCode", getApplicationName());
	}

	/** Whether the application may no longer be used: whenever it is not registered. */
	public boolean isLockedDown() {
		// Follows isRegistered, so a subclass that overrides that changes this too.
		return !isRegistered();
	}
}
