/*
 * Holds two integer counters, fsp and fsc, together with a time string that the constructor stamps
 * with the current local time.
 */
package com.mt.android.entity;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UserFlowEntity implements Serializable {
	private String tim;
	private int fsp;
	private int fsc;
	
	public UserFlowEntity(){
		Date date = new Date();
		// The pattern yields a 14-digit string ordered year, month, day, hour, minute and second,
		// so strings of this form sort chronologically as text.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		tim = df.format(date);//当前时间
	}

	public String getTim() {
		return tim;
	}

	public void setTim(String tim) {
		this.tim = tim;
	}

	public int getFsp() {
		return fsp;
	}

	public void setFsp(int fsp) {
		this.fsp = fsp;
	}

	public int getFsc() {
		return fsc;
	}

	public void setFsc(int fsc) {
		this.fsc = fsc;
	}
}
