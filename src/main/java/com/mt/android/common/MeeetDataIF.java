/*
 * Turns each server call into an HTTP POST and reads the JSON envelope of the reply. Public
 * methods list name/value pairs, post() or upload() sends them to the server_url resource with the
 * method name appended, reply() wraps the connection in a Response, and res, ok, err and result
 * read "ok", "err" and "res" from it. The try* helpers log a MeeetException and turn it into a
 * plain failure value. Calls keep no per-call state. getFriendGroupByTime is the one method that
 * writes shared state: it rebuilds MainService.g_groupFriend while holding that list's lock.
 */
package com.mt.android.common;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mt.android.entity.BlogInfoEntity;
import com.mt.android.entity.CommentEntity;
import com.mt.android.entity.FriendEntity;
import com.mt.android.entity.FriendGroupEntity;
import com.mt.android.entity.NewMessageEntity;
import com.mt.android.entity.UserEntity;
import com.mt.android.entity.UserFlowEntity;
import com.mt.android.http.Response;
import com.mt.android.logic.MainService;
import com.mt.android.mt.MeeetApplication;
import com.mt.android.mt.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 服务器接口。每个方法把表单字段 POST 到 server_url + 方法名，应答为 {"ok":bool,"res":...,"err":"..."}。
 * Methods without a declared exception give a failure value the callers handle (ok false with
 * err, false, null or an empty list); the others throw MeeetException when the call fails.
 */
public class MeeetDataIF {
	private static final String TAG = "MeeetDataIF";
	private static final String NET_ERR = "网络连接失败，请稍后再试";
	/**
	 * Shared by all calls; used here only to turn the contact and flow lists into the JSON text
	 * sent in "con".
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	public MeeetDataIF() {
	}

	// ------------------------------------------------------------------ 账号

	/**
	 * "ok" is always there and "user" is never null: uid 0 when the login fails.
	 */
	public HashMap<String, Object> userLogin(String pho, String pwd, int a, int b, int bg) {
		HashMap<String, Object> map;
		// Created before the request so that "user" is put into the map even when the call throws.
		UserEntity user = new UserEntity();
		try {
			Response r = post("userLogin", "pho", pho, "pwd", pwd, "a", a, "b", b, "bg", bg);
			// result() reads ok and err, then the same Response builds the UserEntity; Response
			// parses the body only once. If either step throws, the catch replaces the map with
			// failed() and the blank user above is returned.
			map = result(r);
			user = new UserEntity(r);
		} catch (MeeetException e) {
			Log.e(TAG, "userLogin", e);
			map = failed();
		}
		map.put("user", user);
		return map;
	}

	public boolean setUserLogin(String pho, String pwd) {
		return tryOk("setUserLogin", "pho", pho, "pwd", pwd);
	}

	/**
	 * "uid" (Integer) is set when "ok" is true.
	 */
	public Map<String, Object> userRegister(String code, String name, String pwd, String pho) {
		// The extra runs only when ok is true; a missing "uid" in res reads as 0.
		return tryResult("userRegister", (map, res) -> map.put("uid", Integer.valueOf(res.path("uid").asInt())),
				"code", code, "nam", name, "pwd", pwd, "pho", pho);
	}

	public HashMap<String, Object> regVeriCode(String pho) {
		return tryResult("regVeriCode", null, "pho", pho);
	}

	/**
	 * type 1: forgotten password (pwd the new one); type 0: new phone pho (pwd the current one).
	 * Gives the number to text ("smsno") and the text to send ("code").
	 */
	public Map<String, String> getVeriCode(int uid, String s, String pwd, String pho, int type)
			throws MeeetException {
		// res() throws with the server's err text when ok is false, so the map is only built from
		// an accepted reply.
		JsonNode res = res(post("getVeriCode", "uid", uid, "s", s, "pwd", pwd, "pho", pho, "type", type));
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("smsno", res.path("smsno").asText());
		map.put("code", res.path("code").asText());
		return map;
	}

	public boolean changePassword(int uid, String newPwd, String oldPwd) {
		return tryOk("changePassword", "uid", uid, "pwd", newPwd, "opwd", oldPwd);
	}

	/**
	 * Never null: an unknown user gives uid 0.
	 */
	public UserEntity userDetail(int uid, int viewerUid) throws MeeetException {
		// Only post() is called, so the envelope's ok is not checked here; the whole Response goes
		// to UserEntity.
		return new UserEntity(post("userDetail", "uid", uid, "vuid", viewerUid));
	}

	/**
	 * null when done, else the error text.
	 */
	public String setUserIcon(int uid, File[] files) {
		try {
			// Network, HTTP status and bad JSON errors end in the catch and become NET_ERR. A
			// refusal by the server comes back from err() as the server's own text.
			return err(upload("setUserIcon", "img", files, "uid", uid));
		} catch (MeeetException e) {
			Log.e(TAG, "setUserIcon", e);
			return NET_ERR;
		}
	}

	public String setUserName(int uid, String nam) {
		return tryErr("setUserName", "uid", uid, "nam", nam);
	}

	public String setUserStatus(int uid, String sta) {
		return tryErr("setUserStatus", "uid", uid, "sta", sta);
	}

	public boolean setPushDate(int uid, int push) throws MeeetException {
		return ok(post("setPushDate", "uid", uid, "push", push));
	}

	// ------------------------------------------------------------------ 好友与分组

	/**
	 * Groups 1, 2, 3 and the circles, each with an ArrayList of members; empty when the call
	 * fails.
	 */
	public List<FriendGroupEntity> getFriendGroup(int uid) {
		try {
			// res() also throws when ok is false, so a refused call gives an empty list too, never
			// a partial one.
			return groups(res(post("getFriendGroup", "uid", uid)));
		} catch (MeeetException e) {
			Log.e(TAG, "getFriendGroup", e);
			return new ArrayList<FriendGroupEntity>();
		}
	}

	/**
	 * The server sends the groups again when they changed after since; they then replace the
	 * server groups in MainService.g_groupFriend (the open channel and the strangers stay).
	 */
	public void getFriendGroupByTime(String since, UserEntity user) throws MeeetException {
		List<FriendGroupEntity> changed = groups(res(post("getFriendGroupByTime", "uid", user.getUid(),
				"tim", since)));
		// An empty list means nothing changed after since, and the shared list is left as it is.
		if (changed.size() > 0) {
			List<FriendGroupEntity> all = MainService.g_groupFriend;
			// Other code that also locks on this list never sees it between clear() and the
			// re-adds.
			synchronized (all) {
				FriendGroupEntity open = null;
				FriendGroupEntity stranger = null;
				// Only gid 0 and gid 4 are kept from the old list; if several groups have one of
				// those gids, the last one seen wins.
				for (FriendGroupEntity group : all) {
					if (group.getGid() == 0) {
						open = group;
					} else if (group.getGid() == 4) {
						stranger = group;
					}
				}
				// New order: open channel first, then the server groups in reply order, then
				// strangers. Example: old [0, 1, 2, 4] with changed [1, 2, 3, 7] becomes [0, 1, 2,
				// 3, 7, 4].
				all.clear();
				if (open != null) {
					all.add(open);
				}
				all.addAll(changed);
				if (stranger != null) {
					all.add(stranger);
				}
			}
		}
	}

	/**
	 * null when the call fails.
	 */
	public List<FriendEntity> getStranger(int uid) {
		try {
			// The friends are copied into a new ArrayList, so the caller always gets a fresh
			// ArrayList.
			return new ArrayList<FriendEntity>(FriendEntity.getFriend(res(post("getStranger", "uid", uid))));
		} catch (MeeetException e) {
			Log.e(TAG, "getStranger", e);
			return null;
		}
	}

	public boolean addUserFriend(int uid, String gids, int fuid) {
		return tryOk("addUserFriend", "uid", uid, "gids", gids, "fuid", fuid);
	}

	public boolean resetUserFriendGroup(int uid, String gids, int fuid) {
		return tryOk("resetUserFriendGroup", "uid", uid, "gids", gids, "fuid", fuid);
	}

	public boolean cancelUserFriend(int uid, int fuid) {
		return tryOk("cancelUserFriend", "uid", uid, "fuid", fuid);
	}

	/**
	 * The new circle's gid, 0 when it fails.
	 */
	public int addFriendGroup(int uid, String name) {
		try {
			// A missing "gid" also reads as 0, the same value a failure returns.
			return res(post("addFriendGroup", "uid", uid, "gna", name)).path("gid").asInt();
		} catch (MeeetException e) {
			Log.e(TAG, "addFriendGroup", e);
			return 0;
		}
	}

	public boolean updFriendGroup(int uid, String name, int gid) {
		return tryOk("updFriendGroup", "uid", uid, "gna", name, "gid", gid);
	}

	public boolean delFriendGroup(int uid, int gid) {
		return tryOk("delFriendGroup", "uid", uid, "gid", gid);
	}

	public boolean addUserToGroup(int uid, int gid, String fuids) {
		return tryOk("addUserToGroup", "uid", uid, "gid", gid, "fuids", fuids);
	}

	public boolean delGroupUser(int uid, int fuid, int gid) {
		return tryOk("delGroupUser", "uid", uid, "fuid", fuid, "gid", gid);
	}

	// ------------------------------------------------------------------ 通讯录

	/**
	 * list items: {"pho": encoded phone, "nam": encoded name}, sent as a JSON array in "con".
	 */
	public boolean uploadContactToServer(int uid, ArrayList<HashMap<String, String>> list) {
		try {
			// writeValueAsString throws a checked Jackson exception, which is why this catch takes
			// Exception; a failure to serialize also gives false.
			return tryOk("uploadContactToServer", "uid", uid, "con", mapper.writeValueAsString(list));
		} catch (Exception e) {
			Log.e(TAG, "uploadContactToServer", e);
			return false;
		}
	}

	/**
	 * The uploaded contacts that are not yet phone friends (pho comes back encoded); null when
	 * the call fails.
	 */
	public List<FriendEntity> uploadContactSync(int uid, ArrayList<HashMap<String, String>> list) {
		try {
			// Any exception gives null here, including a refusal thrown by res() and a failure to
			// serialize.
			return new ArrayList<FriendEntity>(FriendEntity.getFriend(res(post("uploadContactSync", "uid", uid,
					"con", mapper.writeValueAsString(list)))));
		} catch (Exception e) {
			Log.e(TAG, "uploadContactSync", e);
			return null;
		}
	}

	/**
	 * Keys: the uids (of the comma list) that are registered; null when the call fails.
	 */
	public HashMap<String, Integer> checkUserIsReg(String uids) {
		try {
			JsonNode res = res(post("checkUserIsReg", "uids", uids));
			HashMap<String, Integer> map = new HashMap<String, Integer>();
			// Walks the field names of the res object. A res that is not an object has no field
			// names, so it gives an empty map, not null.
			for (Iterator<String> it = res.fieldNames(); it.hasNext();) {
				String key = it.next();
				map.put(key, Integer.valueOf(res.path(key).asInt()));
			}
			return map;
		} catch (MeeetException e) {
			Log.e(TAG, "checkUserIsReg", e);
			return null;
		}
	}

	public boolean addPhoFriend(int uid, String fuids, int type) throws MeeetException {
		return ok(post("addPhoFriend", "uid", uid, "fuids", fuids, "type", type));
	}

	public boolean delFriendsByIds(int uid, String fuids) throws MeeetException {
		return ok(post("delFriendsByIds", "uid", uid, "fuids", fuids));
	}

	public ArrayList<HashMap<String, Object>> getLastContact(int uid, int eachp, int page) throws MeeetException {
		return rows(res(post("getLastContact", "uid", uid, "eachp", eachp, "page", page)));
	}

	public ArrayList<HashMap<String, Object>> getHistory(int uid, int eachp, int page, int fuid)
			throws MeeetException {
		return rows(res(post("getHistory", "uid", uid, "eachp", eachp, "page", page, "fuid", fuid)));
	}

	// ------------------------------------------------------------------ 博客、评论、收藏

	/**
	 * gid 0 is the open channel; lasttime "" gives the newest.
	 */
	public List<BlogInfoEntity> getBlogInfoList(int eachp, int a, int b, int uid, int gid, String lasttime)
			throws MeeetException {
		return BlogInfoEntity.getBlogList(res(post("getBlogInfoList", "eachp", eachp, "a", a, "b", b, "uid", uid,
				"gid", gid, "tim", lasttime)));
	}

	public ArrayList<Integer> getHotBlogList() throws MeeetException {
		return ids(res(post("getHotBlogList")));
	}

	public ArrayList<Integer> getNearBlogList(double lati, double longi) throws MeeetException {
		return ids(res(post("getNearBlogList", "lati", lati, "longi", longi)));
	}

	/**
	 * The blogs of the comma list, in its order, without the deleted ones.
	 */
	public List<BlogInfoEntity> getBlogsById(String bids) throws MeeetException {
		return new ArrayList<BlogInfoEntity>(BlogInfoEntity.getBlogList(res(post("getBlogsById", "bids", bids))));
	}

	public List<BlogInfoEntity> getUserBlogList(int eachp, int page, int viewerUid, int ownerUid)
			throws MeeetException {
		return BlogInfoEntity.getBlogList(res(post("getUserBlogList", "eachp", eachp, "page", page, "vuid",
				viewerUid, "uid", ownerUid)));
	}

	public List<BlogInfoEntity> getstoreBloglist(int eachp, int page, int uid) throws MeeetException {
		return BlogInfoEntity.getBlogList(res(post("getstoreBloglist", "eachp", eachp, "page", page, "uid", uid)));
	}

	public int getUserCollectionCount(int uid) throws MeeetException {
		// Here res itself is the count, not an object; a res that is absent or not a number reads
		// as 0.
		return res(post("getUserCollectionCount", "uid", uid)).asInt();
	}

	/**
	 * When ok, "res" holds rows {"fuid": Integer, "ct": Integer}: new blogs per friend since time.
	 */
	public HashMap<String, Object> getBlogUpdateCount(String time, int uid) {
		return tryResult("getBlogUpdateCount", (map, res) -> map.put("res", rows(res)), "tim", time, "uid", uid);
	}

	public List<CommentEntity> getComsByBid(int bid, int a, int eachp, int page) throws MeeetException {
		return CommentEntity.getCommentList(res(post("getComsByBid", "bid", bid, "a", a, "eachp", eachp, "page",
				page)));
	}

	public boolean collectBlogStatus(int uid, int bid) {
		try {
			// A refused or failed call gives false, the same value as "not collected".
			return res(post("collectBlogStatus", "uid", uid, "bid", bid)).asBoolean();
		} catch (MeeetException e) {
			Log.e(TAG, "collectBlogStatus", e);
			return false;
		}
	}

	/**
	 * When ok, "res" is an ArrayList of the receivers' uids (Integer), 0 for the open channel.
	 */
	public Map<String, Object> ruserBlog(int uid, int bid) {
		return tryResult("ruserBlog", (map, res) -> map.put("res", ids(res)), "uid", uid, "bid", bid);
	}

	public Map<String, Object> collectBlog(int uid, int bid) throws MeeetException {
		return result(post("collectBlog", "uid", uid, "bid", bid));
	}

	public boolean cancelCollectBlog(int uid, int bid) throws MeeetException {
		return ok(post("cancelCollectBlog", "uid", uid, "bid", bid));
	}

	public boolean deleteBlog(int uid, int bid) throws MeeetException {
		return ok(post("deleteBlog", "uid", uid, "bid", bid));
	}

	public boolean addBlogReceiver(int uid, int bid, String fuids) {
		return tryOk("addBlogReceiver", "uid", uid, "bid", bid, "fuids", fuids);
	}

	/**
	 * 发博客。gids: circles (0 = open channel), fuids: friends, tid: a shared deal; each may be "".
	 * "ok" always; "bid" (Integer) when ok, "err" when not.
	 */
	public Map<String, Object> addBlog(int uid, String txt, String gids, String fuids, String tid, double lati,
			double longi, File[] imgs) throws MeeetException {
		Object[] fields = { "uid", uid, "txt", txt, "gids", gids, "fuids", fuids, "tid", tid, "lati", lati,
				"longi", longi };
		// Multipart is used only when there is at least one image. Otherwise the same fields go as
		// an ordinary form, so a null or empty imgs never starts a file upload.
		Response r = imgs != null && imgs.length > 0 ? upload("addBlog", "img", imgs, fields) : post("addBlog",
				fields);
		// Unlike the tryResult methods, a transport or parse failure here reaches the caller as
		// MeeetException instead of becoming failed().
		return result(r, (map, res) -> map.put("bid", Integer.valueOf(res.path("bid").asInt())));
	}

	public boolean addComment(int uid, int bid, String txt) throws MeeetException {
		return ok(post("addComment", "uid", uid, "bid", bid, "txt", txt));
	}

	// ------------------------------------------------------------------ 消息

	/**
	 * When ok: "unr" (Integer) the unread count, and "res" the newest message after since, or
	 * null.
	 */
	public Map<String, Object> getMessageCount(int uid, int getMsg, String since, int push) {
		return tryResult("getMessageCount", (map, res) -> {
			map.put("unr", Integer.valueOf(res.path("unr").asInt()));
			// "res" is put only when msg is a JSON object, so get("res") gives null when there is
			// no new message.
			if (res.path("msg").isObject()) {
				map.put("res", new NewMessageEntity(res.path("msg")));
			}
		}, "uid", uid, "getmsg", getMsg, "tim", since, "push", push);
	}

	public List<NewMessageEntity> getMessages(int uid, int eachp, int page, String time, int a)
			throws MeeetException {
		return NewMessageEntity.getNewMessage(res(post("getMessages", "uid", uid, "eachp", eachp, "page", page,
				"tim", time, "a", a)));
	}

	public boolean setNewMessageRead(String mid) throws MeeetException {
		return ok(post("setNewMessageRead", "mid", mid));
	}

	/**
	 * Clears all the user's messages.
	 */
	public boolean setNewMessageRead(int uid, int a) throws MeeetException {
		return ok(post("setNewMessageRead", "uid", uid, "a", a));
	}

	// ------------------------------------------------------------------ 找朋友、团购、城市

	public void setInFindFunction(int uid) throws MeeetException {
		// The reply's content is dropped; the call only lets res() throw when the server refuses.
		res(post("setInFindFunction", "uid", uid));
	}

	/**
	 * Rows {"uid": Integer, "tim": String}.
	 */
	public ArrayList<HashMap<String, Object>> getFindFriendList(int uid) throws MeeetException {
		return rows(res(post("getFindFriendList", "uid", uid)));
	}

	/**
	 * Rows {"id": Integer, "name", "aid": pinyin, "lati", "longi"}.
	 */
	public ArrayList<HashMap<String, Object>> getFindCitys(int uid) throws MeeetException {
		return rows(res(post("getFindCitys", "uid", uid)));
	}

	/**
	 * sortType 1 hot, 2 price, 3 discount, 4 near; tagId 0 for all.
	 */
	public ArrayList<HashMap<String, Object>> getGBuyDatas(int uid, int cityId, int pageSize, int page,
			int sortType, int tagId, double lati, double longi) throws MeeetException {
		return rows(res(post("getGBuyDatas", "uid", uid, "cid", cityId, "eachp", pageSize, "page", page, "sort",
				sortType, "tag", tagId, "lati", lati, "longi", longi)));
	}

	// ------------------------------------------------------------------ 其他

	/**
	 * When ok: "ver", and "err" the update notes.
	 */
	public HashMap<String, Object> getSoftVer() {
		return tryResult("getSoftVer", (map, res) -> {
			map.put("ver", res.path("ver").asText());
			map.put("err", res.path("note").asText());
		});
	}

	/**
	 * When ok: "img" (image URL) and "url" (where a tap leads).
	 */
	public HashMap<String, Object> getAd() throws MeeetException {
		// A transport failure throws here instead of returning failed().
		return result(post("getAd"), (map, res) -> {
			map.put("img", res.path("img").asText());
			map.put("url", res.path("url").asText());
		});
	}

	/**
	 * When ok: "sms", the invitation text.
	 */
	public HashMap<String, Object> getInviteRegister() {
		return tryResult("getInviteRegister", (map, res) -> map.put("sms", res.path("sms").asText()));
	}

	/**
	 * When ok: "res", a HashMap of String to ArrayList of String.
	 */
	public HashMap<String, Object> getDefaultComment(int uid) {
		return tryResult("getDefaultComment", (map, res) -> map.put("res", toJava(res)), "uid", uid);
	}

	/**
	 * The cell's position as decimal texts "lati" and "longi"; null when unknown.
	 */
	public HashMap<String, String> getJuHeLocationData(int cid, int lac, int sid, int nid) {
		try {
			JsonNode res = res(post("getJuHeLocationData", "cid", cid, "lac", lac, "sid", sid, "nid", nid));
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("lati", res.path("lati").asText());
			map.put("longi", res.path("longi").asText());
			return map;
		} catch (MeeetException e) {
			Log.e(TAG, "getJuHeLocationData", e);
			return null;
		}
	}

	/**
	 * Sent as a JSON array [{"tim","fsp","fsc"}] in "con".
	 */
	public void uploadUserFlow(int uid, ArrayList<UserFlowEntity> flows) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		// A null flows list still sends an empty JSON array.
		if (flows != null) {
			for (UserFlowEntity flow : flows) {
				HashMap<String, Object> one = new HashMap<String, Object>();
				one.put("tim", flow.getTim());
				one.put("fsp", flow.getFsp());
				one.put("fsc", flow.getFsc());
				list.add(one);
			}
		}
		try {
			// The boolean from tryOk is dropped; failures are only logged.
			tryOk("uploadUserFlow", "uid", uid, "con", mapper.writeValueAsString(list));
		} catch (Exception e) {
			Log.e(TAG, "uploadUserFlow", e);
		}
	}

	public boolean addFeedBack(int uid, String content) {
		return tryOk("addFeedBack", "uid", uid, "txt", content);
	}

	// ------------------------------------------------------------------ 通信

	/**
	 * POSTs the fields (name, value, name, value ...) as a UTF-8 form; null values go as "".
	 */
	private Response post(String method, Object... fields) throws MeeetException {
		try {
			StringBuilder sb = new StringBuilder();
			// Fields go in pairs, and the i + 1 < length test ignores a name left without a value.
			// Example: ("uid", 5, "pwd", null) gives uid=5&pwd=.
			for (int i = 0; i + 1 < fields.length; i += 2) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(text(fields[i]), "UTF-8")).append('=')
						.append(URLEncoder.encode(text(fields[i + 1]), "UTF-8"));
			}
			// The body is fully encoded before connecting because setFixedLengthStreamingMode
			// needs its exact byte count, and exactly that many bytes must then be written.
			byte[] data = sb.toString().getBytes("UTF-8");
			HttpURLConnection con = open(method);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			con.setFixedLengthStreamingMode(data.length);
			OutputStream os = con.getOutputStream();
			os.write(data);
			os.close();
			return reply(con);
		} catch (MeeetException e) {
			throw e;
		} catch (Exception e) {
			throw new MeeetException(method, e);
		}
	}

	/**
	 * POSTs the fields and the files (each a part named fileField) as multipart/form-data.
	 */
	private Response upload(String method, String fileField, File[] files, Object... fields)
			throws MeeetException {
		// The same boundary separates every part and, with two dashes added, closes the body.
		String boundary = "----meeet" + System.currentTimeMillis();
		try {
			HttpURLConnection con = open(method);
			con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// Chunked mode, in 8192-byte chunks, because the total length of the files is not
			// known in advance.
			con.setChunkedStreamingMode(8192);
			OutputStream os = con.getOutputStream();
			// Text fields go first, each as its own part with a UTF-8 value, before any file part.
			for (int i = 0; i + 1 < fields.length; i += 2) {
				os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + text(fields[i])
						+ "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + text(fields[i + 1]) + "\r\n")
						.getBytes("UTF-8"));
			}
			if (files != null) {
				byte[] buf = new byte[8192];
				for (File file : files) {
					// Null entries in files are skipped, so a part is written only for real files.
					if (file == null) {
						continue;
					}
					os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField
							+ "\"; filename=\"" + file.getName()
							+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
					InputStream is = new FileInputStream(file);
					try {
						int n;
						while ((n = is.read(buf)) != -1) {
							os.write(buf, 0, n);
						}
					} finally {
						// Closed in finally so that a read error does not leave the file open; the
						// exception still reaches the catch below.
						is.close();
					}
					os.write("\r\n".getBytes("UTF-8"));
				}
			}
			// The closing delimiter is written even when no field or file part was sent.
			os.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			os.close();
			return reply(con);
		} catch (MeeetException e) {
			throw e;
		} catch (Exception e) {
			throw new MeeetException(method, e);
		}
	}

	private HttpURLConnection open(String method) throws Exception {
		// The method name is appended directly to the server_url resource, with no separator
		// added.
		String url = MeeetApplication.context.getString(R.string.server_url) + method;
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// 10 s to connect and 30 s to read; a timeout is thrown as an exception, which post() or
		// upload() wraps in MeeetException.
		con.setConnectTimeout(10000);
		con.setReadTimeout(30000);
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		return con;
	}

	private Response reply(HttpURLConnection con) throws Exception {
		try {
			// The Response constructor reads the whole body, so disconnect() in finally can run
			// before the caller looks at the reply.
			Response r = new Response(con);
			if (r.getStatusCode() != HttpURLConnection.HTTP_OK) {
				// Any status other than 200 counts as a failure here, even another 2xx; the body
				// already read into the Response is dropped.
				throw new MeeetException("HTTP " + r.getStatusCode(), r.getStatusCode());
			}
			return r;
		} finally {
			con.disconnect();
		}
	}

	private static String text(Object o) {
		// Null values become "", so the form and the multipart parts never carry the text "null".
		return o == null ? "" : String.valueOf(o);
	}

	// ------------------------------------------------------------------ 应答

	/**
	 * "res" of the reply; a refused call (ok false) throws MeeetException with its "err".
	 */
	private JsonNode res(Response r) throws MeeetException {
		JsonNode root = r.asjsonNode();
		// A missing "ok" reads as false, so such a reply counts as refused. A missing "res" comes
		// back as a missing node, which has no elements and whose numbers read as 0.
		if (!root.path("ok").asBoolean()) {
			throw new MeeetException(root.path("err").asText());
		}
		return root.path("res");
	}

	private boolean ok(Response r) throws MeeetException {
		// Only ok is read; err is ignored, so a false carries no reason.
		return r.asjsonNode().path("ok").asBoolean();
	}

	/**
	 * null when ok, else the error text.
	 */
	private String err(Response r) throws MeeetException {
		JsonNode root = r.asjsonNode();
		if (root.path("ok").asBoolean()) {
			return null;
		}
		String err = root.path("err").asText();
		// An empty err is replaced by a generic failure text, so a non-null value always means a
		// failure with a message.
		return err.length() > 0 ? err : "操作失败";
	}

	/**
	 * {"ok": Boolean, "err": String when not ok}.
	 */
	private HashMap<String, Object> result(Response r) throws MeeetException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// ok(r) is called twice, but Response keeps the parsed JSON, so the body is parsed only
		// once.
		map.put("ok", Boolean.valueOf(ok(r)));
		if (!ok(r)) {
			map.put("err", err(r));
		}
		return map;
	}

	/**
	 * What a successful reply's "res" adds to the result map.
	 */
	private interface Extra {
		void put(HashMap<String, Object> map, JsonNode res);
	}

	/**
	 * result(r), with extra's entries when ok (none when extra is null).
	 */
	private HashMap<String, Object> result(Response r, Extra extra) throws MeeetException {
		HashMap<String, Object> map = result(r);
		// The cast unboxes the Boolean that result(r) always puts under "ok".
		if (extra != null && (Boolean) map.get("ok")) {
			extra.put(map, r.asjsonNode().path("res"));
		}
		return map;
	}

	/**
	 * result(post(method, fields), extra), or failed() when the call fails.
	 */
	private HashMap<String, Object> tryResult(String method, Extra extra, Object... fields) {
		// Only MeeetException is caught. post() wraps every other exception in one, so transport,
		// HTTP and bad JSON failures all end up here.
		try {
			return result(post(method, fields), extra);
		} catch (MeeetException e) {
			Log.e(TAG, method, e);
			return failed();
		}
	}

	private HashMap<String, Object> failed() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("ok", Boolean.FALSE);
		// A failure with no usable server reply reads NET_ERR; a refusal by the server keeps the
		// server's err from result().
		map.put("err", NET_ERR);
		return map;
	}

	private boolean tryOk(String method, Object... fields) {
		try {
			// A refusal and a network failure both give false.
			return ok(post(method, fields));
		} catch (MeeetException e) {
			Log.e(TAG, method, e);
			return false;
		}
	}

	/**
	 * null when done, else the error text.
	 */
	private String tryErr(String method, Object... fields) {
		try {
			return err(post(method, fields));
		} catch (MeeetException e) {
			Log.e(TAG, method, e);
			// Same rule as err(): null means only success, so a thrown failure must give a
			// non-null text.
			return NET_ERR;
		}
	}

	private static List<FriendGroupEntity> groups(JsonNode res) throws MeeetException {
		List<FriendGroupEntity> groups = new ArrayList<FriendGroupEntity>();
		// Goes through the res array in order; an absent res gives an empty list.
		for (Iterator<JsonNode> it = res.elements(); it.hasNext();) {
			JsonNode one = it.next();
			FriendGroupEntity group = new FriendGroupEntity();
			group.setGid(one.path("gid").asInt());
			group.setGna(one.path("gna").asText());
			// Each group's members are read with FriendEntity.getFriend and copied into a new
			// ArrayList.
			group.setFri(new ArrayList<FriendEntity>(FriendEntity.getFriend(one.path("fri"))));
			groups.add(group);
		}
		return groups;
	}

	private static ArrayList<Integer> ids(JsonNode res) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (Iterator<JsonNode> it = res.elements(); it.hasNext();) {
			// Each element is read with asInt; the list keeps the reply's order and its
			// duplicates.
			ids.add(Integer.valueOf(it.next().asInt()));
		}
		return ids;
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<HashMap<String, Object>> rows(JsonNode res) {
		ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		for (Iterator<JsonNode> it = res.elements(); it.hasNext();) {
			JsonNode one = it.next();
			// Elements that are not objects are skipped. For an object, toJava always returns a
			// HashMap, which is why the unchecked cast holds.
			if (one.isObject()) {
				rows.add((HashMap<String, Object>) toJava(one));
			}
		}
		return rows;
	}

	/**
	 * A JSON value as plain Java: Integer, Long, Double, Boolean, String, ArrayList, HashMap.
	 */
	private static Object toJava(JsonNode n) {
		// isInt is tested first so values that fit an int stay Integer. Larger whole numbers such
		// as 3000000000 become Long, and fractions become Double.
		if (n.isInt()) {
			return Integer.valueOf(n.intValue());
		} else if (n.isIntegralNumber()) {
			return Long.valueOf(n.longValue());
		} else if (n.isNumber()) {
			return Double.valueOf(n.doubleValue());
		} else if (n.isBoolean()) {
			return Boolean.valueOf(n.booleanValue());
		} else if (n.isArray()) {
			ArrayList<Object> list = new ArrayList<Object>();
			for (Iterator<JsonNode> it = n.elements(); it.hasNext();) {
				list.add(toJava(it.next()));
			}
			return list;
		} else if (n.isObject()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (Iterator<Map.Entry<String, JsonNode>> it = n.fields(); it.hasNext();) {
				Map.Entry<String, JsonNode> e = it.next();
				map.put(e.getKey(), toJava(e.getValue()));
			}
			return map;
		}
		// Text and any other kind of node fall through to asText.
		return n.asText();
	}
}
