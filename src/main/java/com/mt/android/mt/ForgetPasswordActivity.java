/*
 * Takes a phone number and a new password entered twice, requests a verification code on a worker
 * thread, and opens the SMS composer with the result. onCreate binds the views, builds a progress
 * dialog the user cannot dismiss, and raises the soft keyboard once after a delay. The next button
 * checks the three fields in order and compares the two passwords. It then shows the dialog and
 * starts a thread that calls meeetData.getVeriCode. The thread posts either the result map or the
 * exception text to handler, which closes the dialog and reacts to the message type.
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

public class ForgetPasswordActivity extends BaseActivity implements IMeeetActivity {
    private EditText phone_et;
    private EditText new_password_et;
    private EditText sub_password_et;

    /**
     * Created in onCreate and used only from the worker thread started by the next button.
     */
    private MeeetDataIF meeetData;
    /**
     * Built as non-cancelable in onCreate, so once shown it stays up until handler cancels it.
     */
    private ProgressDialog pgDialog;

    /**
     * Runs on the main thread. Its message is the result map, or the refusal's text, posted by the
     * worker thread in the next-button handler, so it closes the progress dialog first.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (pgDialog != null) {
                pgDialog.cancel();
            }
            if (msg.obj instanceof String) {
                Toast.makeText(ForgetPasswordActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                return;
            }
            // A non-String obj is taken to be the map posted by the worker. Its "smsno" value
            // becomes the smsto: recipient and its "code" value becomes the prefilled message
            // body. For example, a map {smsno=N, code=C} opens a composer addressed to N with body
            // C.
            @SuppressWarnings("unchecked")
            Map<String, String> map = (Map<String, String>) msg.obj;
            Intent it = new Intent(Intent.ACTION_SENDTO,
                    Uri.parse("smsto:" + map.get("smsno")));
            it.putExtra("sms_body", map.get("code"));
            startActivity(it);
        }

    };

    /**
     * Left empty; the activity needs nothing extra from this call.
     */
    public void init() {

    }

    /**
     * Passes straight through to BaseActivity with no handling of its own.
     */
    public void refresh(Object... param) {
        super.refresh(param);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_forget_password);

        phone_et = (EditText) findViewById(R.id.phone_et);
        new_password_et = (EditText) findViewById(R.id.new_password_et);
        sub_password_et = (EditText) findViewById(R.id.sub_password_et);

        Button back_bt = (Button) findViewById(R.id.new_register_return);
        TextView firstTextView = (TextView) findViewById(R.id.register_first_text);
        TextView secondTextView = (TextView) findViewById(R.id.welcom_text1);
        firstTextView.setText(R.string.forget_password_str);
        firstTextView.getPaint().setFakeBoldText(true);
        secondTextView.setText(R.string.setPassword_forget);
        back_bt.setOnTouchListener(MainService.BackButtonOnTouchListener);
        RelativeLayout next_bt = (RelativeLayout) findViewById(R.id.nextlayout);
        meeetData = new MeeetDataIF();

        // Cancelable and outside-touch dismissal are both off, so the user cannot close the dialog
        // while the request is running.
        pgDialog = new ProgressDialog(this);
        pgDialog.setCancelable(false);
        pgDialog.setCanceledOnTouchOutside(false);

        phone_et.setFocusable(true);
        phone_et.setFocusableInTouchMode(true);
        phone_et.requestFocus();
        // The TimerTask runs once, on the Timer's own thread, 998 ms after onCreate. By then the
        // focus requested just above is in place for showSoftInput.
        Timer timer = new Timer();//开启一个计时器，使用时间差
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) phone_et.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(phone_et, 0);
            }
        }, 998);
        // A view holds one touch listener, so this call replaces the BackButtonOnTouchListener set
        // earlier; only SelColorOnTouchListener stays active.
        back_bt.setOnTouchListener(MainService.SelColorOnTouchListener);
        back_bt.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        MainService.setViewSelEffect(this, next_bt, R.drawable.press_bg);
        next_bt.setOnClickListener(new RelativeLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are trimmed first, so leading and trailing spaces do not count toward a
                // field being filled.
                String pho = phone_et.getText().toString().trim();
                String pwd = new_password_et.getText().toString().trim();
                String sub_pwd = sub_password_et.getText().toString().trim();
                // The fields are checked in on-screen order and only the first empty one is
                // reported. For example, with phone and password filled but the confirmation
                // empty, only the input_cpwd_hint toast appears.
                if (MeeetUtil.isEmpty(pho)) {
                    Toast.makeText(ForgetPasswordActivity.this, getResources().getString(R.string.input_pho_hint), Toast.LENGTH_SHORT).show();
                } else if (MeeetUtil.isEmpty(pwd)) {
                    Toast.makeText(ForgetPasswordActivity.this, getResources().getString(R.string.input_pwd_hint), Toast.LENGTH_SHORT).show();
                } else if (MeeetUtil.isEmpty(sub_pwd)) {
                    Toast.makeText(ForgetPasswordActivity.this, getResources().getString(R.string.input_cpwd_hint), Toast.LENGTH_SHORT).show();
                } else {
                    // The request starts only when isEquals returns true. Otherwise nothing
                    // further happens in this handler.
                    if (TextUtil.isEquals(pwd, sub_pwd, ForgetPasswordActivity.this)) {
                        pgDialog.setMessage("获取验证码中....");
                        pgDialog.setIndeterminate(true);
                        pgDialog.show();
                        // The network call runs off the main thread; its outcome reaches the UI
                        // only through handler.
                        new Thread() {
                            public void run() {
                                MeeetUtil util = new MeeetUtil();
                                try {
                                    // The call passes the current user's uid, an empty string, the
                                    // encoded new password, the phone number and 1.
                                    Map<String, String> map = meeetData.getVeriCode(applicaiton.getNowuser().getUid(),
                                            "", util.encode(pwd), pho, 1);
                                    // The map is posted as msg.obj. Because it is not a String,
                                    // handler takes the SMS branch.
                                    Message msg = new Message();
                                    msg.obj = map;
                                    handler.sendMessage(msg);
                                } catch (MeeetException e) {
                                    Log.e("ForgetPasswordActivity", e.getMessage());
                                    // The server's refusal goes to the handler, which closes the dialog
                                    // and shows it.
                                    handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                                }
                            }
                        }.start();
                    }
                }
            }
        });
    }
}
