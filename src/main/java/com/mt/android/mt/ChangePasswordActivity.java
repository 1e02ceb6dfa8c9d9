/*
 * Lets the signed-in user change the password: it takes the old password, a new one and a
 * confirmation, and sends the change to the server on a worker thread. The commit handler encodes
 * the old password, checks the two new entries with TextUtil.isEquals, shows a non-cancelable
 * progress dialog and starts a thread. That thread calls MeeetDataIF.changePassword with the
 * user's uid, the encoded new password and the encoded old one. It then sends a text to handler,
 * which closes the dialog, shows the text and finishes the screen. On success the encoded new
 * password is also kept in MainService.nowpw and the current user is saved.
 */
package com.mt.android.mt;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mt.android.common.MeeetDataIF;
import com.mt.android.logic.BaseActivity;
import com.mt.android.logic.IMeeetActivity;
import com.mt.android.logic.MainService;
import com.mt.android.util.MeeetUtil;
import com.mt.android.util.TextUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 *更改
 */
public class ChangePasswordActivity extends BaseActivity implements
		IMeeetActivity {
	private EditText oldPwd_et, newPwd_et, subPwd_et;
	private Button back_btn;
	private MeeetUtil meetUtil;
	private String oldpwd;
	/**
	 * Written by the worker thread with the server's answer and read only within that thread.
	 */
	private boolean ok;
	private MeeetDataIF meetDate;
	public ProgressDialog pgDialog;

	@Override
	protected void onResume() {
		super.onResume();
		// Records the password-change step in the application's user flow each time the screen
		// comes to the front.
		applicaiton.setUserFlow(applicaiton.getSetting_modifyPwd());
	};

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

		// The form is inflated into the inherited leftrightmiddle container and fills it in both
		// directions.
		middle_View = View.inflate(this, R.layout.new_change_password, null);
		leftrightmiddle.addView(middle_View, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		// Neither back presses nor outside taps close the dialog, so it stays up until handler or
		// the back button cancels it.
		pgDialog = new ProgressDialog(ChangePasswordActivity.this);
		pgDialog.setCancelable(false);
		pgDialog.setCanceledOnTouchOutside(false);

		back_btn = (Button) findViewById(R.id.new_register_return);
		back_btn.setOnTouchListener(MainService.BackButtonOnTouchListener);

		RelativeLayout commit_btn = (RelativeLayout) findViewById(R.id.nextlayout);
		TextView firstTextView = (TextView) findViewById(R.id.register_first_text);
		TextView secondTextView = (TextView) findViewById(R.id.welcom_text1);
		ImageView img = (ImageView) findViewById(R.id.next_img);
		TextView textView = (TextView) findViewById(R.id.next_text);
		firstTextView.setText(R.string.setting_password);
		TextPaint tp1 = firstTextView.getPaint();
		tp1.setFakeBoldText(true);
		secondTextView.setText(R.string.changepassword_title2);
		img.setImageResource(R.drawable.new_register);
		textView.setText(R.string.finish);
		oldPwd_et = (EditText) findViewById(R.id.old_password_et);
		newPwd_et = (EditText) findViewById(R.id.new_password_et);
		subPwd_et = (EditText) findViewById(R.id.sub_password_et);
		
		oldPwd_et.setFocusable(true);
		oldPwd_et.setFocusableInTouchMode(true);
		oldPwd_et.requestFocus();
		// The keyboard is requested from a timer thread about a second after onCreate, once the
		// layout is attached; a request made straight away in onCreate can be ignored. The timer
		// then ends its thread.
		Timer timer=new Timer();
		timer.schedule(new TimerTask()
		{
			public void run()
			{
				InputMethodManager inputManager=(InputMethodManager)oldPwd_et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(oldPwd_et, 0);
				timer.cancel();
			}
		}, 998);
		back_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is cancelled before finishing so it is not left showing for a closed
				// screen.
				if (pgDialog != null) {
					pgDialog.cancel();
				}
				ChangePasswordActivity.this.finish();
			}
		});
		MainService.setViewSelEffect(this, commit_btn, R.drawable.press_bg);
		commit_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// The old password is read untrimmed, while the two new entries below are trimmed.
				oldpwd = oldPwd_et.getText().toString();

				meetUtil = new MeeetUtil();
				// An empty old password stops here with a hint toast, and no server call is made.
				if (!MeeetUtil.isEmpty(oldpwd)) {
					try {
						oldpwd = meetUtil.encode(oldpwd);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(ChangePasswordActivity.this,
							getResources().getString(R.string.input_pwd_hint),
							Toast.LENGTH_SHORT).show();
					return;
				}
				final String newPwd = newPwd_et.getText().toString().trim();
				final String confirmPwd = subPwd_et.getText().toString().trim();

				// The change goes ahead only when TextUtil.isEquals accepts the pair; otherwise
				// the click ends with no dialog and no call.
				if (TextUtil.isEquals(newPwd, confirmPwd,
						ChangePasswordActivity.this)) {
					// The confirm step is recorded in the user flow before the request starts,
					// whatever its outcome.
					applicaiton.setUserFlow(applicaiton
							.getSetting_modifyPwd_ok());
					pgDialog.setMessage("密码修改中....");
					pgDialog.setIndeterminate(true);
					pgDialog.show();
					meetDate = new MeeetDataIF();

					Thread thread = new Thread() {
						public void run() {
							Message msg = new Message();
							try {
								// This is a server call, so it runs off the main thread; the new
								// password is encoded here with the same MeeetUtil instance used
								// for the old one.
								ok = meetDate.changePassword(applicaiton
										.getNowuser().getUid(), meetUtil
										.encode(newPwd), oldpwd);

								Bundle bundle = new Bundle();
								if (ok) {
									bundle.putString("msg", "密码修改成功！");
									msg.setData(bundle);
									// Only after the server accepts is the encoded new password
									// kept in MainService.nowpw and the current user saved.
									MainService.nowpw = meetUtil
											.encode(newPwd);
									MainService.saveuserInfo(
											ChangePasswordActivity.this,
											applicaiton.getNowuser());
								} else {
									bundle.putString("msg", "密码修改失败！");
									msg.setData(bundle);
								}

								// Success and refusal each send exactly one message, and that
								// message is what closes the dialog.
								handler.sendMessage(msg);
							} catch (Exception e) {
								// A thrown call ends like a refused one, so the non-cancelable
								// dialog closes.
								e.printStackTrace();
								Bundle bundle = new Bundle();
								bundle.putString("msg", "密码修改失败！");
								msg.setData(bundle);
								handler.sendMessage(msg);
							}

							super.run();
						}
					};
					thread.start();
				}
			}
		});
	}

	/**
	 * Created on the main thread together with the activity, so handleMessage runs there and can
	 * touch the dialog and views. Each message cancels the dialog, shows its "msg" text and
	 * finishes the screen, so the screen closes after any outcome.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (pgDialog != null) {
				pgDialog.cancel();
			}
			super.handleMessage(msg);
			String massage = msg.getData().getString("msg");
			Toast.makeText(ChangePasswordActivity.this, massage,
					Toast.LENGTH_SHORT).show();
			ChangePasswordActivity.this.finish();
		}
	};
}
