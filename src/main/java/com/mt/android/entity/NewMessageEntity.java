/*
 * Holds one message parsed from a Jackson JSON node, including a string map of the entries under
 * its "con" object. getNewMessage builds a list of these from a JSON container. The map is created
 * by setCon, so getCon returns null until at least one entry has been added.
 */
package com.mt.android.entity;

import com.fasterxml.jackson.databind.JsonNode;
import com.mt.android.common.MeeetException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NewMessageEntity implements Serializable {
	private static final long serialVersionUID = -1003926044508917331L;
	private int mid;//消息编号
	private int type;
	
	private String nam;
	private int read;
	private String tim;
	
	private Map<String, String> con = null;
	
	public NewMessageEntity() {
		super();
	}
	public NewMessageEntity(JsonNode rootNode) {
		constructJson(rootNode);
	}
	public Map<String, String> getCon() {
		return con;
	}

	/**
	 * Creates the map on first use. A repeated key replaces the earlier value.
	 */
	public void setCon(String key, String value) {
		if (con == null) {
			con = new HashMap<String, String>();
		}
		con.put(key, value);
	}
	public String getNam() {
		return nam;
	}
	public void setNam(String nam) {
		this.nam = nam;
	}
	public int getMid() {
		return mid;
	}
	public void setMid(int mid) {
		this.mid = mid;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	/**
	 * 消息是否已读
	 * @return
	 */
	public int getRead() {
		return read;
	}
	public void setRead(int read) {
		this.read = read;
	}
	public String getTim() {
		return tim;
	}
	public void setTim(String tim) {
		this.tim = tim;
	}


	/**
	 * Each element becomes one message in iteration order. Any exception, such as the one from a
	 * null jn, is rethrown wrapped in MeeetException.
	 */
	public static List<NewMessageEntity> getNewMessage(JsonNode jn) throws MeeetException {
		try {  
			List<NewMessageEntity> msgs = new ArrayList<NewMessageEntity>();
			for (Iterator<JsonNode> it = jn.elements(); it.hasNext();) {
				JsonNode itc = it.next();
				NewMessageEntity msg = new NewMessageEntity(itc);
				msgs.add(msg);
			}
			return msgs;
		} catch (Exception jsone) {
			throw new MeeetException(jsone);
		}
	}
	
	private  void constructJson(JsonNode rootNode) {
		if (rootNode != null) {
			setTim(rootNode.path("tim").asText());
			setRead(rootNode.path("read").asInt());
			setType(rootNode.path("type").asInt());
			setMid(rootNode.path("mid").asInt());		
			// A missing "con" key gives a missing node with no field names, so the loop adds
			// nothing and con stays null.
			JsonNode jn=rootNode.path("con");
			for (Iterator<String> it = jn.fieldNames(); it.hasNext();) {
				String key = it.next();
				// For flat entries, findValue returns the value stored under key, and asText turns
				// it into text. Example: {"a":1,"b":"x"} gives a→"1" and b→"x".
				setCon(key, jn.findValue(key).asText());
			}
		}
	}
}
