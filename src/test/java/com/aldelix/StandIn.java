package com.aldelix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts a stand-in of stubs/ in its own JVM, ended with the tests' JVM.
 */
public class StandIn {

	/**
	 * @return the URL the stand-in listens on
	 */
	public static String start(String source, String... args) throws IOException {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home")+"/bin/java", "stubs/"+source));
		command.addAll(Arrays.asList(args));
		final Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		if(line==null)
			throw new IOException(source+" did not start");
		return line.substring(line.indexOf("http"));
	}
}
