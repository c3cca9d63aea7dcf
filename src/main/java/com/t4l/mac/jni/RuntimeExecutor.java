package com.t4l.mac.jni;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs programs, a command and its arguments given apart. */
public class RuntimeExecutor {
	/** Starts the program and returns its process at once. */
	public static Process execute(String command, String[] args) throws IOException {
		List<String> list = new ArrayList<String>();
		list.add(command);
		if (args != null)
			list.addAll(Arrays.asList(args));
		return new ProcessBuilder(list).start();
	}

	/**
	 * Runs the program to its end.
	 * 
	 * @return what it wrote to its standard output (its error output goes with it)
	 */
	public static String executeSynchronously(String command, String[] args) throws IOException {
		List<String> list = new ArrayList<String>();
		list.add(command);
		if (args != null)
			list.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(list).redirectErrorStream(true).start();
		InputStream in = p.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n = in.read(b); n != -1; n = in.read(b))
			out.write(b, 0, n);
		in.close();
		try {
			p.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return out.toString();
	}
}
