/*
 * Stand-in for the app's real server: "find friends", cities, group-buy deals and cell
 * positions, from the small data files in stubs/data. Not part of the app.
 */
package com.mt.android.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.mt.android.server.MeeetServer.Refused;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Cities (citys.json), deals (deals.json: each with its city, tag 1 聚餐 2 看电影 3 出游 4 娱乐
 * 5 时尚, price, discount dis as a fraction, sold count cnt, multi 1 for all branches, position)
 * and cells (cells.json) are read once at start. Each deal has a generated picture
 * (deal/&lt;tid&gt;.png) and a small page (wap/&lt;tid&gt;).
 */
class Finds {
	private static final Color[] TAG_COLORS = { Color.GRAY, new Color(0xE8, 0x6A, 0x3C), new Color(0x4A, 0x7B, 0xD0),
			new Color(0x4C, 0xA8, 0x5A), new Color(0xB0, 0x56, 0xC8), new Color(0xD8, 0x4A, 0x8A) };

	private final MeeetServer s;
	private final JsonNode cities;
	private final JsonNode cells;
	private final Map<String, JsonNode> deals = new LinkedHashMap<String, JsonNode>();
	/** uid -> when they last entered "find", in that order */
	private final Map<Integer, String> inFind = new LinkedHashMap<Integer, String>();

	Finds(MeeetServer s) throws IOException {
		this.s = s;
		cities = MeeetServer.JSON.readTree(MeeetServer.dataFile("citys.json"));
		cells = MeeetServer.JSON.readTree(MeeetServer.dataFile("cells.json"));
		for (Iterator<JsonNode> it = MeeetServer.JSON.readTree(MeeetServer.dataFile("deals.json")).elements(); it
				.hasNext();) {
			JsonNode d = it.next();
			deals.put(d.path("tid").asText(), d);
			s.files.put("deal/" + d.path("tid").asText() + ".png", picture(d.path("tag").asInt()));
		}
	}

	// ------------------------------------------------------------------ calls

	/** uid: records that uid entered "find" now. */
	public Object setInFindFunction(Req r) {
		int uid = s.accounts.registered(r.num("uid")).uid;
		inFind.remove(uid);
		inFind.put(uid, MeeetServer.now());
		return null;
	}

	/** uid: res [{uid, tim}] of uid's friends who entered "find", the latest first. */
	public Object getFindFriendList(Req r) {
		Map<Integer, Integer> mine = s.friends.friendsOf(s.accounts.registered(r.num("uid")).uid);
		List<Object> list = new ArrayList<Object>();
		for (Map.Entry<Integer, String> e : inFind.entrySet()) {
			if (mine.containsKey(e.getKey())) {
				Map<String, Object> row = Accounts.map("uid", e.getKey());
				row.put("tim", e.getValue());
				list.add(0, row);
			}
		}
		return list;
	}

	/** res [{id, name, aid, lati, longi}]. */
	public Object getFindCitys(Req r) {
		return cities;
	}

	/**
	 * uid, cid (city), eachp, page, sort (1 sold most, 2 cheapest, 3 biggest discount, 4 nearest
	 * to lati/longi), tag (0 all): res a page of deal rows.
	 */
	public Object getGBuyDatas(Req r) {
		List<JsonNode> list = new ArrayList<JsonNode>();
		for (JsonNode d : deals.values()) {
			if ((r.num("cid") == 0 || d.path("city").asInt() == r.num("cid"))
					&& (r.num("tag") == 0 || d.path("tag").asInt() == r.num("tag"))) {
				list.add(d);
			}
		}
		final int sort = r.num("sort");
		final double lati = r.dbl("lati");
		final double longi = r.dbl("longi");
		Collections.sort(list, new Comparator<JsonNode>() {
			public int compare(JsonNode a, JsonNode b) {
				if (sort == 2) {
					return Double.compare(a.path("price").asDouble(), b.path("price").asDouble());
				} else if (sort == 3) {
					return Double.compare(a.path("dis").asDouble(), b.path("dis").asDouble());
				} else if (sort == 4) {
					return Double.compare(Posts.km(lati, longi, a.path("lati").asDouble(), a.path("longi").asDouble()),
							Posts.km(lati, longi, b.path("lati").asDouble(), b.path("longi").asDouble()));
				}
				return b.path("cnt").asInt() - a.path("cnt").asInt();
			}
		});
		List<Object> rows = new ArrayList<Object>();
		for (JsonNode d : MeeetServer.page(list, r.num("eachp"), r.num("page"))) {
			String tid = d.path("tid").asText();
			Map<String, Object> row = Accounts.map("tid", tid);
			row.put("img", r.base + "deal/" + tid + ".png");
			row.put("from", d.path("from").asText());
			row.put("name", d.path("name").asText());
			row.put("area", d.path("area").asText());
			row.put("info", d.path("info").asText());
			row.put("price", d.path("price").asText());
			row.put("dis", d.path("dis").asText());
			row.put("cnt", d.path("cnt").asInt());
			row.put("multi", d.path("multi").asInt());
			row.put("wap", r.base + "wap/" + tid);
			rows.add(row);
		}
		return rows;
	}

	/** cid, lac, sid, nid: res {lati, longi} of a known cell. */
	public Object getJuHeLocationData(Req r) {
		for (Iterator<JsonNode> it = cells.elements(); it.hasNext();) {
			JsonNode c = it.next();
			if (c.path("cid").asInt() == r.num("cid") && c.path("lac").asInt() == r.num("lac")
					&& c.path("sid").asInt() == r.num("sid") && c.path("nid").asInt() == r.num("nid")) {
				Map<String, Object> res = Accounts.map("lati", c.path("lati").asText());
				res.put("longi", c.path("longi").asText());
				return res;
			}
		}
		throw new Refused("未知的基站位置");
	}

	// ------------------------------------------------------------------ for the other areas

	JsonNode deal(String tid) {
		return deals.get(tid);
	}

	/** A shared deal as a post's "gpi". */
	Map<String, Object> gpi(String tid, String base) {
		JsonNode d = deals.get(tid);
		Map<String, Object> g = Accounts.map("tid", tid);
		g.put("img", base + "deal/" + tid + ".png");
		g.put("sname", d.path("name").asText());
		g.put("wsite", d.path("from").asText());
		g.put("wloc", base + "wap/" + tid);
		g.put("til", d.path("info").asText());
		return g;
	}

	/** The deal's page, or null for an unknown deal. */
	byte[] wapPage(String tid) throws IOException {
		JsonNode d = deals.get(tid);
		if (d == null) {
			return null;
		}
		String html = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + esc(d.path("name").asText())
				+ "</title></head><body><h2>" + esc(d.path("name").asText()) + "</h2><img src=\"/deal/" + esc(tid)
				+ ".png\"><p>" + esc(d.path("info").asText()) + "</p><p>团购价 ￥" + esc(d.path("price").asText())
				+ "，已售 " + d.path("cnt").asInt() + "</p><p>" + esc(d.path("area").asText()) + " · 来自"
				+ esc(d.path("from").asText()) + "</p></body></html>";
		return html.getBytes("UTF-8");
	}

	// ------------------------------------------------------------------ helpers

	/** A plain picture in the tag's colour. */
	private static byte[] picture(int tag) throws IOException {
		BufferedImage img = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(TAG_COLORS[tag >= 0 && tag < TAG_COLORS.length ? tag : 0]);
		g.fillRect(0, 0, 120, 90);
		g.setColor(Color.WHITE);
		g.fillOval(40, 25, 40, 40);
		g.dispose();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		return bos.toByteArray();
	}

	private static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
