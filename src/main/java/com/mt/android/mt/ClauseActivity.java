/*
 * Shows the terms screen: the page bundled in the app assets as clause.htm is loaded into a web
 * view with smaller text, under the shared title bar with its forward button hidden. The back
 * button closes the activity.
 */
package com.mt.android.mt;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mt.android.logic.BaseActivity;
import com.mt.android.logic.IMeeetActivity;
import com.mt.android.logic.MainService;

public class ClauseActivity extends BaseActivity implements IMeeetActivity {

	private Button backButton;
	private WebView contentView;


	@Override
	public void init() {
	}


	@Override
	public void refresh(Object... param) {

		super.refresh(param);
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The page is inflated and added to the leftrightmiddle container inherited from
		// BaseActivity, filling it in both directions.
		middle_View = View.inflate(this, R.layout.pre_clause,
				null);
				leftrightmiddle.addView(middle_View, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				
		backButton = (Button) findViewById(R.id.new_register_return);
		backButton.setOnTouchListener(MainService.BackButtonOnTouchListener);
		contentView = (WebView) findViewById(R.id.clause_content_tv);
		
		
		
		RelativeLayout nextLayout = (RelativeLayout) findViewById(R.id.nextlayout);
		TextView firstTextView=(TextView) findViewById(R.id.register_first_text);
		firstTextView.getPaint().setFakeBoldText(true);	
		TextView secondTextView = (TextView) findViewById(R.id.welcom_text1);		

		nextLayout.setVisibility(View.GONE);

		firstTextView.setText(R.string.btn_clause);
		secondTextView.setText(R.string.clause_tip);
		
		WebSettings setting=contentView.getSettings();
		// SMALLER only scales the page's text, and the HTML is read from the packaged assets, not
		// over the network.
		setting.setTextSize(WebSettings.TextSize.SMALLER);
		contentView.loadUrl("file:///android_asset/clause.htm");
		
	
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ClauseActivity.this.finish();
			}
		});

	}

}
