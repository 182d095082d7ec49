/*
 * Appends text to the end of a file, creating the file if needed.
 */
package com.obrenor.server.tools;

import java.io.RandomAccessFile;

public class log {
	public static void logwrite(String logFileName, String logInfo){
		RandomAccessFile rf;
		try {
			rf = new RandomAccessFile(logFileName, "rw");
			int n = (int)rf.length();
			rf.seek(n);
			// Bytes use the platform default charset; any exception is caught and ignored.
			rf.write(logInfo.getBytes());
			rf.close();
		} catch (Exception e) {
		}				
	}
}
