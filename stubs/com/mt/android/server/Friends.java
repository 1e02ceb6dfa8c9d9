/*
 * Stand-in for the app's real server: address books, friends, groups and circles. Not part of the app.
 */
package com.mt.android.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.mt.android.server.Accounts.User;
import com.mt.android.server.MeeetServer.Refused;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Friendship is one-way, owner to friend, of type 2 (phone friend: from the owner's address
 * book, registered or not) or 3 (net friend: added in the app). Groups as the client sees them:
 * gid 1 all friends, 2 phone friends, 3 net friends, then the owner's circles (gid 6 and up).
 * Strangers (the client's gid 4) are the registered users who are not the owner's friends but
 * have reached the owner: sent them a message (shared a post with them, commented on their post,
 * added them as a friend).
 * <p>
 * Uploaded address books ({"pho","nam"} items, both Base64 of the UTF-8 text as
 * MeeetUtil.encodePhone/encodeName make them) are kept per owner; uploadContactToServer makes
 * the contacts new to the book phone friends.
 */
class Friends {
	private static class Circle {
		int gid;
		String gna;
		Set<Integer> members = new LinkedHashSet<Integer>();
	}

	private final MeeetServer s;
	/** owner -> (friend uid -> type 2 or 3), in the order they became friends */
	private final Map<Integer, Map<Integer, Integer>> friends = new HashMap<Integer, Map<Integer, Integer>>();
	/** owner -> (plain phone -> name in the owner's address book) */
	private final Map<Integer, Map<String, String>> books = new HashMap<Integer, Map<String, String>>();
	private final Map<Integer, List<Circle>> circles = new HashMap<Integer, List<Circle>>();
	/** owner -> time of the last change of their groups */
	private final Map<Integer, String> changed = new HashMap<Integer, String>();
	/** Circle ids are global; MtActivity takes only gids over 5 for circles. */
	private int nextGid = 6;

	Friends(MeeetServer s) {
		this.s = s;
	}

	// ------------------------------------------------------------------ calls: groups

	/** uid: res [{gid, gna, fri:[friend]}] for gids 1, 2, 3 and the circles. */
	public Object getFriendGroup(Req r) {
		return groups(s.accounts.registered(r.num("uid")).uid, r.base);
	}

	/** uid, tim: the groups again when they changed after tim, else []. */
	public Object getFriendGroupByTime(Req r) {
		int uid = s.accounts.registered(r.num("uid")).uid;
		String last = changed.get(uid);
		if (last != null && last.compareTo(r.str("tim")) > 0) {
			return groups(uid, r.base);
		}
		return new ArrayList<Object>();
	}

	/** uid: res [friend], the newest contact first. */
	public Object getStranger(Req r) {
		int uid = s.accounts.registered(r.num("uid")).uid;
		List<Object> list = new ArrayList<Object>();
		for (Integer one : members(uid, 4)) {
			list.add(friend(uid, s.accounts.user(one), r.base));
		}
		return list;
	}

	/** uid, gids (circles to put the friend in, may be ""), fuid: fuid becomes a net friend. */
	public Object addUserFriend(Req r) {
		User me = s.accounts.registered(r.num("uid"));
		User f = other(me, r.num("fuid"));
		Map<Integer, Integer> mine = friendsOf(me.uid);
		if (!mine.containsKey(f.uid)) {
			mine.put(f.uid, 3);
			if (f.reg) {
				s.messages.add(3, me.uid, f.uid, null, null, 0);
			}
		}
		for (Integer gid : r.ids("gids")) {
			Circle c = findCircle(me.uid, gid);
			if (c != null) {
				c.members.add(f.uid);
			}
		}
		touch(me.uid);
		return null;
	}

	/** uid, gids, fuid: fuid is then in exactly the circles gids. */
	public Object resetUserFriendGroup(Req r) {
		User me = s.accounts.registered(r.num("uid"));
		User f = other(me, r.num("fuid"));
		List<Integer> gids = r.ids("gids");
		for (Circle c : circlesOf(me.uid)) {
			if (gids.contains(c.gid)) {
				c.members.add(f.uid);
			} else {
				c.members.remove(f.uid);
			}
		}
		touch(me.uid);
		return null;
	}

	/** uid, fuid: ends the friendship (and the circle memberships). */
	public Object cancelUserFriend(Req r) {
		User me = s.accounts.registered(r.num("uid"));
		if (friendsOf(me.uid).remove(r.num("fuid")) == null) {
			throw new Refused("对方不是您的好友");
		}
		leaveCircles(me.uid, r.num("fuid"));
		touch(me.uid);
		return null;
	}

	/** uid, gna: res {gid} of the new circle. */
	public Object addFriendGroup(Req r) {
		User me = s.accounts.registered(r.num("uid"));
		String gna = r.str("gna").trim();
		if (gna.length() == 0) {
			throw new Refused("圈子名称不能为空");
		}
		Circle c = new Circle();
		c.gid = nextGid++;
		c.gna = gna;
		circlesOf(me.uid).add(c);
		touch(me.uid);
		return Accounts.map("gid", c.gid);
	}

	/** uid, gna, gid: renames the circle. */
	public Object updFriendGroup(Req r) {
		Circle c = circle(r);
		String gna = r.str("gna").trim();
		if (gna.length() == 0) {
			throw new Refused("圈子名称不能为空");
		}
		c.gna = gna;
		touch(r.num("uid"));
		return null;
	}

	/** uid, gid: deletes the circle. */
	public Object delFriendGroup(Req r) {
		circlesOf(r.num("uid")).remove(circle(r));
		touch(r.num("uid"));
		return null;
	}

	/** uid, gid, fuids: adds the people to the circle. */
	public Object addUserToGroup(Req r) {
		Circle c = circle(r);
		User me = s.accounts.user(r.num("uid"));
		for (Integer fuid : r.ids("fuids")) {
			c.members.add(other(me, fuid).uid);
		}
		touch(me.uid);
		return null;
	}

	/** uid, fuid, gid: takes fuid out of the circle. */
	public Object delGroupUser(Req r) {
		if (!circle(r).members.remove(r.num("fuid"))) {
			throw new Refused("该好友不在此圈子中");
		}
		touch(r.num("uid"));
		return null;
	}

	// ------------------------------------------------------------------ calls: address book

	/** uid, con (JSON [{pho, nam}] encoded): the contacts new to the book become phone friends. */
	public Object uploadContactToServer(Req r) throws IOException {
		User me = s.accounts.registered(r.num("uid"));
		Map<String, String> book = bookOf(me.uid);
		for (Map.Entry<String, String> one : contacts(r, me).entrySet()) {
			boolean isNew = !book.containsKey(one.getKey());
			book.put(one.getKey(), one.getValue());
			User f = s.accounts.person(one.getKey());
			// A contact already in the book (e.g. a friend the owner cancelled) is not added again.
			if (isNew) {
				friendsOf(me.uid).put(f.uid, 2);
			}
		}
		touch(me.uid);
		return null;
	}

	/**
	 * uid, con: stores the contacts in the book and returns those who are not yet phone friends
	 * (pho encoded again), each with its uid and reg; addPhoFriend makes them friends.
	 */
	public Object uploadContactSync(Req r) throws IOException {
		User me = s.accounts.registered(r.num("uid"));
		Map<String, String> book = bookOf(me.uid);
		List<Object> list = new ArrayList<Object>();
		for (Map.Entry<String, String> one : contacts(r, me).entrySet()) {
			book.put(one.getKey(), one.getValue());
			User f = s.accounts.person(one.getKey());
			Integer type = friendsOf(me.uid).get(f.uid);
			if (type == null || type != 2) {
				Map<String, Object> fri = friend(me.uid, f, r.base);
				fri.put("pho", encode(f.pho));
				list.add(fri);
			}
		}
		return list;
	}

	/** uids: res {uid: 1} for each of them who is registered. */
	public Object checkUserIsReg(Req r) {
		Map<String, Object> res = new LinkedHashMap<String, Object>();
		for (Integer uid : r.ids("uids")) {
			User u = s.accounts.user(uid);
			if (u != null && u.reg) {
				res.put(String.valueOf(uid), 1);
			}
		}
		return res;
	}

	/** uid, fuids, type (2): they become phone friends. */
	public Object addPhoFriend(Req r) {
		User me = s.accounts.registered(r.num("uid"));
		for (Integer fuid : r.ids("fuids")) {
			friendsOf(me.uid).put(other(me, fuid).uid, 2);
		}
		touch(me.uid);
		return null;
	}

	/** uid, fuids: ends these friendships. */
	public Object delFriendsByIds(Req r) {
		User me = s.accounts.registered(r.num("uid"));
		for (Integer fuid : r.ids("fuids")) {
			friendsOf(me.uid).remove(fuid);
			leaveCircles(me.uid, fuid);
		}
		touch(me.uid);
		return null;
	}

	// ------------------------------------------------------------------ for the other areas

	/** The owner's friends (uid -> type), never null. */
	Map<Integer, Integer> friendsOf(int owner) {
		Map<Integer, Integer> m = friends.get(owner);
		if (m == null) {
			m = new LinkedHashMap<Integer, Integer>();
			friends.put(owner, m);
		}
		return m;
	}

	int count(int owner) {
		return friendsOf(owner).size();
	}

	/** The owners who have uid among their phone friends. */
	List<Integer> phoneOwners(int uid) {
		List<Integer> owners = new ArrayList<Integer>();
		for (Map.Entry<Integer, Map<Integer, Integer>> e : friends.entrySet()) {
			Integer type = e.getValue().get(uid);
			if (type != null && type == 2) {
				owners.add(e.getKey());
			}
		}
		return owners;
	}

	/** The members of the owner's group gid (1, 2, 3, 4 strangers, or a circle). */
	Set<Integer> members(int owner, int gid) {
		Set<Integer> set = new LinkedHashSet<Integer>();
		if (gid >= 1 && gid <= 3) {
			for (Map.Entry<Integer, Integer> e : friendsOf(owner).entrySet()) {
				if (gid == 1 || e.getValue() == gid) {
					set.add(e.getKey());
				}
			}
		} else if (gid == 4) {
			for (Integer one : s.messages.sendersTo(owner)) {
				if (one != owner && s.accounts.user(one).reg && !friendsOf(owner).containsKey(one)) {
					set.add(one);
				}
			}
		} else {
			Circle c = findCircle(owner, gid);
			if (c != null) {
				set.addAll(c.members);
			}
		}
		return set;
	}

	String bookName(int owner, String pho) {
		Map<String, String> book = books.get(owner);
		return book == null ? null : book.get(pho);
	}

	/** Marks the owner's groups as changed now (for getFriendGroupByTime). */
	void touch(int owner) {
		changed.put(owner, MeeetServer.now());
	}

	// ------------------------------------------------------------------ helpers

	private List<Object> groups(int uid, String base) {
		List<Object> groups = new ArrayList<Object>();
		groups.add(group(uid, 1, "全部好友", base));
		groups.add(group(uid, 2, "手机好友", base));
		groups.add(group(uid, 3, "网络好友", base));
		for (Circle c : circlesOf(uid)) {
			groups.add(group(uid, c.gid, c.gna, base));
		}
		return groups;
	}

	private Map<String, Object> group(int uid, int gid, String gna, String base) {
		List<Object> fri = new ArrayList<Object>();
		for (Integer one : members(uid, gid)) {
			fri.add(friend(uid, s.accounts.user(one), base));
		}
		Map<String, Object> g = Accounts.map("gid", gid);
		g.put("gna", gna);
		g.put("fri", fri);
		return g;
	}

	/** A person as the owner's friend entry: the address-book name first. */
	private Map<String, Object> friend(int owner, User u, String base) {
		String nam = bookName(owner, u.pho);
		Map<String, Object> f = Accounts.map("uid", u.uid);
		f.put("fna", nam != null ? nam : s.accounts.name(u, owner));
		f.put("pho", u.pho);
		f.put("ico", s.accounts.ico(u, base));
		f.put("sta", u.sta);
		Integer type = friendsOf(owner).get(u.uid);
		f.put("tye", type != null ? type : 0);
		f.put("reg", u.reg ? 1 : 0);
		return f;
	}

	/** Another known person, else the call is refused. */
	private User other(User me, int uid) {
		User u = s.accounts.user(uid);
		if (u == null || uid == me.uid) {
			throw new Refused("用户不存在");
		}
		return u;
	}

	private Map<String, String> bookOf(int owner) {
		Map<String, String> book = books.get(owner);
		if (book == null) {
			book = new LinkedHashMap<String, String>();
			books.put(owner, book);
		}
		return book;
	}

	private List<Circle> circlesOf(int owner) {
		List<Circle> list = circles.get(owner);
		if (list == null) {
			list = new ArrayList<Circle>();
			circles.put(owner, list);
		}
		return list;
	}

	private Circle findCircle(int owner, int gid) {
		for (Circle c : circlesOf(owner)) {
			if (c.gid == gid) {
				return c;
			}
		}
		return null;
	}

	/** The circle gid of the caller uid, else the call is refused. */
	private Circle circle(Req r) {
		Circle c = findCircle(s.accounts.registered(r.num("uid")).uid, r.num("gid"));
		if (c == null) {
			throw new Refused("圈子不存在");
		}
		return c;
	}

	private void leaveCircles(int owner, int uid) {
		for (Circle c : circlesOf(owner)) {
			c.members.remove(uid);
		}
	}

	/** The uploaded contacts, decoded: plain 11-digit phone -> name; others and me left out. */
	private Map<String, String> contacts(Req r, User me) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		JsonNode list = MeeetServer.JSON.readTree(r.str("con").length() > 0 ? r.str("con") : "[]");
		for (Iterator<JsonNode> it = list.elements(); it.hasNext();) {
			JsonNode one = it.next();
			try {
				String pho = decode(one.path("pho").asText()).trim();
				if (pho.matches("1\\d{10}") && !pho.equals(me.pho)) {
					map.put(pho, decode(one.path("nam").asText()));
				}
			} catch (IllegalArgumentException e) {
				System.out.println("MeeetServer: contact not Base64: " + one);
			}
		}
		return map;
	}

	private static String decode(String text) throws UnsupportedEncodingException {
		return new String(Base64.getDecoder().decode(text.trim()), "UTF-8");
	}

	private static String encode(String text) throws UnsupportedEncodingException {
		return Base64.getEncoder().encodeToString(text.getBytes("UTF-8"));
	}
}
