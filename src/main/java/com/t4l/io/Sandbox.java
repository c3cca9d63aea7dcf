package com.t4l.io;

import com.t4l.error.ErrorManager;

import java.io.File;
import java.io.FilePermission;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/**
 * The operating system's application sandbox (the Mac App Store sandbox), which confines the
 * program to its own container and to files the user chose.
 */
public class Sandbox {
	private static final String CHECK_PROPERTY = "sandbox.checkViolations";

	/**
	 * Whether this process runs sandboxed: the system gives a sandboxed process the identity of
	 * its container in its environment.
	 */
	public static boolean isActive() {
		return System.getenv("APP_SANDBOX_CONTAINER_ID") != null;
	}

	/**
	 * When the system property {@value #CHECK_PROPERTY} is "true", reports from now on every file
	 * access that a sandbox would refuse: writes outside the home (the container) and the temporary
	 * folder, and reads outside those, the Java installation, the class path and the system
	 * folders. Nothing is refused; each path is reported once.
	 */
	public static void continuouslyCheckViolationsIfRequested() {
		// The check runs only when the property is exactly "true", ignoring case.
		if (!Boolean.getBoolean(CHECK_PROPERTY))
			return;
		final List<String> writable = new ArrayList<String>();
		writable.add(canonical(System.getProperty("user.home")));
		writable.add(canonical(System.getProperty("java.io.tmpdir")));
		final List<String> readable = new ArrayList<String>(writable);
		readable.add(canonical(System.getProperty("java.home")));
		for (String s : System.getProperty("java.class.path").split(File.pathSeparator))
			readable.add(canonical(s));
		// These are taken literally, not resolved.
		String[] system = { "/System", "/Library", "/usr", "/private", "/dev", "/etc", "/proc", "/sys", "/lib" };
		for (String s : system)
			readable.add(s);
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission p) {
				// "<<ALL FILES>>" names every file at once, not a path, so it cannot be matched
				// against the roots.
				if (!(p instanceof FilePermission) || "<<ALL FILES>>".equals(p.getName()))
					return;
				// Any action besides a plain read counts as a write. For example "read,write",
				// "delete" and "execute" are all checked against the writable roots.
				boolean write = !p.getActions().equals("read") && !p.getActions().equals("readlink");
				List<String> allowed = write ? writable : readable;
				// A relative name is resolved against the working folder so it can be compared
				// with the absolute roots.
				String path = new File(p.getName()).getAbsolutePath();
				for (String root : allowed) {
					if (path.startsWith(root))
						return;
				}
				ErrorManager.printOnce("Sandbox violation (" + p.getActions() + "): " + path);
			}

			@Override
			public void checkPermission(Permission p, Object context) {
				checkPermission(p);
			}
		});
	}

	private static String canonical(String path) {
		return new File(path).getAbsolutePath();
	}
}
