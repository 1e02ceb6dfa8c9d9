/*
 * Stand-in for the app's real server: accounts, SMS codes, profiles and icons. Not part of the app.
 */
package com.mt.android.server;

import com.mt.android.server.MeeetServer.Refused;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Everyone the server knows by phone is a person with a uid: registered users, and the
 * unregistered phones found in uploaded address books (reg false, no password), who keep their
 * uid when they register. Passwords are stored and compared as the client sends them (already
 * encoded).
 */
class Accounts {
	static class User {
		int uid;
		String pho;
		String pwd = "";
		String nam = "";
		String sta = "";
		int push = 63; // all six notification bits on
		boolean reg;
	}

	/** A change waiting for its SMS: type 1 new password, type 0 new phone. */
	private static class Pending {
		int type;
		int uid;
		String from;
		String value;
	}

	private final MeeetServer s;
	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final Map<String, User> byPho = new HashMap<String, User>();
	private final Map<String, String> sentCodes = new HashMap<String, String>();
	private final Map<String, Pending> pending = new HashMap<String, Pending>();
	private final Random random = new Random();
	private int nextUid = 1;

	Accounts(MeeetServer s) {
		this.s = s;
	}

	// ------------------------------------------------------------------ calls

	/** Sends a registration code to pho; a registered phone is refused. */
	public Object regVeriCode(Req r) {
		String pho = phone(r.str("pho"));
		if (registeredPho(pho) != null) {
			throw new Refused("该手机号已注册，请直接登录");
		}
		String code = code();
		sentCodes.put(pho, code);
		System.out.println("MeeetServer SMS to " + pho + ": 您的注册验证码是 " + code);
		return null;
	}

	/** code, nam, pwd, pho: res {uid}. */
	public Object userRegister(Req r) {
		String pho = phone(r.str("pho"));
		if (registeredPho(pho) != null) {
			throw new Refused("该手机号已注册，请直接登录");
		}
		if (r.str("code").length() == 0 || !r.str("code").equals(sentCodes.get(pho))) {
			throw new Refused("验证码错误");
		}
		if (r.str("nam").trim().length() == 0) {
			throw new Refused("昵称不能为空");
		}
		User u = person(pho);
		u.reg = true;
		u.pwd = r.str("pwd");
		u.nam = r.str("nam").trim();
		sentCodes.remove(pho);
		// Everyone who has this phone among their phone friends learns that it joined.
		for (Integer owner : s.friends.phoneOwners(u.uid)) {
			s.messages.add(4, u.uid, owner, null, null, 0);
			s.friends.touch(owner);
		}
		return map("uid", u.uid);
	}

	/** pho, pwd (a, b, bg are not used): res the user. */
	public Object userLogin(Req r) {
		User u = registeredPho(r.str("pho").trim());
		if (u == null) {
			throw new Refused("该手机号未注册");
		}
		if (!u.pwd.equals(r.str("pwd"))) {
			throw new Refused("密码错误");
		}
		return json(u, r.base, 0);
	}

	/** Same check as userLogin, after registering. */
	public Object setUserLogin(Req r) {
		return userLogin(r);
	}

	/** uid, vuid: res the user; an unknown uid is refused (the client then has uid 0). */
	public Object userDetail(Req r) {
		User u = users.get(r.num("uid"));
		if (u == null) {
			throw new Refused("用户不存在");
		}
		return json(u, r.base, r.num("vuid"));
	}

	public Object setUserName(Req r) {
		User u = registered(r.num("uid"));
		String nam = r.str("nam").trim();
		if (nam.length() == 0) {
			throw new Refused("昵称不能为空");
		}
		u.nam = nam;
		return null;
	}

	public Object setUserStatus(Req r) {
		registered(r.num("uid")).sta = r.str("sta");
		return null;
	}

	/** uid and the file "img": stored under the user's fixed icon URL. */
	public Object setUserIcon(Req r) {
		User u = registered(r.num("uid"));
		List<Req.Upload> img = r.files("img");
		if (img.isEmpty()) {
			throw new Refused("请选择头像");
		}
		s.files.put("ico/" + u.uid + ".jpg", img.get(0).data);
		return null;
	}

	public Object setPushDate(Req r) {
		registered(r.num("uid")).push = r.num("push");
		return null;
	}

	/** uid, pwd (new), opwd (old). */
	public Object changePassword(Req r) {
		User u = registered(r.num("uid"));
		if (!u.pwd.equals(r.str("opwd"))) {
			throw new Refused("原密码错误");
		}
		u.pwd = r.str("pwd");
		return null;
	}

	/**
	 * type 1 (forgotten password): pho the account's phone, pwd the new password. type 0 (new
	 * phone): uid the user, pwd the current password, pho the new phone. The reply is the number
	 * to text and the code to text it; the change is made when that SMS comes from pho.
	 */
	public Object getVeriCode(Req r) {
		Pending p = new Pending();
		p.type = r.num("type");
		p.from = phone(r.str("pho"));
		if (p.type == 1) {
			User u = registeredPho(p.from);
			if (u == null) {
				throw new Refused("该手机号未注册");
			}
			p.uid = u.uid;
			p.value = r.str("pwd");
		} else {
			User u = registered(r.num("uid"));
			if (!u.pwd.equals(r.str("pwd"))) {
				throw new Refused("密码错误");
			}
			if (registeredPho(p.from) != null) {
				throw new Refused("该手机号已注册");
			}
			p.uid = u.uid;
			p.value = p.from;
		}
		String code = code();
		while (pending.containsKey(code)) {
			code = code();
		}
		pending.put(code, p);
		Map<String, Object> res = map("smsno", s.misc.smsNo());
		res.put("code", code);
		return res;
	}

	// ------------------------------------------------------------------ for the other areas and tests

	String lastSmsCode(String pho) {
		return sentCodes.get(pho);
	}

	boolean receiveSms(String fromPho, String body) {
		Pending p = body == null ? null : pending.get(body.trim());
		if (p == null || !p.from.equals(fromPho)) {
			return false;
		}
		User u = users.get(p.uid);
		if (p.type == 1) {
			u.pwd = p.value;
		} else {
			if (registeredPho(p.value) != null) {
				return false;
			}
			byPho.remove(u.pho);
			u.pho = p.value;
			byPho.put(u.pho, u);
		}
		pending.remove(body.trim());
		System.out.println("MeeetServer SMS from " + fromPho + " confirmed " + (p.type == 1 ? "new password" : "new phone")
				+ " of uid " + u.uid);
		return true;
	}

	User user(int uid) {
		return users.get(uid);
	}

	/** A registered user, else the call is refused. */
	User registered(int uid) {
		User u = users.get(uid);
		if (u == null || !u.reg) {
			throw new Refused("请先登录");
		}
		return u;
	}

	/** The registered user with this phone, or null. */
	private User registeredPho(String pho) {
		User u = byPho.get(pho);
		return u != null && u.reg ? u : null;
	}

	/** The person with this phone, made (unregistered) when the phone is new. */
	User person(String pho) {
		User u = byPho.get(pho);
		if (u == null) {
			u = new User();
			u.uid = nextUid++;
			u.pho = pho;
			users.put(u.uid, u);
			byPho.put(pho, u);
		}
		return u;
	}

	/** The fixed icon URL of a registered user ("" for an unregistered phone). */
	String ico(User u, String base) {
		return u.reg ? base + "ico/" + u.uid + ".jpg" : "";
	}

	/** The name viewer sees: the user's own, else viewer's address-book name for the phone. */
	String name(User u, int viewer) {
		if (u.nam.length() > 0) {
			return u.nam;
		}
		String nam = s.friends.bookName(viewer, u.pho);
		return nam != null ? nam : u.pho;
	}

	Map<String, Object> json(User u, String base, int viewer) {
		Map<String, Object> m = map("uid", u.uid);
		m.put("nam", name(u, viewer));
		m.put("pho", Long.valueOf(u.pho));
		m.put("ico", ico(u, base));
		m.put("sta", u.sta);
		m.put("bco", s.posts.liveCount(u.uid));
		m.put("fco", s.friends.count(u.uid));
		m.put("push", u.push);
		return m;
	}

	static Map<String, Object> map(String key, Object value) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put(key, value);
		return m;
	}

	/** An 11-digit mobile number, else the call is refused. */
	static String phone(String pho) {
		pho = pho.trim();
		if (!pho.matches("1\\d{10}")) {
			throw new Refused("手机号码格式不正确");
		}
		return pho;
	}

	private String code() {
		return String.valueOf(100000 + random.nextInt(900000));
	}
}
