/*
 * Stand-in for the app's real server: messages raised by what users do. Not part of the app.
 */
package com.mt.android.server;

import com.mt.android.server.Accounts.User;
import com.mt.android.server.MeeetServer.Refused;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A message goes from suid to ruid: type 1 a post shared with ruid, 2 a comment on ruid's post,
 * 3 suid added ruid as a friend, 4 suid (a phone friend of ruid) joined. The inbox of a user is
 * the messages to them that they did not clear; all messages also make the users' recent
 * contacts and their history with each other.
 */
class Messages {
	private static class Msg {
		int mid;
		int type;
		int suid;
		int ruid;
		String tim;
		String con1;
		String con2;
		int id;
		boolean read;
		boolean cleared;
	}

	private final MeeetServer s;
	private final List<Msg> msgs = new ArrayList<Msg>();

	Messages(MeeetServer s) {
		this.s = s;
	}

	// ------------------------------------------------------------------ calls

	/**
	 * uid, tim, push (getmsg not used): res {unr: unread count, msg: the newest unread message
	 * after tim whose kind push lets through (32 posts, 16 comments, 8 friends; 0-3 all)}.
	 */
	public Object getMessageCount(Req r) {
		int uid = s.accounts.registered(r.num("uid")).uid;
		int push = r.num("push");
		int unr = 0;
		Msg newest = null;
		for (Msg m : inbox(uid)) {
			if (!m.read) {
				unr++;
				if (newest == null && m.tim.compareTo(r.str("tim")) > 0 && pushes(push, m.type)) {
					newest = m;
				}
			}
		}
		Map<String, Object> res = Accounts.map("unr", unr);
		if (newest != null) {
			res.put("msg", json(newest));
		}
		return res;
	}

	/** uid, eachp, page (tim, a not used): res [message], newest first. */
	public Object getMessages(Req r) {
		int uid = s.accounts.registered(r.num("uid")).uid;
		List<Object> list = new ArrayList<Object>();
		for (Msg m : MeeetServer.page(inbox(uid), r.num("eachp"), r.num("page"))) {
			list.add(json(m));
		}
		return list;
	}

	/** mid: marks it read. Or uid (a not used): clears the whole inbox. */
	public Object setNewMessageRead(Req r) {
		if (r.str("mid").length() > 0) {
			Msg m = r.num("mid") > 0 && r.num("mid") <= msgs.size() ? msgs.get(r.num("mid") - 1) : null;
			if (m == null) {
				throw new Refused("消息不存在");
			}
			m.read = true;
		} else {
			for (Msg m : inbox(s.accounts.registered(r.num("uid")).uid)) {
				m.read = true;
				m.cleared = true;
			}
		}
		return null;
	}

	/** uid, eachp, page: res the newest message with each other user, newest first. */
	public Object getLastContact(Req r) {
		int uid = s.accounts.registered(r.num("uid")).uid;
		Set<Integer> seen = new LinkedHashSet<Integer>();
		List<Msg> last = new ArrayList<Msg>();
		for (int i = msgs.size() - 1; i >= 0; i--) {
			Msg m = msgs.get(i);
			if ((m.suid == uid || m.ruid == uid) && seen.add(m.suid == uid ? m.ruid : m.suid)) {
				last.add(m);
			}
		}
		return rows(MeeetServer.page(last, r.num("eachp"), r.num("page")), uid, r.base);
	}

	/** uid, eachp, page, fuid: res the messages between uid and fuid, newest first. */
	public Object getHistory(Req r) {
		int uid = s.accounts.registered(r.num("uid")).uid;
		int fuid = r.num("fuid");
		List<Msg> between = new ArrayList<Msg>();
		for (int i = msgs.size() - 1; i >= 0; i--) {
			Msg m = msgs.get(i);
			if ((m.suid == uid && m.ruid == fuid) || (m.suid == fuid && m.ruid == uid)) {
				between.add(m);
			}
		}
		return rows(MeeetServer.page(between, r.num("eachp"), r.num("page")), uid, r.base);
	}

	// ------------------------------------------------------------------ for the other areas

	/** Records a message from suid to ruid; con1/con2 are quoted texts, id a post id (or 0). */
	void add(int type, int suid, int ruid, String con1, String con2, int id) {
		Msg m = new Msg();
		m.mid = msgs.size() + 1;
		m.type = type;
		m.suid = suid;
		m.ruid = ruid;
		m.tim = MeeetServer.now();
		m.con1 = con1 == null ? null : MeeetServer.snippet(con1);
		m.con2 = con2 == null ? null : MeeetServer.snippet(con2);
		m.id = id;
		msgs.add(m);
	}

	/** Who sent uid messages, the latest first. */
	Set<Integer> sendersTo(int uid) {
		Set<Integer> set = new LinkedHashSet<Integer>();
		for (int i = msgs.size() - 1; i >= 0; i--) {
			if (msgs.get(i).ruid == uid) {
				set.add(msgs.get(i).suid);
			}
		}
		return set;
	}

	// ------------------------------------------------------------------ helpers

	private List<Msg> inbox(int uid) {
		List<Msg> list = new ArrayList<Msg>();
		for (int i = msgs.size() - 1; i >= 0; i--) {
			Msg m = msgs.get(i);
			if (m.ruid == uid && !m.cleared) {
				list.add(m);
			}
		}
		return list;
	}

	private static boolean pushes(int push, int type) {
		if (push < 4) {
			return true;
		}
		int bit = type == 1 ? 32 : type == 2 ? 16 : type <= 4 ? 8 : 0;
		return bit == 0 || (push & bit) != 0;
	}

	/** A message as NewMessageEntity reads it; con values are texts. */
	private Map<String, Object> json(Msg m) {
		Map<String, Object> j = Accounts.map("mid", m.mid);
		j.put("type", m.type);
		j.put("tim", m.tim);
		j.put("read", m.read ? 1 : 0);
		Map<String, Object> con = Accounts.map("nam", s.accounts.name(s.accounts.user(m.suid), m.ruid));
		con.put("uid", String.valueOf(m.suid));
		con.put("con1", m.con1);
		con.put("con2", m.con2);
		if (m.id > 0) {
			con.put("id", String.valueOf(m.id));
		}
		j.put("con", con);
		return j;
	}

	/** Contact rows: the other user's nam and ico, the message's parties, type, texts and post id. */
	private List<Object> rows(List<Msg> list, int uid, String base) {
		List<Object> rows = new ArrayList<Object>();
		for (Msg m : list) {
			User other = s.accounts.user(m.suid == uid ? m.ruid : m.suid);
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("tim", m.tim);
			row.put("nam", s.accounts.name(other, uid));
			row.put("ico", s.accounts.ico(other, base));
			row.put("suid", m.suid);
			row.put("ruid", m.ruid);
			row.put("type", m.type);
			row.put("con1", m.con1);
			row.put("con2", m.con2);
			row.put("id", m.id);
			rows.add(row);
		}
		return rows;
	}
}
