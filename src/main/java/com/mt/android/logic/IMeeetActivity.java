/*
 * Contract for activities that take positional refresh arguments and an init hook.
 */
package com.mt.android.logic;

public interface IMeeetActivity {

	public void refresh(Object... param);

	void init();
}
