/*
 * Represents one friend record built from a Jackson JSON node, and getFriend produces a list of
 * them from every element of a JSON container. The JSON constructor delegates to constructJson,
 * which copies each value through its setter.
 */
package com.mt.android.entity;

import com.fasterxml.jackson.databind.JsonNode;
import com.mt.android.common.MeeetException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A friend entry. Only fna, ico, pho, sta, tye, uid and isreg are filled from JSON; webnam stays
 * null until set.
 */
public class FriendEntity implements Serializable {
	private static final long serialVersionUID = 4425432603692409986L;
	private String sta;
	private int uid;
	private String fna;
	private String ico;
	private String pho;
	private int tye;

	private String webnam;
	public int getIsreg() {
		return isreg;
	}
	public void setIsreg(int reg) {
		this.isreg = reg;
	}
	/**
	 * Filled from the JSON key "reg", so it is 0 when that key is missing.
	 */
	private int isreg;
	
	
	public String getSta() {
		return sta;
	}
	public void setSta(String sta) {
		this.sta = sta;
	}
	/**
	 * 头像
	 * @return
	 */
	public String getIco() {
		return ico;
	}
	public void setIco(String ico) {
		this.ico = ico;
	}
	public int getTye() {
		return tye;
	}
	public void setTye(int tye) {
		this.tye = tye;
	}
	public int getUid() {
		return uid;
	}
	public void setUid(int uid) {
		this.uid = uid;
	}
	/**
	 * 联系电话
	 * @return
	 */
	public String getPho() {
		return pho;
	}
	public void setPho(String pho) {
		this.pho = pho;
	}
	public String getFna() {
		return fna;
	}
	public void setFna(String fna) {
		this.fna = fna;
	}
	
	
	public String getWebnam() {
		return webnam;
	}
	public void setWebnam(String wna) {
		this.webnam = wna;
	}
	public FriendEntity(){
		
	}
	/**
	 * A null node skips parsing and leaves strings null and ints zero. A non-null node that lacks
	 * some keys gives "" or 0 for them, because path returns a missing node.
	 */
	public FriendEntity(JsonNode rootNode) {
		constructJson(rootNode);
	}
	private void constructJson(JsonNode rootNode) {
		if (rootNode != null) {
			setFna(rootNode.path("fna").asText());
			setIco(rootNode.path("ico").asText());
			setPho(rootNode.path("pho").asText());
			setSta(rootNode.path("sta").asText());
			// asInt also parses a textual number, so "2" becomes 2, while non-numeric text becomes
			// 0.
			setTye(rootNode.path("tye").asInt());
			setUid(rootNode.path("uid").asInt());
			setIsreg(rootNode.path("reg").asInt());
		}
	}
	
	/**
	 * Iterates jn.elements(), so an array gives its items in order and an object gives its field
	 * values. Any exception, including the one from a null jn, is rethrown wrapped in
	 * MeeetException.
	 */
	public static List<FriendEntity> getFriend(JsonNode jn) throws MeeetException {
		try {  
			List<FriendEntity> friends = new ArrayList<FriendEntity>();
			for (Iterator<JsonNode> it = jn.elements(); it.hasNext();) {
				JsonNode itc = it.next();
				FriendEntity friend = new FriendEntity(itc);
				friends.add(friend);
			}
			return friends;
		} catch (Exception jsone) {
			throw new MeeetException(jsone);
		}
	}
}
