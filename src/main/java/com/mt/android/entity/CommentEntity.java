/*
 * Holds one comment parsed from a Jackson JSON tree, and getCommentList turns each element of a
 * JSON container into a CommentEntity. The JSON constructor copies each value through its setter.
 * Absent keys give empty strings and zeros because path returns a missing node rather than null.
 */
package com.mt.android.entity;

import com.fasterxml.jackson.databind.JsonNode;
import com.mt.android.common.MeeetException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CommentEntity implements Serializable{
	private static final long serialVersionUID = 8972431589675644784L;
	
	private String tim;
	private int cid;
	private int uid;
	private String nam;
	private String ico;
	private String txt;
	/**
	 * Typed as Object. The JSON constructor stores an autoboxed Integer read from "pcmt" here,
	 * which is 0 when the key is absent.
	 */
	private Object pcmt;
	/**
	 * Filled from the JSON key "shr", not from a key named "type".
	 */
	private int type;
	private String snd;
    private String stim;	
	
	
	
	public String getSnd() {
		return snd;
	}
	
	
	
	public void setSnd(String snd) {
		this.snd = snd;
	}



	public String getStim() {
		return stim;
	}



	public void setStim(String stim) {
		this.stim = stim;
	}



	public int getType() {
		return type;
	}

	
	
	public void setType(int type) {
		this.type = type;
	}

	public Object getPcmt() {
		return pcmt;
	}


	public void setPcmt(Object pcmt) {
		this.pcmt = pcmt;
	}

	public String getTim() {
		return tim;
	}

	public void setTim(String tim) {
		this.tim = tim;
	}

	public int getCid() {
		return cid;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}
	
	public String getNam() {
		return nam;
	}

	public void setNam(String nam) {
		this.nam = nam;
	}

	public String getIco() {
		return ico;
	}

	public void setIco(String ico) {
		this.ico = ico;
	}

	public String getTxt() {
		return txt;
	}

	public void setTxt(String txt) {
		this.txt = txt;
	}

	public CommentEntity(){
		
	}
	
	/**
	 * A null node leaves every field at its default: null strings, zero ints and a null pcmt.
	 */
	public CommentEntity(JsonNode rootNode){
	if (rootNode != null) {
		
		setCid(rootNode.path("cid").asInt());
		setUid(rootNode.path("uid").asInt());
		setNam(rootNode.path("nam").asText());

		setTxt(rootNode.path("txt").asText());

			setIco(rootNode.path("ico").asText());
			setTim(rootNode.path("tim").asText());

			setPcmt(rootNode.path("pcmt").asInt());
			setType(rootNode.path("shr").asInt());
			setSnd(rootNode.path("snd").asText());
			setStim(rootNode.path("stim").asText());
		}
	}
	
	/**
	 * Each element becomes one entity in iteration order, and an empty container gives an empty
	 * list. Any exception, such as the one from a null jn, is rethrown wrapped in MeeetException.
	 */
	public static List<CommentEntity> getCommentList(JsonNode jn) throws MeeetException {
		try {  
			List<CommentEntity> coms = new ArrayList<CommentEntity>();
			for (Iterator<JsonNode> it = jn.elements(); it.hasNext();) {
				JsonNode itc = it.next();
				CommentEntity com = new CommentEntity(itc);
				coms.add(com);
			}
			return coms;
		} catch (Exception jsone) {
			throw new MeeetException(jsone);
		}
	}
	
}
