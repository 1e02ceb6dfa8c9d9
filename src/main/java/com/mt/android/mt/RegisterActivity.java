/*
 * Second registration step: takes the nickname, image URL and bitmap handed over in the launching
 * Intent, collects phone, password, confirmation and SMS code, and submits them. Requesting a code
 * checks the phone number, shows the shared progress dialog and calls regVeriCode on a background
 * thread; the handler then updates the UI on the main thread. Submitting checks every field,
 * encodes the password and queues a task with MainService. refresh handles two flags: the
 * registration outcome and countdown ticks that re-enable the code button. pgDialog and codeBt are
 * shared by the click listeners, the handler and refresh.
 */
package com.mt.android.mt;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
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
import com.mt.android.logic.Task;
import com.mt.android.util.MeeetUtil;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class RegisterActivity extends BaseActivity implements IMeeetActivity {

	/**
	 * Read from the "imgurl" and "bitmap" extras in onCreate and put unchanged into the
	 * registration task's parameters.
	 */
	public String imageStr;
	public Bitmap photoBitmap;
	/**
	 * For this flag, refresh treats a non-null param[1] as success and anything else as failure.
	 */
	public static final int REFRESH_REG = 1; // 刷新注册界面
	/**
	 * 刷新获取验证码的button
	 */
	public static final int REF_CODE_COLLING = 2;
	/**
	 * Used both as the SharedPreferences file name and as the key under which the new user's uid
	 * is stored.
	 */
	public static final String ISHERE_REGIST_STRING = "ishereregist";
	/**
	 * 服务连接
	 */
	private MeeetDataIF meetData;

	/**
	 * 手机号输入框
	 */
	private EditText pho_et = null;
	/**
	 * 密码输入框
	 */
	private EditText pwd_et = null;
	/**
	 * 验证密码输入框
	 */
	private EditText cpwd_et = null;
	/**
	 * 验证码输入框
	 */
	private EditText code_et = null;
	/**
	 * 获取验证码按钮
	 */
	private Button codeBt;
	/**
	 * 昵称
	 */
	private String name;
	/**
	 * 密码
	 */
	private String pwd;
	/**
	 * 计时器
	 */
	private Timer codeTimer;

	/**
	 * 提交时进度条
	 */
	public ProgressDialog pgDialog;

	/**
	 * 处理获取验证码时的获取后执行UI变动
	 */
	private Handler handler = new Handler() {
		// Runs on the main thread after the code request finishes. It cancels the dialog, disables
		// the code button whether the request succeeded or not, and shows the bundle's "msg" text.
		public void handleMessage(Message msg) {
			pgDialog.cancel();
			super.handleMessage(msg);
				// Only refresh makes the button clickable again, once a countdown tick carries
				// zero or fewer seconds.
				codeBt.setClickable(false);
				codeBt.setBackgroundColor(getResources().getColor(
						R.color.noclindextime));
			Bundle data = msg.getData();
			String str = data.getString("msg");
			Toast.makeText(RegisterActivity.this, str, Toast.LENGTH_SHORT)
					.show();
		}

	};

	/**
	 * 获取验证码的button的单击事件
	 */
	private View.OnClickListener Code_Colling_ClickListener = new View.OnClickListener() {
		// Only the phone number is validated here. The password fields are read, but they play no
		// part in the code request.
		public void onClick(View v) {
			final String pho = pho_et.getText().toString();
			pwd = pwd_et.getText().toString();
			String cpwd = cpwd_et.getText().toString();
			// 验证手机号
			if (MeeetUtil.isBlank(pho)) {
				Toast.makeText(RegisterActivity.this, R.string.input_pho_hint,
						Toast.LENGTH_SHORT).show();
				return;
			} else if (!(pho.length() == 11 && pho.charAt(0) == '1')) {
				Toast.makeText(RegisterActivity.this, R.string.input_cpho_hint,
						Toast.LENGTH_SHORT).show();
				return;
			}
			// 进入等待提示
			pgDialog.setMessage("正在获取验证码......");
			pgDialog.setIndeterminate(true);
			pgDialog.show();
			// 加密密码

			MeeetUtil util = new MeeetUtil();
			pwd = util.encode(pwd);
			// The network call runs off the main thread, and its result goes to the handler,
			// because the Toast and button changes must happen on the main thread.
			new Thread() {
				@Override
				public void run() {
					Message msg = new Message();
					Bundle bundle = new Bundle();
					HashMap<String, Object> map = meetData.regVeriCode(pho);
					// The map must hold a Boolean under "ok". When it is false, the text under
					// "err" is shown instead.
					boolean ok = (Boolean) map.get("ok");
					if (ok) {
						bundle.putString("msg", "验证码已发送，请注意查收短信!");
					} else {
						bundle.putString("msg", (String) map.get("err"));
					}
					// 倒计时执行 延迟
					MainService.code_colling(RegisterActivity.this);
					msg.setData(bundle);
					handler.sendMessage(msg);
					super.run();
				}
			}.start();

		}
	};

	@Override
	public void onResume() {
		super.onResume();
		applicaiton.setUserFlow(applicaiton.getRegister_two());
	}

	@Override
	public void init() {
		// A MeeetDataIF that already exists is kept. A new Timer is created on every call.
		if (meetData == null) {
			meetData = new MeeetDataIF();
		}
		// 实例化
		codeTimer = new Timer();
	}

	@Override
	public void refresh(Object... param) {
		// param[0] must be an Integer flag. The dialog is cancelled before any branch runs, so
		// every refresh dismisses the wait state.
		int flag = (Integer) param[0];
		if (pgDialog != null) {
			pgDialog.cancel();
		}
		switch (flag) {
		case REFRESH_REG:
			if (param.length > 0 && param[1] != null) {
				if (pgDialog != null) {
					pgDialog.cancel();
				}
				Toast.makeText(RegisterActivity.this, R.string.register_success,
						Toast.LENGTH_SHORT).show();
				// 跳转到引导页面
				Intent it = new Intent(RegisterActivity.this,
						GuideActivity.class);
				startActivity(it);
				//写入判断注册的sharedPreferences 
				if (applicaiton.getNowuser().getUid()>0) {
					SharedPreferences settings = getSharedPreferences(
							ISHERE_REGIST_STRING, MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt(ISHERE_REGIST_STRING,
							applicaiton.getNowuser().getUid());
					editor.commit();
				}
				//将自己从activity列表中剔除
				MainService.allActivity.remove(this);
				this.finish();
			} else {
				Toast.makeText(RegisterActivity.this, R.string.register_failure,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case REF_CODE_COLLING:
			if (param.length > 0 && param[1] != null) {
				// param[1] carries the remaining seconds of the countdown.
				int sec = (Integer) param[1];
				if (sec > 0) {
					String codedelay = getResources().getString(
							R.string.codedelay);
					// The "sec" placeholder in the codedelay string is replaced by the count. With
					// 45 seconds left, each "sec" in the text becomes "45".
					codedelay = codedelay
							.replace("sec", String.valueOf(sec));
					codeBt.setText(codedelay);
					codeBt.setBackgroundColor(getResources().getColor(
							R.color.noclindextime));
				} else {
					// Zero or negative seconds restores the original label, clickability and
					// colour.
					codeBt.setText(R.string.vericode_bt);
					codeBt.setClickable(true);
					codeBt.setBackgroundColor(getResources().getColor(
							R.color.clindextime));
				}
			}
			break;
		default:
			break;
		}
		// The base class's refresh runs after the branch for every flag.
		super.refresh(param);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.register_next);
		// 将上一页面的值置出来
		Intent intent = getIntent();
		this.name = intent.getStringExtra("nickname");

		imageStr = intent.getStringExtra("imgurl");
		// The bitmap is read through getExtras(), while the strings are read with getStringExtra.
		photoBitmap = (Bitmap) intent.getExtras().get("bitmap");

		this.pho_et = (EditText) super.findViewById(R.id.phone_et);
		this.pho_et.setFocusable(true);
		this.pho_et.setFocusableInTouchMode(true);
		this.pho_et.requestFocus();

		// 延迟弹出软键盘
		Timer timer = new Timer();
		// The keyboard is shown 998 ms later, from the Timer's thread, giving the phone field time
		// to take focus first.
		timer.schedule(new TimerTask() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) pho_et
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(pho_et, 0);
			}

		}, 998);

		this.pwd_et = (EditText) super.findViewById(R.id.password_et);
		this.cpwd_et = (EditText) super.findViewById(R.id.cpassword_et);
		this.code_et = (EditText) super.findViewById(R.id.vericode_et);

		// 设置 获取验证码的button
		this.codeBt = (Button) super.findViewById(R.id.vericode_bt);
		MainService.setViewSelEffect(RegisterActivity.this, codeBt,
				0);
		codeBt.setOnTouchListener(MainService.SelColorOnTouchListener);
		codeBt.setOnClickListener(Code_Colling_ClickListener);
		// 设置 按钮是否可点击
		if (applicaiton.getCodeSeconds() > 0) {// 倒计时未结束,将按钮设置为不可点击
			String codedelay = getResources().getString(R.string.codedelay);
			codedelay = codedelay.replace("sec",
					String.valueOf(applicaiton.getCodeSeconds()));
			codeBt.setText(codedelay);
			codeBt.setClickable(false);
			codeBt.setBackgroundColor(getResources().getColor(
					R.color.noclindextime));
		}

		RelativeLayout nextLayout = (RelativeLayout) findViewById(R.id.nextlayout);
		ImageView img = (ImageView) findViewById(R.id.next_img);
		TextView textView = (TextView) super.findViewById(R.id.next_text);
		TextView firstTextView = (TextView) findViewById(R.id.register_first_text);
		firstTextView.getPaint().setFakeBoldText(true);// 加粗
		TextView secondTextView = (TextView) findViewById(R.id.welcom_text1);
		firstTextView.setText(R.string.register_next_tip1);
		secondTextView.setText(R.string.register_next_tip2);
		img.setImageResource(R.drawable.new_register);
		textView.setText(R.string.new_register_bt);
		MainService.setViewSelEffect(RegisterActivity.this, nextLayout,
				R.drawable.press_bg);
		// 同意条款
		clause_btn = (Button) findViewById(R.id.clause_btn);
		MainService.setViewSelEffect(RegisterActivity.this, clause_btn,
				0);

		// The dialog cannot be dismissed by the user; only the handler or refresh cancels it.
		pgDialog = new ProgressDialog(this);
		pgDialog.setCancelable(false);
		pgDialog.setCanceledOnTouchOutside(false);

		clause_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegisterActivity.this,
						ClauseActivity.class);
				startActivity(intent);
			}
		});

		// meetData is created here, after the listeners are attached and before the user can tap
		// the code button.
		init();

		MainService.setViewSelEffect(RegisterActivity.this, nextLayout,
				0);
		Button returnButton = (Button) findViewById(R.id.new_register_return);
		returnButton.setOnTouchListener(MainService.BackButtonOnTouchListener);
		returnButton.setOnClickListener(new View.OnClickListener() {// 返回点击事件

					@Override
					public void onClick(View v) {
						RegisterActivity.this.finish();
					}
				});
		// 创建用户
		nextLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String pho = pho_et.getText().toString();
				String pwd = pwd_et.getText().toString();
				String cpwd = cpwd_et.getText().toString();
				// 验证手机号、用户名、密码
				if (MeeetUtil.isBlank(name)) {
					Toast.makeText(RegisterActivity.this, R.string.input_nm_hint,
							Toast.LENGTH_SHORT).show();
					return;
				} else if (MeeetUtil.isBlank(pho)) {
					Toast.makeText(RegisterActivity.this, R.string.input_pho_hint,
							Toast.LENGTH_SHORT).show();
					return;
				} else if (!(pho.length() == 11 && pho.charAt(0) == '1')) {
					Toast.makeText(RegisterActivity.this,
							R.string.input_cpho_hint, Toast.LENGTH_SHORT).show();
					return;
				} else if (MeeetUtil.isBlank(pwd)) {
					Toast.makeText(RegisterActivity.this, R.string.input_pwd_hint,
							Toast.LENGTH_SHORT).show();
					return;
				} else if (MeeetUtil.isBlank(cpwd)) {
					Toast.makeText(RegisterActivity.this, R.string.input_cpwd_hint,
							Toast.LENGTH_SHORT).show();
					return;
				} else if (!pwd.equals(cpwd)) {
					Toast.makeText(RegisterActivity.this,
							R.string.input_pwd_nofit_hint, Toast.LENGTH_SHORT)
							.show();
					return;
				}

				// 获取验证码输入
				String code = code_et.getText().toString();
				if (MeeetUtil.isBlank(code)) {
					Toast.makeText(RegisterActivity.this, R.string.input_code_hint,
							Toast.LENGTH_SHORT).show();
					return;
				} else if (!MeeetUtil.isNumeric(code)) {
					Toast.makeText(RegisterActivity.this, R.string.vericode_not_num,
							Toast.LENGTH_SHORT).show();
					return;
				}

				MeeetUtil util = new MeeetUtil();
				// Only the encoded password goes into the task parameters; the local plain value
				// is overwritten.
				pwd = util.encode(pwd);
				pgDialog.setMessage("正在注册......");
				pgDialog.setIndeterminate(true);
				pgDialog.show();
				HashMap<String, Object> param = new HashMap<String, Object>();
				param.put("code", code);
				param.put("pwd", pwd);
				param.put("pho", pho);
				param.put("name", name);
				param.put("imageStr", imageStr);
				param.put("photoBitmap", photoBitmap);
				// 5: 注册任务
				Task task = new Task(5, param);
				MainService.newTask(task);
			}
		});
	}

	private Button clause_btn;// 同意条款按钮
}
