/*
 * Holds a user profile, built either from a bare JSON node or from a Response whose JSON body
 * carries an "ok" flag and a "res" payload. Both paths end in constructJson, which fills uid, bco,
 * ico, sta, nam, pho, fco, push and sex. bir, ema and llt keep their defaults unless set. String
 * fields start as "", so getters on an unfilled entity return an empty string rather than null.
 */
package com.mt.android.entity;

import com.fasterxml.jackson.databind.JsonNode;
import com.mt.android.common.MeeetException;
import com.mt.android.http.Response;

import java.io.Serializable;

public class UserEntity implements Serializable {
	private static final long serialVersionUID = 82477811385557149L;

	private int uid;
	private int push;
	private long pho;
	private String ico = "";
	private String nam = "";
	private String sta = "";

	private int bco;
	private int fco;

	private boolean sex;
	private String bir = "";
	private String ema = "";
	private String llt = "";

	public UserEntity() {

	}

	public UserEntity(JsonNode rootNode) {
		if (rootNode != null) {
			constructJson(rootNode);
		}
	}

	/**
	 * Parses only when res is non-null and the body's "ok" is true. An absent or false "ok" leaves
	 * every field at its default. Any exception from reading or parsing the body is rethrown
	 * wrapped in MeeetException.
	 */
	public UserEntity(Response res) throws MeeetException {
		if (res != null) {
			try {
				JsonNode rootNode = res.asjsonNode();
				if (rootNode != null) {
					boolean ok = rootNode.path("ok").asBoolean();
					if (ok) {
						JsonNode resNode = rootNode.path("res");
						constructJson(resNode);
					}
				}
			} catch (Exception jsone) {
				throw new MeeetException(jsone);
			}
		} else {
			// uid is already 0 by default, so a null response yields the same state as the
			// no-argument constructor.
			uid = 0;
		}
	}

	public int getPush() {
		return push;
	}

	public void setPush(int push) {
		this.push = push;
	}

	public long getPho() {
		return pho;
	}

	public void setPho(long pho) {
		this.pho = pho;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getIco() {
		return ico;
	}

	public void setIco(String ico) {
		this.ico = ico;
	}

	public String getNam() {
		return nam;
	}

	public void setNam(String nam) {
		this.nam = nam;
	}

	public String getSta() {
		return sta;
	}

	public void setSta(String sta) {
		this.sta = sta;
	}

	public boolean isSex() {
		return sex;
	}

	public void setSex(boolean sex) {
		this.sex = sex;
	}

	public String getBir() {
		return bir;
	}

	public void setBir(String bir) {
		this.bir = bir;
	}

	public String getEma() {
		return ema;
	}

	public void setEma(String ema) {
		this.ema = ema;
	}

	public String getLlt() {
		return llt;
	}

	public void setLlt(String llt) {
		this.llt = llt;
	}

	public int getBco() {
		return bco;
	}

	public void setBco(int bco) {
		this.bco = bco;
	}

	public int getFco() {
		return fco;
	}

	public void setFco(int fco) {
		this.fco = fco;
	}

	private void constructJson(JsonNode rootNode) {
		if (rootNode != null) {
			this.uid = rootNode.path("uid").asInt();
			this.bco = rootNode.path("bco").asInt();
			this.ico = rootNode.path("ico").asText();
			this.sta = rootNode.path("sta").asText();
			this.nam = rootNode.path("nam").asText();
			// pho is a long read with asLong, so numbers above 2147483647 are kept whole.
			this.pho = rootNode.path("pho").asLong();
			this.fco = rootNode.path("fco").asInt();
			this.push = rootNode.path("push").asInt();
			// A missing key gives false. A numeric 1 gives true and 0 gives false.
			this.sex = rootNode.path("sex").asBoolean();
		}
	}
}
