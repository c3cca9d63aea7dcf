package com.t4l.registrar;

/**
 * Checks on registration codes. No scheme for valid codes exists here, so every check refuses
 * every code.
 */
public class Code {

	private Code() {
	}

	/** Whether code upgrades a licence of an earlier version: never. */
	public static boolean isUpgradeCode(String code) {
		// Every code is refused, whatever it holds, null included.
		return false;
	}

	/** Whether code is a valid code of the given earlier major version: never. */
	public static boolean isOldCode(String code, int version) {
		// Refused for every code and version.
		return false;
	}
}
