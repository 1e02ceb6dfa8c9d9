/*
 * Creates server-side data through the app's own MeeetDataIF client, so tests can prepare other
 * users before or while the app runs. newPhone hands out distinct numbers from one shared counter.
 * register needs its steps in order: the code request must succeed before PhoneHost.server() has a
 * code to read back. post and book act for an already registered uid.
 */
package com.mt.android.host;

import com.mt.android.common.MeeetDataIF;
import com.mt.android.common.MeeetException;
import com.mt.android.util.MeeetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Puts data on the stand-in server through the app's own client, as other users of the app
 * would: accounts (with the SMS code the server printed), posts and address books.
 */
public class Seed {
	/**
	 * Starting from the current seconds modulo 100000 makes separate runs begin at different
	 * numbers. For example, 100123 seconds gives 123.
	 */
	private static int next = (int) (System.currentTimeMillis() / 1000 % 100000);

	/** A phone number no test has used in this run. */
	public static synchronized String newPhone() {
		// Synchronized, so concurrent callers never receive the same number.
		next++;
		// The counter is zero-padded to eight digits after a 139 prefix, so 124 gives
		// "13900000124", an eleven-digit number.
		return String.format("139%08d", next);
	}

	/** Registers a user and returns the uid. */
	public static int register(String name, String pho, String pwd) {
		MeeetDataIF data = new MeeetDataIF();
		// If "ok" is missing, unboxing it throws a NullPointerException instead of this message.
		if (!(Boolean) data.regVeriCode(pho).get("ok")) {
			throw new IllegalStateException("no code for " + pho);
		}
		// Works only after the code request above, because that request is what puts a code on the
		// server for this phone.
		String code = PhoneHost.server().lastSmsCode(pho);
		// The password is encoded with MeeetUtil, as the app does before sending it.
		Map<String, Object> map = data.userRegister(code, name, new MeeetUtil().encode(pwd), pho);
		if (!(Boolean) map.get("ok")) {
			throw new IllegalStateException("register failed: " + map.get("err"));
		}
		return (Integer) map.get("uid");
	}

	/** Writes a post to the circles gids (0 = the open channel) and returns its id. */
	public static int post(int uid, String txt, String gids) {
		try {
			Map<String, Object> map = new MeeetDataIF().addBlog(uid, txt, gids, "", "", 0, 0, null);
			return (Integer) map.get("bid");
		} catch (MeeetException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Uploads the user's address book, names and phones in pairs, as the app's contact sync does. */
	public static void book(int uid, String... namePhone) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		// The arguments must come in pairs; an odd count makes the last name's namePhone[i + 1]
		// throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < namePhone.length; i += 2) {
			HashMap<String, String> one = new HashMap<String, String>();
			one.put("nam", MeeetUtil.encodeName(namePhone[i]));
			one.put("pho", MeeetUtil.encodePhone(namePhone[i + 1]));
			list.add(one);
		}
		new MeeetDataIF().uploadContactToServer(uid, list);
	}
}
