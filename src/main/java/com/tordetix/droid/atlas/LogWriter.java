/*
 * Collects written characters and sends each completed line to the verbose log under tag
 * GLSurfaceView; flush and close emit any partial line. Example: writing ab, newline, newline, cd
 * logs ab, skips the empty line, and keeps cd until flush.
 */
package com.tordetix.droid.atlas;

import android.util.Log;

import java.io.Writer;

final class LogWriter extends Writer {
	private StringBuilder buffer = new StringBuilder();

	@Override
	public final void close() {
		flushLine();
	}

	@Override
	public final void flush() {
		flushLine();
	}

	@Override
	public final void write(char[] charArray, int offset, int length) {
		for (int i = 0; i < length; i++) {
            char c = charArray[offset + i];
            if (c == '\n') flushLine();
            else this.buffer.append(c);
		}
	}

	private void flushLine() {
		if (this.buffer.length() > 0) {
			Log.v("GLSurfaceView", this.buffer.toString());
			this.buffer.delete(0, this.buffer.length());
		}
	}
}
