/*
 * Drains a stream into memory through a 4 KB buffer and decodes the bytes once at the end, so a
 * character split across two reads stays whole.
 */
package jp.solnono.rimsdao.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Util {

	/**
	 * Reads the whole stream as UTF-8 and closes it.
	 */
	public static String stream2String(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		try {
			while ((read = is.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			is.close();
		}
		return out.toString("UTF-8");
	}
}
