/*
 * Groups friends under a numeric id and a display name, together with an unread count and a list
 * of FriendEntity members that containFriById searches by uid. getDefaultGroup supplies five
 * predefined groups with ids 0 to 4 and no member lists.
 */
package com.mt.android.entity;

import com.mt.android.util.MeeetUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FriendGroupEntity implements Serializable{
	private static final long serialVersionUID = 994262077752224593L;
	private int gid;
	private String gna;
	/**
	 * Starts at 0 and changes only through its setter.
	 */
	private int no_read_count=0;
	
	public int getNo_read_count() {
		return no_read_count;
	}

	public void setNo_read_count(int no_read_count) {
		this.no_read_count = no_read_count;
	}

	private List<FriendEntity> fri;
	
	public void setFri(List<FriendEntity> fri) {
		this.fri = fri;
	}

	public List<FriendEntity> getFri() {
		return fri;
	}

	public int getGid() {
		return gid;
	}
	public void setGid(int gid) {
		this.gid = gid;
	}
	public String getGna() {
		return gna;
	}
	public void setGna(String gna) {
		this.gna = gna;
	}
	
	/**
	 * Returns false at once when MeeetUtil.isEmpty reports fri empty or when uid is zero or
	 * negative. Otherwise it scans members in order and stops at the first match. Example: with
	 * members of uid 3 and 7, uid 7 gives true, and uid 0 gives false without a scan.
	 */
	public boolean containFriById(int uid) {
		boolean ok = false;
		if (MeeetUtil.isEmpty(fri) || uid <= 0) {
			return ok;
		}

		// The loop variable fri shadows the field, so this.fri names the list being scanned.
		for (FriendEntity fri : this.fri) {
			if (fri.getUid() == uid) {
				ok = true;
				break;
			}
		}
		return ok;
	}
	
	/**
	 * Each call builds new objects, so a caller can change the returned groups without affecting
	 * later calls. fri is left null in each group.
	 */
	public static List<FriendGroupEntity> getDefaultGroup() {
		List<FriendGroupEntity>  defaultdata=new ArrayList<FriendGroupEntity>();
		FriendGroupEntity fgopen=new FriendGroupEntity();
		fgopen.setGna("公开频道");
		fgopen.setGid(0);
		defaultdata.add(fgopen);
		FriendGroupEntity fgall=new FriendGroupEntity();
		fgall.setGna("全部好友");
		fgall.setGid(1);
		defaultdata.add(fgall);
		FriendGroupEntity gfpho=new FriendGroupEntity();
		gfpho.setGna("手机好友");
		gfpho.setGid(2);
		defaultdata.add(gfpho);
		FriendGroupEntity fgweb=new FriendGroupEntity();
		fgweb.setGna("网络好友");
		fgweb.setGid(3);
		defaultdata.add(fgweb);
		FriendGroupEntity fgstranger=new FriendGroupEntity();
		fgstranger.setGna("陌生人");
		fgstranger.setGid(4);
		defaultdata.add(fgstranger);
		return defaultdata;
	}
}
