/*
 * Seeds one registered user and a post whose text ends with that user's uid, then launches the
 * app, so each test begins wherever the splash leads with that post available. The tests cover the
 * logged-out main screen, the refresh guard of the post list and opening a post from the list.
 */
package com.mt.android.mt;

import static org.junit.Assert.*;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.mt.android.host.PhoneHost;
import com.mt.android.host.Seed;
import com.mt.android.widget.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: the splash, the main screen logged out with the open channel, a post's detail. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private PhoneHost phone;
	private String text;

	@Before
	public void setUp() {
		phone = new PhoneHost();
		int uid = Seed.register("小王", Seed.newPhone(), "123456");
		// The uid makes the post text unique to this run, so it can be found in the list.
		text = "开放频道的新博文 " + uid;
		Seed.post(uid, text, "0");
		phone.startApp();
	}

	@After
	public void tearDown() {
		phone.shutdown();
	}

	@Test
	public void splashLeadsToMainScreenWithOpenChannel() {
		phone.top(MtActivity.class);
		assertTrue(phone.texts().contains(text));
		assertEquals(View.VISIBLE, phone.view(R.id.no_login_layout).getVisibility());
		assertTrue(phone.texts().contains("登录"));
	}

	@Test
	public void tapOnTheListWhileItRefreshesStartsNoSecondRefresh() {
		PullToRefreshListView list = phone.view(R.id.browser_listview);
		final int[] refreshes = { 0 };
		// The listener counts refreshes: refreshDealing starts one, and the tap after it must not
		// start another, so the count stays at 1.
		list.setOnRefreshListener(() -> refreshes[0]++);
		list.refreshDealing();
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(1, refreshes[0]);
	}

	@Test
	public void tappingPostOpensItsDetail() {
		phone.clickRow((ListView) phone.view(R.id.browser_listview), text);
		phone.top(BlogDetailActivity.class);
		phone.waitForText(text);
	}
}
