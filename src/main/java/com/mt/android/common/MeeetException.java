/*
 * Checked exception carrying a message and/or cause plus an integer status code; constructors that
 * take no code leave it at -1.
 */
package com.mt.android.common;

/**
 * 异常类
 */
public class MeeetException extends Exception {
	private static final long serialVersionUID = -2623309261327598087L;
	/**
	 * Holds -1 unless one of the two constructors taking a statusCode argument overwrites it.
	 */
	private int statusCode = -1;

	public MeeetException(Exception cause) {
		super(cause);
	}

	public MeeetException(String msg) {
		super(msg);
	}

	public MeeetException(String msg, int statusCode) {
		super(msg);
		this.statusCode = statusCode;
	}

	public MeeetException(String msg, Exception cause) {
		super(msg, cause);
	}

	public MeeetException(String msg, Exception cause, int statusCode) {
		super(msg, cause);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
