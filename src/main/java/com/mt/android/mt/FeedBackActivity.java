/*
 * Lets the signed-in user send a free-text suggestion. The input box is pre-filled with the phone
 * model and Android release as a prefix, and the keyboard is opened shortly after start. On commit
 * the text is checked against the prefix length and a 500 character limit. It is then sent on a
 * background thread through MeeetDataIF.addFeedBack. The result travels back as a Message to the
 * handler, which closes the progress dialog, shows the outcome and finishes the activity.
 */
package com.mt.android.mt;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.text.TextPaint;
import android.view.View;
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

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 用户建议意见反馈
 */
public class FeedBackActivity extends BaseActivity implements IMeeetActivity {
	private Button backBtn, commitBtn;

	private EditText feedBack_info_et;

	private MeeetDataIF meetDate;

	public ProgressDialog pgDialog;
	boolean ok;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		middle_View = View.inflate(this, R.layout.feedback_create, null);
		leftrightmiddle.addView(middle_View, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The dialog cannot be dismissed by the user while the upload runs; only the handler or a
		// failed length check closes it.
		pgDialog = new ProgressDialog(this);
	    pgDialog.setCancelable(false);
	    pgDialog.setCanceledOnTouchOutside(false);
		RelativeLayout commitBtn = (RelativeLayout) findViewById(R.id.nextlayout);
		TextView firstTextView = (TextView) findViewById(R.id.register_first_text);
		TextPaint tp1 = firstTextView.getPaint();
		tp1.setFakeBoldText(true);
		TextView secondTextView = (TextView) findViewById(R.id.welcom_text1);
		ImageView img = (ImageView) findViewById(R.id.next_img);
		TextView textView = (TextView) findViewById(R.id.next_text);
		firstTextView.setText(R.string.setting_feedback);
		backBtn = (Button) findViewById(R.id.new_register_return);
		img.setImageResource(R.drawable.send_img_fly);
		secondTextView.setText(R.string.feedback_title2);
		textView
				.setText(R.string.commit);
		MainService.setViewSelEffect(this, commitBtn, R.drawable.press_bg);
		backBtn.setOnTouchListener(MainService.BackButtonOnTouchListener);
		feedBack_info_et = (EditText) findViewById(R.id.feedback_info_et);
		feedBack_info_et.setFocusable(true);
		feedBack_info_et.setFocusableInTouchMode(true);
		feedBack_info_et.requestFocus();
		//默认显示输入法
		Timer timer=new Timer();
		// The keyboard is requested after about one second on the timer's thread, and the task
		// cancels its own timer after this single run.
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) feedBack_info_et.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(feedBack_info_et, 0);
				timer.cancel();
			}
		}, 998);
	 
		 
		StringBuilder productmodel = new StringBuilder();
		productmodel.append(Build.MODEL);// 手机型号
		productmodel.append(",").append("android").append(Build.VERSION.RELEASE).append(":");// 系统版本号
		feedBack_info_et.setText(productmodel.toString());
		// The cursor is put after the prefix so typing continues it, e.g. a prefix of
		// "ModelX,android9:" leaves the cursor at index 16.
		Selection.setSelection(feedBack_info_et.getText(),productmodel.toString().length());
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FeedBackActivity.this.finish();
			}
		});
		commitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pgDialog.setMessage("反馈信息发送中....");
				pgDialog.setIndeterminate(true);
				pgDialog.show();
				final String feedBackContent = feedBack_info_et.getText().toString();
				final Map<String, String> addFeedBackParams = new HashMap<String, String>();
				addFeedBackParams.put("fb_content", feedBackContent);
				// Both limits use the trimmed length and count the prefix: with a 16 character
				// prefix, text of 16 characters or fewer shows feedback_tip1, and 500 or more
				// shows feedback_info.
				if (feedBackContent.trim().length() < 500 && feedBackContent.trim().length()-productmodel.toString().length()>0) {
					meetDate = new MeeetDataIF();
					new Thread() {
						@Override
						public void run() {
							Message msg = new Message();
							// The network call runs off the main thread and sends the trimmed text
							// with the current user's id.
							ok = meetDate.addFeedBack(applicaiton.getNowuser().getUid(), feedBackContent.trim());// 添加用户建议

							Bundle bundle = new Bundle();
							if (ok) {
								bundle.putString("msg", "反馈信息发送成功！");
								msg.setData(bundle);
							} else {
								bundle.putString("msg", "反馈信息发送失败！");
								msg.setData(bundle);
							}
							handler.sendMessage(msg);
							super.run();
						}
					}.start();

				} else if(feedBackContent.trim().length()-productmodel.toString().length()<=0) {
					pgDialog.cancel();
					Toast.makeText(FeedBackActivity.this, R.string.feedback_tip1, Toast.LENGTH_LONG).show();
				}else{
					pgDialog.cancel();
					Toast.makeText(FeedBackActivity.this, R.string.feedback_info, Toast.LENGTH_LONG).show();
				}
			}

		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// setUserFlow is given the settings-advice value each time the screen comes to the front.
		applicaiton.setUserFlow(applicaiton.getSeting_advice());
	}

	@Override
	public void init() {

	}

	@Override
	public void refresh(Object... param) {
		super.refresh(param);

	}

	/**
	 * The handler is created on the main thread, so the toast and finish run there; any result,
	 * success or failure, ends the screen.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			pgDialog.cancel();
			super.handleMessage(msg);
			String massage = msg.getData().getString("msg");
			Toast.makeText(FeedBackActivity.this, massage, Toast.LENGTH_SHORT).show();
			FeedBackActivity.this.finish();
		}
	};

}
