/*
 * Feeds a Gallery from an array of image URLs. getView reuses or builds an ImageView and asks
 * MeeetApplication.anseylodar to load the URL's "m" variant into it at Anseylodar.MIDDLE.
 */
package com.mt.android.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.mt.android.imaCache.Anseylodar;
import com.mt.android.mt.MeeetApplication;
import com.mt.android.util.MeeetUtil;

/**
 * Gallery pages of a post's images: each page is an ImageView filling the gallery, showing the
 * middle ("_m") size of its image.
 */
public class ImageAdapter extends BaseAdapter {

	private Context pcontext;
	private String[] urls;

	public ImageAdapter(Context context, String[] urls) {
		this.pcontext = context;
		this.urls = urls;
	}

	@Override
	public int getCount() {
		return urls == null ? 0 : urls.length;
	}

	@Override
	public Object getItem(int position) {
		return urls[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView img;
		// A recycled view is reused only if it is an ImageView, since it already has the full-size
		// layout params and fit-center scaling; otherwise a new one is built with them.
		if (convertView != null && convertView instanceof ImageView) {
			img = (ImageView) convertView;
		} else {
			img = new ImageView(pcontext);
			img.setLayoutParams(new Gallery.LayoutParams(
					Gallery.LayoutParams.FILL_PARENT,
					Gallery.LayoutParams.FILL_PARENT));
			img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		// For example "p/a.jpg" is loaded as "p/a_m.jpg"; a null or empty URL is passed on
		// unchanged.
		String url = MeeetUtil.getUrlStrImgType(urls[position], "m");
		MeeetApplication.anseylodar.showimgAnsy(img, url, Anseylodar.MIDDLE);
		return img;
	}
}
