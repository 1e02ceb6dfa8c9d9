/*
 * Inflates the blog_detail layout into the base activity's middle container; it loads no data and
 * wires no views.
 */
package com.mt.android.mt;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.mt.android.logic.BaseActivity;
import com.mt.android.logic.IMeeetActivity;

/**
 * 吐司详细
 * 
 */
public class NewBlogDetailActivity extends BaseActivity implements IMeeetActivity{
	public void refresh(Object... param) {
		super.refresh(param);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		middle_View = View.inflate(NewBlogDetailActivity.this, R.layout.blog_detail,
				null);
		// The layout fills the container in both directions.
		leftrightmiddle.addView(middle_View, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
