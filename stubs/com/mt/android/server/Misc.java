/*
 * Stand-in for the app's real server: version, ads, invitation text, default comments,
 * feedback and usage records. Not part of the app.
 */
package com.mt.android.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.mt.android.server.MeeetServer.Refused;

import java.io.IOException;
import java.util.Map;

/**
 * The current version and its notes, the server's SMS number, the invitation text and the
 * default comments come from stubs/data/app.json. Feedback is printed; usage records are read.
 */
class Misc {
	private final JsonNode app;

	Misc() throws IOException {
		app = MeeetServer.JSON.readTree(MeeetServer.dataFile("app.json"));
	}

	/** res {ver, note}; note has "\n" (backslash, n) between lines. */
	public Object getSoftVer(Req r) {
		Map<String, Object> res = Accounts.map("ver", app.path("ver").asText());
		res.put("note", app.path("note").asText());
		return res;
	}

	/** No ad is configured. */
	public Object getAd(Req r) {
		throw new Refused("暂无广告");
	}

	/** res {sms}: the text of an invitation SMS. */
	public Object getInviteRegister(Req r) {
		return Accounts.map("sms", app.path("invite").asText());
	}

	/** res {name: [comment]}. */
	public Object getDefaultComment(Req r) {
		return app.path("comments");
	}

	/** uid, txt. */
	public Object addFeedBack(Req r) {
		String txt = r.str("txt").trim();
		if (txt.length() == 0) {
			throw new Refused("反馈内容不能为空");
		}
		System.out.println("MeeetServer feedback from uid " + r.num("uid") + ": " + txt);
		return null;
	}

	/** uid, con: JSON [{tim, fsp, fsc}]. */
	public Object uploadUserFlow(Req r) throws IOException {
		MeeetServer.JSON.readTree(r.str("con").length() > 0 ? r.str("con") : "[]");
		return null;
	}

	String smsNo() {
		return app.path("smsno").asText();
	}
}
