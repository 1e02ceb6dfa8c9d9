/*
 * Reads an HttpURLConnection's status and whole body in the constructor, so the connection can be
 * closed right afterwards. The body is parsed as JSON only when first asked for, and the tree is
 * then kept.
 */
package com.mt.android.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mt.android.common.MeeetException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * 服务器的一次应答：状态码与正文，正文按 JSON 解析
 */
public class Response {
	private static final ObjectMapper mapper = new ObjectMapper();

	private int statusCode;
	private String body;
	/**
	 * Null until asjsonNode first succeeds; later calls reuse this tree.
	 */
	private JsonNode json;

	/**
	 * Reads the whole reply of the connection (the error stream for an HTTP error) as UTF-8.
	 */
	public Response(HttpURLConnection con) throws IOException {
		statusCode = con.getResponseCode();
		// From status 400 up the body comes from the error stream, which may be null; in that case
		// the body is "".
		InputStream is = statusCode >= 400 ? con.getErrorStream() : con.getInputStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (is != null) {
			try {
				byte[] buf = new byte[4096];
				int n;
				while ((n = is.read(buf)) != -1) {
					bos.write(buf, 0, n);
				}
			} finally {
				is.close();
			}
		}
		body = new String(bos.toByteArray(), "UTF-8");
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * The body parsed as JSON, parsed once; a body that is not JSON throws MeeetException.
	 */
	public JsonNode asjsonNode() throws MeeetException {
		if (json == null) {
			try {
				json = mapper.readTree(body);
			} catch (IOException e) {
				throw new MeeetException("bad JSON reply", e, statusCode);
			}
			// A null result and a missing node both count as an empty reply, so callers always get
			// a real node.
			if (json == null || json.isMissingNode()) {
				throw new MeeetException("empty reply", statusCode);
			}
		}
		return json;
	}
}
