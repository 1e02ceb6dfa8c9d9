/*
 * Maps a file extension to "photo" when it is one of five image formats, and to "other" for
 * anything else, null included.
 */
package com.mt.android.util;

/**
 * Tells the kind of media from a file format (extension) such as FileUtils.getFileFormat gives.
 */
public class MediaUtils {

	private static final String[] PHOTO_FORMATS = { "jpg", "jpeg", "png", "gif", "bmp" };

	/**
	 * "photo" for an image format (case is ignored), "other" for anything else.
	 */
	public static String getContentType(String format) {
		if (format != null) {
			for (String photo : PHOTO_FORMATS) {
				if (photo.equalsIgnoreCase(format)) {
					return "photo";
				}
			}
		}
		return "other";
	}
}
