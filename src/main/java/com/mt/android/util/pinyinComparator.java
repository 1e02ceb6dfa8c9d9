/*
 * Orders any two objects by their toString text with the China-locale Collator's rules.
 */
package com.mt.android.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class pinyinComparator implements Comparator<Object>{

	@Override
	public int compare(Object object1, Object object2) {
		Comparator cmp =Collator.getInstance(Locale.CHINA);
		return cmp.compare(object1.toString(), object2.toString());
	}

}
