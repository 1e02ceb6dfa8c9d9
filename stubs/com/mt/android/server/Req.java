/*
 * Stand-in for the app's real server: one call's fields and uploaded files. Not part of the app.
 */
package com.mt.android.server;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fields of a call (query string, form or multipart body) and its uploaded files, plus the
 * base URL ("http://host:port/") the request came in on.
 */
class Req {
	/** An uploaded file. */
	static class Upload {
		final String name;
		final byte[] data;

		Upload(String name, byte[] data) {
			this.name = name;
			this.data = data;
		}

		/** The file's extension with its dot, ".jpg" when it has none. */
		String ext() {
			int dot = name == null ? -1 : name.lastIndexOf('.');
			return dot > 0 && dot < name.length() - 1 ? name.substring(dot).toLowerCase() : ".jpg";
		}
	}

	final String base;
	private final Map<String, String> fields = new HashMap<String, String>();
	private final Map<String, List<Upload>> files = new HashMap<String, List<Upload>>();

	Req(String base, String query, String contentType, byte[] body) throws UnsupportedEncodingException {
		this.base = base;
		form(query);
		if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
			int b = contentType.indexOf("boundary=");
			String boundary = contentType.substring(b + 9).replace("\"", "").trim();
			multipart(body, ("--" + boundary).getBytes("ISO-8859-1"));
		} else {
			form(new String(body, "UTF-8"));
		}
	}

	/** A field, "" when absent. */
	String str(String key) {
		String v = fields.get(key);
		return v == null ? "" : v;
	}

	/** A field as int, 0 when absent or not a number. */
	int num(String key) {
		try {
			return Integer.parseInt(str(key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	double dbl(String key) {
		try {
			return Double.parseDouble(str(key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A comma list of ids; empty and non-numeric elements are skipped. */
	List<Integer> ids(String key) {
		List<Integer> ids = new ArrayList<Integer>();
		for (String one : str(key).split(",")) {
			try {
				ids.add(Integer.valueOf(one.trim()));
			} catch (NumberFormatException e) {
				// empty element, e.g. of a trailing ","
			}
		}
		return ids;
	}

	/** The files uploaded under the name (never null). */
	List<Upload> files(String key) {
		List<Upload> list = files.get(key);
		return list == null ? new ArrayList<Upload>() : list;
	}

	private void form(String text) throws UnsupportedEncodingException {
		if (text == null || text.length() == 0) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	private void multipart(byte[] body, byte[] boundary) throws UnsupportedEncodingException {
		int pos = indexOf(body, boundary, 0);
		while (pos >= 0) {
			int start = pos + boundary.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2; // CRLF after the boundary
			int next = indexOf(body, boundary, start);
			if (next < 0) {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), start);
			if (headEnd > 0 && headEnd < next) {
				String head = new String(body, start, headEnd - start, "UTF-8");
				int dataEnd = next - 2; // CRLF before the boundary
				byte[] data = new byte[Math.max(0, dataEnd - (headEnd + 4))];
				System.arraycopy(body, headEnd + 4, data, 0, data.length);
				String name = param(head, "name");
				String filename = param(head, "filename");
				if (name != null) {
					if (filename != null) {
						if (data.length > 0) {
							List<Upload> list = files.get(name);
							if (list == null) {
								list = new ArrayList<Upload>();
								files.put(name, list);
							}
							list.add(new Upload(filename, data));
						}
					} else {
						fields.put(name, new String(data, "UTF-8"));
					}
				}
			}
			pos = next;
		}
	}

	private static String param(String head, String key) {
		String lower = head.toLowerCase();
		int i = lower.indexOf("; " + key + "=\"");
		if (i < 0) {
			return null;
		}
		int from = i + key.length() + 4;
		int to = head.indexOf('"', from);
		return to < 0 ? null : head.substring(from, to);
	}

	private static int indexOf(byte[] data, byte[] pat, int from) {
		outer: for (int i = from; i <= data.length - pat.length; i++) {
			for (int j = 0; j < pat.length; j++) {
				if (data[i + j] != pat[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
