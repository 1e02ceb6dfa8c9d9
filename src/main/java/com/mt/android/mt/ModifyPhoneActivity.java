/*
 * Lets a signed-in user request a change of phone number with the new number and their password.
 * The request runs on a worker thread and its outcome is handed to a Handler on the UI thread. On
 * success the handler opens the device's SMS composer addressed to the returned "smsno", with the
 * returned "code" as the message body. On a MeeetException it shows the server's message instead.
 * A progress dialog covers the wait, and the handler closes it in both cases.
 */
package com.mt.android.mt;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mt.android.common.MeeetDataIF;
import com.mt.android.common.MeeetException;
import com.mt.android.logic.BaseActivity;
import com.mt.android.logic.IMeeetActivity;
import com.mt.android.logic.MainService;
import com.mt.android.util.MeeetUtil;
import com.mt.android.util.TextUtil;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 修改手机
 */
public class ModifyPhoneActivity extends BaseActivity implements
		IMeeetActivity {

	@Override
	public void init() {
	}

	private EditText new_phone_et;
	private EditText password_et;
	private RelativeLayout next_bt;
	private MeeetDataIF meeetData;
	private ProgressDialog pgDialog;

	@Override
	protected void onResume() {
		super.onResume();
		// Marks the phone-change screen as the current user flow each time it returns to the
		// front.
		applicaiton.setUserFlow(applicaiton.getSetting_modifyPhone());
	}

	@Override
	public void refresh(Object... param) {
		super.refresh(param);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		middle_View = View.inflate(ModifyPhoneActivity.this,
				R.layout.new_change_phone, null);

		leftrightmiddle.addView(middle_View, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		this.new_phone_et = (EditText) findViewById(R.id.new_phone_et);
		this.password_et = (EditText) findViewById(R.id.password_et);
		this.next_bt = (RelativeLayout) findViewById(R.id.nextlayout);
		MainService.setViewSelEffect(this, next_bt, R.drawable.press_bg);

		TextView firstTextView_phone = (TextView) findViewById(R.id.register_first_text);
		TextUtil.setBold(firstTextView_phone);
		TextView secondTextView_phone = (TextView) findViewById(R.id.welcom_text1);
		firstTextView_phone.setText(R.string.phone_modify_str);
		secondTextView_phone.setText(R.string.changephone_title2);

		meeetData = new MeeetDataIF();
		pgDialog = new ProgressDialog(this);
		// Back presses and outside taps cannot dismiss it, so only the handler closes it.
		pgDialog.setCancelable(false);
		pgDialog.setCanceledOnTouchOutside(false);

		new_phone_et.setFocusable(true);
		new_phone_et.setFocusableInTouchMode(true);
		// Focus goes to the new-number field so the delayed keyboard request below targets it.
		new_phone_et.requestFocus();
		// The keyboard is requested about one second later from a Timer thread. During onCreate
		// the field is not yet in a focused window, so showSoftInput would have no effect. The
		// timer then ends its thread.
		Timer timerKeyboard = new Timer();
		timerKeyboard.schedule(new TimerTask() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) new_phone_et
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(new_phone_et, 0);
				timerKeyboard.cancel();
			}

		}, 998);

		Button back_bt = (Button) findViewById(R.id.new_register_return);
		back_bt.setOnTouchListener(MainService.BackButtonOnTouchListener);
		back_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		this.next_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both inputs are trimmed, so text of only spaces counts as empty.
				final String pho = new_phone_et.getText().toString().trim();
				final String pwd = password_et.getText().toString().trim();
				// Checks run in order: login, then phone, then password. The first one that fails
				// shows its hint and nothing is sent; a user with uid 0 counts as not logged in.
				if (MeeetUtil.isEmpty(applicaiton.getNowuser())
						|| applicaiton.getNowuser().getUid() == 0) {
					Toast.makeText(
							ModifyPhoneActivity.this,
							getResources()
									.getString(R.string.please_login_hint),
							Toast.LENGTH_SHORT).show();
				} else if (MeeetUtil.isEmpty(pho)) {
					Toast.makeText(ModifyPhoneActivity.this,
							getResources().getString(R.string.input_pho_hint),
							Toast.LENGTH_SHORT).show();
				} else if (MeeetUtil.isEmpty(pwd)) {
					Toast.makeText(ModifyPhoneActivity.this,
							getResources().getString(R.string.input_pwd_hint),
							Toast.LENGTH_SHORT).show();
				} else {
					// The flow moves to the next step only once every check has passed.
					applicaiton.setUserFlow(applicaiton
							.getSetting_modifyPhone_next());

					pgDialog.setMessage("手机号修改中....");
					pgDialog.setIndeterminate(true);
					pgDialog.show();

					// The request runs off the UI thread and hands its result map, or the
					// server's refusal text, to handler.
					new Thread() {
						public void run() {
							MeeetUtil util = new MeeetUtil();
							try {
								// The password goes through util.encode before it is sent, not as
								// typed.
								Map<String, String> map = meeetData
										.getVeriCode(applicaiton.getNowuser()
												.getUid(), "", util.encode(pwd),
												pho, 0);
								Message msg = new Message();
								msg.obj = map;
								// A success message carries the result map in obj, which the
								// handler tells apart from a String refusal.
								handler.sendMessage(msg);
							} catch (MeeetException e) {
								Log.e("ModifyPhoneActivity", e.getMessage());
								// The server's refusal goes to the handler, which closes the dialog
								// and shows it.
								handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
							}
						}
					}.start();
				}
			}
		});
	}

	/**
	 * This handler is created on the UI thread, so handleMessage can close the dialog and start an
	 * activity, or show a refusal's text.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (pgDialog != null) {
				pgDialog.cancel();
			}
			// A String in obj is a refusal: its text is shown and no SMS screen opens.
			if (msg.obj instanceof String) {
				Toast.makeText(ModifyPhoneActivity.this, (String) msg.obj,
						Toast.LENGTH_SHORT).show();
				return;
			}
			@SuppressWarnings("unchecked")
			Map<String, String> map = (Map<String, String>) msg.obj;

			// An ACTION_SENDTO intent with a smsto URI opens an SMS composer for that number, and
			// sms_body fills in the message text.
			Intent intent = new Intent(Intent.ACTION_SENDTO,Uri.parse("smsto:" + map.get("smsno")));
			intent.putExtra("sms_body", map.get("code"));
			startActivity(intent); 
		}

	};
}
