/*
 * Stand-in for the app's real server: posts ("blogs"), comments and collections. Not part of the app.
 */
package com.mt.android.server;

import com.mt.android.server.Accounts.User;
import com.mt.android.server.MeeetServer.Refused;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A post goes to the open channel (public), to receivers (the members of the author's chosen
 * groups and the chosen friends), or both. A user sees a post that is public, theirs, or sent to
 * them. Post times are unique and increasing (a post made in the same second as the one before
 * is stamped one second later), so "older than the last shown time" pages without gaps.
 */
class Posts {
	private static class Blog {
		int bid;
		int uid;
		String txt;
		List<String> imgs = new ArrayList<String>();
		String tim;
		String ctim;
		double lati;
		double longi;
		boolean open;
		boolean circle;
		Set<Integer> receivers = new LinkedHashSet<Integer>();
		String tid;
		String snd;
		int stim;
		int pbid;
		int tct;
		int cct;
		boolean deleted;
	}

	private static class Comment {
		int cid;
		int uid;
		String txt;
		String tim;
		String snd;
		int stim;
	}

	/** How far (km) a post may be to be "near". */
	private static final double NEAR_KM = 10;

	private final MeeetServer s;
	private final List<Blog> blogs = new ArrayList<Blog>();
	private final Map<Integer, List<Comment>> comments = new HashMap<Integer, List<Comment>>();
	private int lastCid;
	/** uid -> collected bids, in the order collected */
	private final Map<Integer, Set<Integer>> collections = new HashMap<Integer, Set<Integer>>();

	Posts(MeeetServer s) {
		this.s = s;
	}

	// ------------------------------------------------------------------ calls: posting

	/**
	 * uid, txt, gids (0 = open channel, else the author's groups), fuids, tid (a deal), lati,
	 * longi, files "img"; optional file "snd" with "stim" seconds, and "pbid" the post it forwards
	 * (other clients send these). res {bid}.
	 */
	public Object addBlog(Req r) {
		User me = s.accounts.registered(r.num("uid"));
		List<Req.Upload> imgs = r.files("img");
		List<Req.Upload> snd = r.files("snd");
		if (r.str("txt").trim().length() == 0 && imgs.isEmpty() && snd.isEmpty()) {
			throw new Refused("分享内容不能为空");
		}
		Blog b = new Blog();
		for (Integer gid : r.ids("gids")) {
			if (gid == 0) {
				b.open = true;
			} else {
				b.circle = true;
				b.receivers.addAll(s.friends.members(me.uid, gid));
			}
		}
		List<Integer> fuids = r.ids("fuids");
		if (!fuids.isEmpty()) {
			b.circle = true;
			b.receivers.addAll(fuids);
		}
		b.receivers.remove(me.uid);
		if (!b.open && !b.circle) {
			throw new Refused("请选择分享对象");
		}
		if (r.str("tid").length() > 0 && s.finds.deal(r.str("tid")) == null) {
			throw new Refused("团购信息不存在");
		}
		b.bid = blogs.size() + 1;
		b.uid = me.uid;
		b.txt = r.str("txt");
		b.tid = r.str("tid");
		b.lati = r.dbl("lati");
		b.longi = r.dbl("longi");
		b.pbid = r.num("pbid");
		if (b.pbid != 0) {
			live(b.pbid);
		}
		b.tim = stamp();
		b.ctim = b.tim;
		for (int i = 0; i < imgs.size(); i++) {
			String name = "b" + b.bid + "_" + (i + 1) + imgs.get(i).ext();
			s.files.put("img/" + name, imgs.get(i).data);
			b.imgs.add(name);
		}
		if (!snd.isEmpty()) {
			b.snd = "snd/b" + b.bid + snd.get(0).ext();
			b.stim = r.num("stim");
			s.files.put(b.snd, snd.get(0).data);
		}
		blogs.add(b);
		for (Integer ruid : b.receivers) {
			User u = s.accounts.user(ruid);
			if (u != null && u.reg) {
				s.messages.add(1, me.uid, ruid, b.txt, null, b.bid);
			}
		}
		return Accounts.map("bid", b.bid);
	}

	/** uid, bid, fuids: shares the post with more users (counted as shares). */
	public Object addBlogReceiver(Req r) {
		User me = s.accounts.registered(r.num("uid"));
		Blog b = visible(r.num("bid"), me.uid);
		for (Integer fuid : r.ids("fuids")) {
			User u = s.accounts.user(fuid);
			if (u != null && fuid != b.uid && b.receivers.add(fuid)) {
				b.circle = true;
				b.tct++;
				if (u.reg) {
					s.messages.add(1, me.uid, fuid, b.txt, null, b.bid);
				}
			}
		}
		return null;
	}

	/** uid, bid, txt; optional file "snd" with "stim". res {cid}. */
	public Object addComment(Req r) {
		User me = s.accounts.registered(r.num("uid"));
		Blog b = visible(r.num("bid"), me.uid);
		List<Req.Upload> snd = r.files("snd");
		if (r.str("txt").trim().length() == 0 && snd.isEmpty()) {
			throw new Refused("评论内容不能为空");
		}
		Comment c = new Comment();
		c.cid = ++lastCid;
		c.uid = me.uid;
		c.txt = r.str("txt");
		c.tim = MeeetServer.now();
		if (!snd.isEmpty()) {
			c.snd = "snd/c" + c.cid + snd.get(0).ext();
			c.stim = r.num("stim");
			s.files.put(c.snd, snd.get(0).data);
		}
		commentsOf(b.bid).add(c);
		b.cct++;
		b.ctim = c.tim;
		if (b.uid != me.uid) {
			s.messages.add(2, me.uid, b.uid, b.txt, c.txt, b.bid);
		}
		return Accounts.map("cid", c.cid);
	}

	/** uid, bid: the author deletes the post. */
	public Object deleteBlog(Req r) {
		Blog b = live(r.num("bid"));
		if (b.uid != r.num("uid")) {
			throw new Refused("只能删除自己的分享");
		}
		b.deleted = true;
		return null;
	}

	// ------------------------------------------------------------------ calls: reading

	/**
	 * eachp, uid, gid, tim (a, b not used): the posts of the group's members (gid 0: the open
	 * channel; every circle but the strangers also the user's own) that uid sees, newest first,
	 * older than tim if given.
	 */
	public Object getBlogInfoList(Req r) {
		int uid = r.num("uid");
		int gid = r.num("gid");
		String before = r.str("tim");
		Set<Integer> authors = gid == 0 || uid <= 0 ? null : s.friends.members(uid, gid);
		if (authors != null && gid != 4) {
			authors.add(uid);
		}
		List<Object> list = new ArrayList<Object>();
		for (int i = blogs.size() - 1; i >= 0 && list.size() < Math.max(r.num("eachp"), 1); i--) {
			Blog b = blogs.get(i);
			if (b.deleted || (before.length() > 0 && b.tim.compareTo(before) >= 0)) {
				continue;
			}
			boolean in = gid == 0 ? b.open : authors != null && authors.contains(b.uid) && sees(b, uid);
			if (in) {
				list.add(json(b, r.base));
			}
		}
		return list;
	}

	/** res the ids of the public posts, most commented and shared first. */
	public Object getHotBlogList(Req r) {
		List<Blog> list = publicBlogs();
		Collections.sort(list, new Comparator<Blog>() {
			public int compare(Blog a, Blog b) {
				int d = (b.cct + b.tct) - (a.cct + a.tct);
				return d != 0 ? d : b.bid - a.bid;
			}
		});
		return ids(list);
	}

	/** lati, longi: res the ids of the public posts within NEAR_KM, nearest first. */
	public Object getNearBlogList(Req r) {
		final double lati = r.dbl("lati");
		final double longi = r.dbl("longi");
		List<Blog> list = new ArrayList<Blog>();
		for (Blog b : publicBlogs()) {
			if ((b.lati != 0 || b.longi != 0) && km(lati, longi, b.lati, b.longi) <= NEAR_KM) {
				list.add(b);
			}
		}
		Collections.sort(list, new Comparator<Blog>() {
			public int compare(Blog a, Blog b) {
				return Double.compare(km(lati, longi, a.lati, a.longi), km(lati, longi, b.lati, b.longi));
			}
		});
		return ids(list);
	}

	/** bids: res the posts in that order, leaving out unknown and deleted ones. */
	public Object getBlogsById(Req r) {
		List<Object> list = new ArrayList<Object>();
		for (Integer bid : r.ids("bids")) {
			Blog b = find(bid);
			if (b != null) {
				list.add(json(b, r.base));
			}
		}
		return list;
	}

	/** eachp, page, vuid, uid: res uid's posts that vuid sees, newest first. */
	public Object getUserBlogList(Req r) {
		List<Blog> list = new ArrayList<Blog>();
		for (int i = blogs.size() - 1; i >= 0; i--) {
			Blog b = blogs.get(i);
			if (!b.deleted && b.uid == r.num("uid") && sees(b, r.num("vuid"))) {
				list.add(b);
			}
		}
		return jsons(MeeetServer.page(list, r.num("eachp"), r.num("page")), r.base);
	}

	/** uid, eachp, page: res the user's collected posts, last collected first. */
	public Object getstoreBloglist(Req r) {
		return jsons(MeeetServer.page(collected(r.num("uid")), r.num("eachp"), r.num("page")), r.base);
	}

	/** uid: res the number of collected posts. */
	public Object getUserCollectionCount(Req r) {
		return collected(r.num("uid")).size();
	}

	/** tim, uid: res [{fuid, ct}]: how many posts each friend made since tim that uid sees. */
	public Object getBlogUpdateCount(Req r) {
		int uid = s.accounts.registered(r.num("uid")).uid;
		Map<Integer, Integer> counts = new java.util.LinkedHashMap<Integer, Integer>();
		Set<Integer> friends = s.friends.friendsOf(uid).keySet();
		for (Blog b : blogs) {
			if (!b.deleted && friends.contains(b.uid) && b.tim.compareTo(r.str("tim")) > 0 && sees(b, uid)) {
				Integer ct = counts.get(b.uid);
				counts.put(b.uid, ct == null ? 1 : ct + 1);
			}
		}
		List<Object> rows = new ArrayList<Object>();
		for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
			Map<String, Object> row = Accounts.map("fuid", e.getKey());
			row.put("ct", e.getValue());
			rows.add(row);
		}
		return rows;
	}

	/** bid, eachp, page (a not used): res the comments, oldest first. */
	public Object getComsByBid(Req r) {
		List<Object> list = new ArrayList<Object>();
		int bid = r.num("bid");
		if (find(bid) != null) {
			for (Comment c : MeeetServer.page(commentsOf(bid), r.num("eachp"), r.num("page"))) {
				User u = s.accounts.user(c.uid);
				Map<String, Object> j = Accounts.map("cid", c.cid);
				j.put("uid", c.uid);
				j.put("nam", u.nam);
				j.put("ico", s.accounts.ico(u, r.base));
				j.put("txt", c.txt);
				j.put("tim", c.tim);
				if (c.snd != null) {
					j.put("snd", r.base + c.snd);
					j.put("stim", String.valueOf(c.stim));
				}
				list.add(j);
			}
		}
		return list;
	}

	/** uid, bid: res whether uid collected the post. */
	public Object collectBlogStatus(Req r) {
		return collectionOf(r.num("uid")).contains(r.num("bid"));
	}

	/** uid, bid: the author gets the receivers' uids, 0 for the open channel. */
	public Object ruserBlog(Req r) {
		Blog b = live(r.num("bid"));
		if (b.uid != r.num("uid")) {
			throw new Refused("只有作者可以查看");
		}
		List<Integer> list = new ArrayList<Integer>();
		if (b.open) {
			list.add(0);
		}
		list.addAll(b.receivers);
		return list;
	}

	public Object collectBlog(Req r) {
		User me = s.accounts.registered(r.num("uid"));
		Blog b = visible(r.num("bid"), me.uid);
		if (!collectionOf(me.uid).add(b.bid)) {
			throw new Refused("已经收藏过了");
		}
		return null;
	}

	public Object cancelCollectBlog(Req r) {
		if (!collectionOf(s.accounts.registered(r.num("uid")).uid).remove(r.num("bid"))) {
			throw new Refused("没有收藏该分享");
		}
		return null;
	}

	// ------------------------------------------------------------------ for the other areas

	/** bco: the user's posts that are not deleted. */
	int liveCount(int uid) {
		int n = 0;
		for (Blog b : blogs) {
			if (b.uid == uid && !b.deleted) {
				n++;
			}
		}
		return n;
	}

	// ------------------------------------------------------------------ helpers

	private Map<String, Object> json(Blog b, String base) {
		User u = s.accounts.user(b.uid);
		Map<String, Object> j = Accounts.map("bid", b.bid);
		j.put("uid", b.uid);
		j.put("nam", u.nam);
		j.put("ico", s.accounts.ico(u, base));
		j.put("sta", u.sta);
		j.put("txt", b.txt);
		StringBuilder img = new StringBuilder();
		for (String one : b.imgs) {
			img.append(img.length() > 0 ? "," : "").append(one);
		}
		j.put("img", img.toString());
		j.put("rot", base + "img/");
		j.put("tim", b.tim);
		j.put("ctim", b.ctim);
		j.put("cct", b.cct);
		j.put("tct", b.tct);
		j.put("lati", b.lati);
		j.put("longi", b.longi);
		j.put("open", (b.circle ? 1 : 0) | (b.open ? 2 : 0));
		if (b.snd != null) {
			j.put("snd", base + b.snd);
			j.put("stim", String.valueOf(b.stim));
		}
		if (b.tid.length() > 0) {
			j.put("gpi", s.finds.gpi(b.tid, base));
		}
		Blog parent = find(b.pbid);
		if (parent != null) {
			j.put("pbid", b.pbid);
			j.put("pbi", json(parent, base));
		}
		return j;
	}

	private List<Object> jsons(List<Blog> list, String base) {
		List<Object> out = new ArrayList<Object>();
		for (Blog b : list) {
			out.add(json(b, base));
		}
		return out;
	}

	private static List<Integer> ids(List<Blog> list) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Blog b : list) {
			ids.add(b.bid);
		}
		return ids;
	}

	private static boolean sees(Blog b, int uid) {
		return b.open || b.uid == uid || b.receivers.contains(uid);
	}

	/** The post if it exists and is not deleted, else null. */
	private Blog find(int bid) {
		return bid > 0 && bid <= blogs.size() && !blogs.get(bid - 1).deleted ? blogs.get(bid - 1) : null;
	}

	/** A post that is not deleted, else the call is refused. */
	private Blog live(int bid) {
		Blog b = find(bid);
		if (b == null) {
			throw new Refused("该分享已被删除");
		}
		return b;
	}

	/** A live post uid may see, else the call is refused. */
	private Blog visible(int bid, int uid) {
		Blog b = live(bid);
		if (!sees(b, uid)) {
			throw new Refused("无权查看该分享");
		}
		return b;
	}

	private List<Blog> publicBlogs() {
		List<Blog> list = new ArrayList<Blog>();
		for (int i = blogs.size() - 1; i >= 0; i--) {
			if (blogs.get(i).open && !blogs.get(i).deleted) {
				list.add(blogs.get(i));
			}
		}
		return list;
	}

	private List<Blog> collected(int uid) {
		List<Blog> list = new ArrayList<Blog>();
		for (Integer bid : collectionOf(uid)) {
			if (!blogs.get(bid - 1).deleted) {
				list.add(0, blogs.get(bid - 1));
			}
		}
		return list;
	}

	private Set<Integer> collectionOf(int uid) {
		Set<Integer> set = collections.get(uid);
		if (set == null) {
			set = new LinkedHashSet<Integer>();
			collections.put(uid, set);
		}
		return set;
	}

	private List<Comment> commentsOf(int bid) {
		List<Comment> list = comments.get(bid);
		if (list == null) {
			list = new ArrayList<Comment>();
			comments.put(bid, list);
		}
		return list;
	}

	/** Now, or one second after the last post's time when that is not earlier. */
	private String stamp() {
		String tim = MeeetServer.now();
		String lastTim = blogs.isEmpty() ? "" : blogs.get(blogs.size() - 1).tim;
		if (tim.compareTo(lastTim) <= 0) {
			SimpleDateFormat f = new SimpleDateFormat(MeeetServer.TIM_FORMAT);
			try {
				tim = f.format(new Date(f.parse(lastTim).getTime() + 1000));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return tim;
	}

	/** Great-circle distance in km. */
	static double km(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1);
		double p2 = Math.toRadians(lat2);
		double dp = p2 - p1;
		double dl = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2)
				* Math.sin(dl / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
