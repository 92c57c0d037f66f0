package org.fensarex.mobile;

import android.text.TextUtils;

public final class Logger {

	public static final class Companion {

		/**
		 * @param logTags - An arbitrary list of tags to display from the LogCat log.
		 * @return String - A single LogCat log tag String that joins any number of parts with a `/`.
		 */
		public static String buildTag(String... logTags) {
			// With no parts this returns "Tauri"; for example, ("A", "B") gives "Tauri/A/B".
			if (logTags.length == 0) return "Tauri";
			return "Tauri/" + TextUtils.join("/", logTags);
		}
	}
}
