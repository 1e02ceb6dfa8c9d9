/*
 * Signs a user in with phone number and password. The login button checks both fields, shows a
 * progress dialog and queues a REFRESH_LOGIN Task on MainService carrying the two values. refresh
 * handles a login result by closing the dialog and then, on success, saving the current user,
 * refreshing the activity registered as "Mt" and closing this screen; on failure it shows the
 * returned error. When opened or re-delivered with an unread "msg" extra, the message is marked
 * read on a background thread.
 */
package com.mt.android.mt;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mt.android.common.MeeetDataIF;
import com.mt.android.common.MeeetException;
import com.mt.android.entity.NewMessageEntity;
import com.mt.android.entity.UserEntity;
import com.mt.android.logic.BaseActivity;
import com.mt.android.logic.IMeeetActivity;
import com.mt.android.logic.MainService;
import com.mt.android.logic.Task;
import com.mt.android.util.MeeetUtil;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 登录页面
 */
public class LoginActivity extends BaseActivity implements IMeeetActivity{
	public static final int REFRESH_LOGIN=1;
	/**
	 * Created on the first valid login attempt and reused after that.
	 */
	public ProgressDialog pd;
	private EditText phoneEt=null;
	private EditText pwdEt=null;
	@Override
	public void init() {
		ifLoginMsg(this.getIntent());
	}

	@Override
	public void onResume(){
		super.onResume();
		this.applicaiton.setUserFlow(this.applicaiton.getLogin());
	}
	
	@Override
	public void refresh(Object... param) {
		// refresh expects param[0] to be an Integer flag. For a login result param[1] is a HashMap
		// holding "user", Boolean "ok" and, on failure, "err"; other flags go on to BaseActivity.
		int flag=(Integer) param[0];
		@SuppressWarnings("unchecked")
		HashMap<String, Object> map=flag==REFRESH_LOGIN ? (HashMap<String, Object>) param[1] : null;
		// Cancelled before the switch so the dialog closes whatever the flag.
		if(pd!=null){
			pd.cancel();
		}
		switch(flag){
		case REFRESH_LOGIN:
			if(pd!=null){pd.cancel();}
			UserEntity userEntity=(UserEntity) map.get("user");
			boolean ok=(Boolean) map.get("ok");
			// Success needs ok true and a user with a positive uid; a null user or uid 0 falls to
			// the else branch and shows the map's "err" text.
			if(param.length>0&&ok&&userEntity!=null&&userEntity.getUid()>0){
				Toast.makeText(this, R.string.login_success, Toast.LENGTH_SHORT).show();
				IMeeetActivity mt = (IMeeetActivity) MainService.getActivityByName("Mt");
				// Saves the application's current user, not userEntity from the result map.
				MainService.saveuserInfo(this, this.applicaiton.getNowuser());
				if(mt!=null){
					// The Mt screen is refreshed with flag 1 only when it is registered.
					mt.refresh(1);
				}
				// Removed from MainService's activity list before finishing, so it is no longer
				// found there.
				MainService.allActivity.remove(this);
				this.finish();
			}else{
				if(pd!=null){pd.cancel();}
				String err=(String) map.get("err");
				Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			
			break;
		}
		
		// Every flag, REFRESH_LOGIN included, is also passed on to BaseActivity.
		super.refresh(param);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
	  // Re-checks a re-delivered intent, so an unread message arriving that way is also marked
	  // read.
	  ifLoginMsg(intent);
	 }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_login);
		Button returnBt=(Button) this.findViewById(R.id.new_register_return);
		returnBt.setOnTouchListener(MainService.BackButtonOnTouchListener);
		RelativeLayout nextLayout=(RelativeLayout)this.findViewById(R.id.nextlayout);
		TextView firstTextView= (TextView) this.findViewById(R.id.register_first_text);
		firstTextView.getPaint().setFakeBoldText(true);
		TextView secondTextView= (TextView) this.findViewById(R.id.welcom_text1);
		nextLayout.setVisibility(View.GONE);
		firstTextView.setText(R.string.login);
		secondTextView.setText(R.string.login_welcome);
		
		Button forgetBt=(Button) this.findViewById(R.id.forget);
		forgetBt.setOnTouchListener(MainService.SelColorOnTouchListener);
		Button loginBt=(Button) this.findViewById(R.id.login);
		loginBt.setOnTouchListener(MainService.SelColorOnTouchListener);
		phoneEt=(EditText) this.findViewById(R.id.lg_phoneet);
		
		phoneEt.setFocusable(true);  
		phoneEt.setFocusableInTouchMode(true);  
		phoneEt.requestFocus();  
		// The keyboard is requested 998 ms later from the Timer's own thread, after the phone
		// field has taken focus.
		final Timer timer = new Timer();  
		timer.schedule(new TimerTask() {  
			@Override
			public void run() {  
				InputMethodManager inputManager = (InputMethodManager) phoneEt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
				inputManager.showSoftInput(phoneEt, 0);  
			}  
		}, 998);
		
		pwdEt=(EditText) this.findViewById(R.id.lg_passwordet);
		// Runs after the fields are bound and marks any unread message from the launch intent as
		// read.
		init();
		returnBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginActivity.this.finish();
			}
		});
		forgetBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(LoginActivity.this,ForgetPasswordActivity.class);
				LoginActivity.this.startActivity(it);
			}
		});
		MainService.setViewSelEffect(LoginActivity.this, loginBt, 0);
		loginBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String pho=phoneEt.getText().toString();
				String pwd=pwdEt.getText().toString();
				// Phone is checked before password, so only one hint toast shows per tap.
				if(MeeetUtil.isBlank(pho)){
					Toast.makeText(LoginActivity.this, R.string.input_pho_hint,  Toast.LENGTH_SHORT).show();
				}
				else if(MeeetUtil.isBlank(pwd)){
					Toast.makeText(LoginActivity.this, R.string.input_pwd_hint,  Toast.LENGTH_SHORT).show();
				}else{
					if(pd==null){pd=new ProgressDialog(LoginActivity.this);}
					pd.setMessage("登录中....");
					pd.setIndeterminate(true);
					pd.show();
					HashMap<String,String> parm=new HashMap<String,String>();
					parm.put("pho", pho);
					parm.put("pwd", pwd);
					// Queued under the same REFRESH_LOGIN flag that refresh switches on.
					Task loginTask=new Task(REFRESH_LOGIN, parm);
					MainService.newTask(loginTask);
				}
			}
		});
	}
	private void ifLoginMsg(Intent intent) {
		final NewMessageEntity newMsg = (NewMessageEntity) intent.getSerializableExtra("msg");
		// Only messages with a read count below 1 are sent; the call runs on a new thread so
		// neither onCreate nor onNewIntent waits on it.
		if (newMsg != null && newMsg.getRead() < 1) {
			new Thread() {
				@Override
				public void run() {
					try {
						// 设置为已经读取该消息
						MeeetDataIF meeetData = new MeeetDataIF();
						meeetData.setNewMessageRead(String.valueOf(newMsg.getMid()));
					} catch (MeeetException e) {
						Log.e("BlogDetai set NewMsg to Read",e.getMessage());
					}
				}
			}.start();
		}
	}
}
