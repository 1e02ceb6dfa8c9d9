/*
 * Shows a static about screen whose back button closes it and whose three text rows hand off to
 * the dialer, a browser and a mail app through system intents. onCreate does all view setup and
 * listener wiring once. onResume records the about setting as the application's current user flow
 * each time the screen comes to the front. init and refresh, required by IMeeetActivity, have
 * empty bodies.
 */
package com.mt.android.mt;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mt.android.logic.IMeeetActivity;
import com.mt.android.logic.MainService;
import com.mt.android.util.TextUtil;

public class AboutMeeetActivity extends Activity implements IMeeetActivity {

	private TextView phoneTextView;
	private TextView webTextView;
	private TextView emailtTextView;

	@Override
	public void onResume() {
		super.onResume();
		MeeetApplication applicaiton = (MeeetApplication) getApplication();
		// Runs on every return to the foreground, not only the first one, so the flow value is set
		// again after coming back from the dialer, browser or mail app.
		applicaiton.setUserFlow(applicaiton.getSetting_about());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_meeet);
		Button backButton = (Button) findViewById(R.id.new_register_return);
		backButton.setOnTouchListener(MainService.BackButtonOnTouchListener);
		RelativeLayout nextLayout = (RelativeLayout) findViewById(R.id.nextlayout);
		TextView firstTextView = (TextView) findViewById(R.id.register_first_text);
		// The header's next-step area is hidden, leaving only the back button and the title set
		// below.
		nextLayout.setVisibility(View.GONE);
		firstTextView.setText(R.string.me_setting_meeet);

		// 加粗
		TextView about = (TextView) findViewById(R.id.about_textView1);
		TextUtil.setBold(about);
		TextUtil.setBold(firstTextView);

		// set sel effect
		phoneTextView = (TextView) findViewById(R.id.button1);
		MainService.setViewSelEffect(this, phoneTextView, 0);
		webTextView = (TextView) findViewById(R.id.button2);
		MainService.setViewSelEffect(this, webTextView, 0);
		emailtTextView = (TextView) findViewById(R.id.button3);
		MainService.setViewSelEffect(this, emailtTextView, 0);

		// set listener
		backButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				AboutMeeetActivity.this.finish();
			}
		});

		phoneTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_CALL places the call at once instead of opening the dialer with the
				// number filled in, and needs the CALL_PHONE permission; startActivity throws
				// ActivityNotFoundException if no app handles the intent.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri
						.parse("tel:5550100"));
				startActivity(intent);
			}
		});

		webTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.example-company.example");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		});

		emailtTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("mailto:contact@example-company.example");
				// ACTION_SENDTO with a mailto uri limits the choice to mail apps; no subject or
				// body is attached.
				Intent it = new Intent(Intent.ACTION_SENDTO, uri);
				startActivity(it);
			}
		});

	}

	/**
	 * Left empty; all setup happens in onCreate and nothing is refreshed later.
	 */
	@Override
	public void init() {

	}

	@Override
	public void refresh(Object... param) {

	}

}
