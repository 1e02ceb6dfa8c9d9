/*
 * Shows a seven-page swipe guide while contacts sync in the background, with a progress bar that
 * moves up until the sync finishes. onCreate inflates the popup layout, starts sysContact, builds
 * the pages and dot indicators, and wires the start button. sysContact runs a 500 ms TimerTask
 * that advances the bar, plus a thread that reads local contacts if needed and queues task 12.
 * When refresh receives GUIDE_SYN_CONTACT_DONE, it sets isfinish, which stops the timer on its
 * next tick. It also fills the bar, shows the start button and enables the create and find
 * buttons. Swiping pages and tapping dots are kept in step through setCurDot and setCurView.
 */
package com.mt.android.mt;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mt.android.logic.BaseActivity;
import com.mt.android.logic.IMeeetActivity;
import com.mt.android.logic.MainService;
import com.mt.android.logic.Task;
import com.mt.android.util.MeeetUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 引导
 */
public class GuideActivity extends BaseActivity implements IMeeetActivity,
        ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * The only flag refresh acts on; any other value goes straight to super.refresh.
     */
    public static final int GUIDE_SYN_CONTACT_DONE = 0;
    private ViewPager vp;
    private List<View> views;
    /**
     * One dot per page, taken by index from the children of guide_dot_layout.
     */
    private ImageView[] dots;
    private int currentIndex;
    private Button starButton;
    private Button findbButton;
    private Button createButton;
    private ViewPagerAdapter vpAdapter;
    private ProgressBar progressBar;
    /**
     * A separate counter that the timer adds to and then writes into the bar.
     */
    private int progress;
    private ProgressDialog pgDialog;
    /**
     * Timer(true) runs its thread as a daemon.
     */
    private Timer timer = new Timer(true);
    private boolean isfinish = false;
    Task synTask;

    @Override
    public void onResume() {
        super.onResume();
        // Sets the user flow again on every resume, not just on the first start.
        applicaiton.setUserFlow(applicaiton.getUser_guide());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        middle_View = View.inflate(this, R.layout.popuwindow, null);
        leftrightmiddle.addView(middle_View, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // This must be set before sysContact, because the timer's first tick runs immediately and
        // reads progressBar.
        progressBar = (ProgressBar) findViewById(R.id.guide_progressbar);
        sysContact();

        views = new ArrayList<View>();
        starButton = (Button) findViewById(R.id.guide_start);
        MainService.setViewSelEffect(this, starButton, 0);

        // Must run before the adapter and initDots, because both depend on views already holding
        // the seven pages.
        initViewPage();
        vp = (ViewPager) findViewById(R.id.viewpager);
        vpAdapter = new ViewPagerAdapter(views);
        vp.setAdapter(vpAdapter);
        vp.setOnPageChangeListener(this);

        initDots();
        starButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Calls refresh(1) on the activity registered as "Mt" if there is one. It then
                // removes this activity from MainService.allActivity before finishing.
                IMeeetActivity mt = (IMeeetActivity) MainService.getActivityByName("Mt");
                if (mt != null) {
                    mt.refresh(1);
                }
                MainService.allActivity.remove(GuideActivity.this);
                finish();
            }
        });
    }

    private void initViewPage() {
        View v1 = getLayoutInflater().inflate(R.layout.guidelayout1, null);
        View v2 = getLayoutInflater().inflate(R.layout.guidelayout2, null);
        View v3 = getLayoutInflater().inflate(R.layout.guidelayout3, null);
        View v4 = getLayoutInflater().inflate(R.layout.guidelayout4, null);
        View v5 = getLayoutInflater().inflate(R.layout.guidelayout5, null);
        View v6 = getLayoutInflater().inflate(R.layout.guidelayout6, null);
        View v7 = getLayoutInflater().inflate(R.layout.guidelayout7, null);
        views.add(v1);
        views.add(v2);
        views.add(v3);
        views.add(v4);
        views.add(v5);
        views.add(v6);
        views.add(v7);
        // The find button on page 7 and the create button on page 5 stay disabled until refresh
        // reports the sync is done.
        findbButton = (Button) v7.findViewById(R.id.findbtn);
        MainService.setViewSelEffect(this, findbButton, 0);
        findbButton.setEnabled(false);
        createButton = (Button) v5.findViewById(R.id.createbtn);
        MainService.setViewSelEffect(this, createButton, 0);
        createButton.setEnabled(false);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(GuideActivity.this, CircleInfoActivity.class);
                it.putExtra("create", true);
                startActivity(it);
            }
        });
        findbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(GuideActivity.this, FindFriendListActivity.class);
                startActivity(it);
            }
        });
    }

    private void initDots() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.guide_dot_layout);

        // The dots array has views.size() entries, so guide_dot_layout must hold at least that
        // many ImageView children. Only the first dot starts enabled.
        dots = new ImageView[views.size()];
        for (int i = 0; i < views.size(); i++) {
            dots[i] = (ImageView) ll.getChildAt(i);
            dots[i].setEnabled(false);
            dots[i].setOnClickListener(this);
            dots[i].setTag(i);
        }
        currentIndex = 0;
        dots[currentIndex].setEnabled(true);
    }

    /**
     * The back key is consumed: the activity drops itself from allActivity and finishes. All other
     * keys go to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MainService.allActivity.remove(this);
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void sysContact() {


        // First tick after 0 ms, then every 500 ms, until isfinish stops it.
        timer.schedule(task, 0, 500);

        new Thread() {
            public void run() {
                // Local contacts are read only when contact_list is empty.
                if (MeeetUtil.isEmpty(MainService.contact_list)) {
                    MainService.readlocalContact(null);
                }
                // task type 12: sync contacts to the server
                synTask = new Task(12, null);
                MainService.newTask(synTask);
            }
        }.start();

    }

    /**
     * Below 75 the bar gains 5 per tick, so it goes from 0 to 75 in 15 ticks (7.5 s). It then
     * gains 1 per tick, reaching 90 after another 15 ticks, and stays at 90 until isfinish is set.
     */
    TimerTask task = new TimerTask() {
        public void run() {
            // On the first tick after isfinish is set, the task cancels itself and its Timer and
            // clears both fields, so no further ticks run.
            if (isfinish) {
                task.cancel();
                task = null;
                timer.cancel();
                timer.purge();
                timer = null;
            } else {
                if (progressBar.getProgress() < 75) {
                    progress = progress + 5;
                    progressBar.setProgress(progress);
                } else if (progressBar.getProgress() >= 75 &&
                        progressBar.getProgress() < 90) {
                    progress = progress + 1;
                    progressBar.setProgress(progress);
                }
            }
        }

    };

    public void onClick(View v) {
        // The tag set in initDots gives the tapped dot's page index.
        int position = (Integer) v.getTag();
        setCurView(position);
        setCurDot(position);
    }

    public void onPageScrollStateChanged(int arg0) {
    }

    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    /**
     * A swipe moves only the dot; the page has already changed.
     */
    public void onPageSelected(int position) {
        setCurDot(position);
    }

    private void setCurView(int position) {
        if (position < 0 || position >= views.size()) {
            return;
        }
        vp.setCurrentItem(position);
    }

    private void setCurDot(int positon) {
        // Out-of-range positions and the position already shown are ignored.
        if (positon < 0 || positon > views.size() - 1 || currentIndex == positon) {
            return;
        }

        // The new dot is enabled and the old one disabled, so exactly one dot stays enabled.
        dots[positon].setEnabled(true);
        dots[currentIndex].setEnabled(false);

        currentIndex = positon;
    }

    @Override
    public void init() {
    }

    @Override
    public void refresh(Object... param) {
        // param[0] must be an Integer, or the cast fails.
        int flag = (Integer) param[0];
        switch (flag) {
            case GUIDE_SYN_CONTACT_DONE:
                isfinish = true;
                progressBar.setProgress(100);
                starButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                findbButton.setEnabled(true);
                createButton.setEnabled(true);
                Toast.makeText(this, "同步完成",Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
        super.refresh(param);

    }

}
