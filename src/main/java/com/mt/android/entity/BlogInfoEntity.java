/*
 * Holds one blog post parsed from a Jackson JSON tree. constructJson copies values from the node
 * into the private fields through the setters, and getBlogList builds one entity for each element
 * of a JSON container. When pbid is positive, the node's "pbi" child is parsed recursively into
 * another BlogInfoEntity stored in pbi, so a post can carry the post it refers to. The "gpi" child
 * fills tid, tname, timg, tweb, twap and tdetail. Keys missing from the JSON leave text fields as
 * empty strings and numeric fields as zero, because path returns a missing node rather than null.
 */
package com.mt.android.entity;

import com.fasterxml.jackson.databind.JsonNode;
import com.mt.android.common.MeeetException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BlogInfoEntity implements Serializable {
	private static final long serialVersionUID = 4955527790256076432L;
	public static String ID  = "_id";
	public static String BID  =  "_bid";
	
	public static String UID  =  "_uid";
	public static String NAM  =  "_nam";
	public static String TIM  =  "_tim";
	public static String ICO   =  "_ico";
	public static String IMG   =  "_img";
	public static String TXT   =  "_txt";
	public static String CCT  =   "_cct";
	public static String TCT    =  "_tct";
	public static String ROT    =  "_rot";
	public static String LATI =   "_lati";
	public static String  STA   =  "_sta";
	public static String LONGI  =  "_longi";
	public static String PBID  =	"_pbid";
	public static String TGPS  =	"_tgps";
	public static String CTIM =		"_ctim";

	private String sta;

	private int bid;

	private int uid;

	private String ico;

	private String nam;

	private String tim;

	private String img;

	private int cct;

	private String txt;

	private int tct;

	private String rot;

	/**
	 * Boxed Double, so it is null on a default-constructed entity. constructJson always sets both
	 * coordinates, and a missing "lati" or "longi" becomes 0.0 because asDouble falls back to 0.0.
	 */
	private Double lati;

	private Double longi;
	
	private int pbid;
	
	private String tgps;
	
	private String ctim;
	
	/**
	 * Typed as Object. constructJson stores a nested BlogInfoEntity here only when pbid is
	 * positive; otherwise it stays null.
	 */
	private Object pbi;//转址blog内容
	
	private int open;
	
	/**
	 * Starts at 0 and constructJson never assigns it, so only setFriendType changes it.
	 */
	private int friendType=0;

	private String snd;//发送人名字
	private String stim;//发送时间
public BlogInfoEntity(){
	
}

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

public int getFriendType() {
	return friendType;
}

public void setFriendType(int friendType) {
	this.friendType = friendType;
}

public int getOpen() {
	return open;
}

public void setOpen(int open) {
	this.open = open;
}

public String getSta() {
	return sta;
}

public void setSta(String sta) {
	this.sta = sta;
}

public int getPbid() {
	return pbid;
}

public void setPbid(int pbid) {
	this.pbid = pbid;
}

public String getCtim() {
	return ctim;
}

public void setCtim(String ctim) {
	this.ctim = ctim;
}

public String getTgps() {
	return tgps;
}

public void setTgps(String tgps) {
	this.tgps = tgps;
}

public Object getPbi() {
	return pbi;
}

public void setPbi(Object pbi) {
	this.pbi = pbi;
}

public Double getLati() {
	return lati;
}

public void setLati(Double lati) {
	this.lati = lati;
}

public Double getLongi() {
	return longi;
}

public void setLongi(Double longi) {
	this.longi = longi;
}

public String getRot() {
	return rot;
}

public void setRot(String rot) {
	this.rot = rot;
}

public int getCct() {
	return cct;
}

public void setCct(int cct) {
	this.cct = cct;
}

public int getTct() {
	return tct;
}

public void setTct(int tct) {
	this.tct = tct;
}

public int getBid() {
	return bid;
}

public void setBid(int bid) {
	this.bid = bid;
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

public String getTim() {
	return tim;
}

public void setTim(String tim) {
	this.tim = tim;
}

public String getImg() {
	return img;
}

public void setImg(String img) {
	this.img = img;
}

public String getTxt() {
	return txt;
}

public void setTxt(String txt) {
	this.txt = txt;
}
/**
 * Parses the node through constructJson. A null node leaves every field at its default.
 */
public BlogInfoEntity(JsonNode rootNode) throws MeeetException {
	constructJson(rootNode);
}
/**
 * Walks jn.elements(), which yields the items of an array or the field values of an object, and
 * parses each one into a new entity in order. An empty container gives an empty list. Any
 * exception, including the NullPointerException from a null jn, is rethrown wrapped in
 * MeeetException, so callers handle a single checked type.
 */
public static List<BlogInfoEntity> getBlogList(JsonNode jn) throws MeeetException {
	try {  
		List<BlogInfoEntity> blogs = new ArrayList<BlogInfoEntity>();
		for (Iterator<JsonNode> it = jn.elements(); it.hasNext();) {
			JsonNode itc = it.next();
			BlogInfoEntity bie = new BlogInfoEntity(itc);
			blogs.add(bie);
		}
		return blogs;
	} catch (Exception jsone) {
		throw new MeeetException(jsone);
	}
}
private  void constructJson(JsonNode rootNode) {
	if (rootNode != null) {
		// path never returns null. For an absent key it returns a missing node, whose asText is ""
		// and asInt is 0, so every setter below receives a value.
		this.setNam(rootNode.path("nam").asText());
		setTxt(rootNode.path("txt").asText());
		setIco(rootNode.path("ico").asText());
		setImg(rootNode.path("img").asText());
		setRot(rootNode.path("rot").asText());
		setTim(rootNode.path("tim").asText());
		setCct(rootNode.path("cct").asInt());
		setLati(rootNode.path("lati").asDouble());
		setLongi(rootNode.path("longi").asDouble());
		setTct(rootNode.path("tct").asInt());
		setSta(rootNode.path("sta").asText());
		setBid(rootNode.path("bid").asInt());
		setUid(rootNode.path("uid").asInt());
		setOpen(rootNode.path("open").asInt());
		setCtim(rootNode.path("ctim").asText());
		setPbid(rootNode.path("pbid").asInt());
		setTgps(rootNode.path("tgps").asText());
		setSnd(rootNode.path("snd").asText());
		setStim(rootNode.path("stim").asText());
		// Reads the pbid set just above, so this check must stay after setPbid. Example: pbid 5
		// with a "pbi" object parses that object as a full post, while pbid 0 skips it and pbi
		// stays null. A nested post with its own positive pbid recurses again.
		if(pbid>0){
			JsonNode pbiJN = rootNode.path("pbi");
			try {
				setPbi (new BlogInfoEntity(pbiJN));
			} catch (MeeetException e) {
				// The failure is printed and swallowed. setPbi is never reached, so the outer post
				// is still built with pbi left null.
				e.printStackTrace();
			}
		}
		// path returns a missing node rather than null, so this branch always runs. Without a
		// "gpi" object, all six group fields become empty strings.
		JsonNode groupinfo=rootNode.path("gpi");
		if(groupinfo!=null){
			// The group's own "img" key goes to timg, so it does not overwrite the post's img.
			setTid(groupinfo.path("tid").asText());
			setTimg(groupinfo.path("img").asText());
			setTname(groupinfo.path("sname").asText());
			setTweb(groupinfo.path("wsite").asText());
			setTwap(groupinfo.path("wloc").asText());
			setTdetail(groupinfo.path("til").asText());
		}
	}
}
/**
 * Filled only from the "gpi" object in constructJson or through the setters below. They are null
 * on a default-constructed entity.
 */
private String tid;
private String tname;
private String timg;
private String tweb;
private String twap;
private String tdetail;

public String getTid() {
	return tid;
}

public void setTid(String tid) {
	this.tid = tid;
}

public String getTname() {
	return tname;
}

public void setTname(String tname) {
	this.tname = tname;
}

public String getTimg() {
	return timg;
}

public void setTimg(String timg) {
	this.timg = timg;
}

public String getTweb() {
	return tweb;
}

public void setTweb(String tweb) {
	this.tweb = tweb;
}

public String getTwap() {
	return twap;
}

public void setTwap(String twap) {
	this.twap = twap;
}

public String getTdetail() {
	return tdetail;
}

public void setTdetail(String tdetail) {
	this.tdetail = tdetail;
}
}
