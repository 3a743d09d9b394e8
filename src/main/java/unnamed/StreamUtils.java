/*
 * Reads an InputStream to its end in 8 KB chunks, collects the bytes into one array and closes the
 * stream once it is drained.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helper: reads a stream to its end.
 */
public final class StreamUtils {
	public static byte[] readBytes(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = input.read(buffer)) != -1) {
			output.write(buffer, 0, n);
		}
		input.close();
		return output.toByteArray();
	}
}
