/*
 * Builds, once per process, a lookup from each emoticon's display name to its drawable resource
 * ID, plus the ordered list of those names, by reflecting over numbered fields of the generated R
 * classes. getfaces fills both static fields on its first call and returns the cached map
 * afterwards; getFaceNames calls it first so the list is filled before it is returned.
 */
package com.mt.android.util;

import android.content.Context;

import com.mt.android.mt.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Face {
	private static HashMap<String, Integer> faces = null;
	public static List faceNames=null;
	public static List getFaceNames(Context context){
		getfaces(context);
		return faceNames;
	}
	
	public static HashMap<String, Integer> getfaces(Context context) {
		if (faces == null) {
			faces = new HashMap<String, Integer>();
			faceNames=new ArrayList();
			// Indices 0 to 67 inclusive give the names face000 to face067; a name without both a
			// drawable and a string field throws NoSuchFieldException and is skipped.
			for (int i = 0; i <= 67; i++) {
				// 通过反射获得表情图的ID
				String faceName = String.format("face%03d", i);
				try {
					int id_img = R.drawable.class.getDeclaredField(faceName)
							.getInt(context);
					
					int id_name = R.string.class.getDeclaredField(faceName)
							.getInt(context);
					
			       String name=context.getResources().getString(id_name);
					faceNames.add(name);
					// Keyed by the localized text, so two faces with the same text keep only the
					// later drawable in the map, while both names stay in the list.
					faces.put(name, id_img);
					
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				}
			}
			return faces;
		} else {
			return faces;
		}
	}
}
