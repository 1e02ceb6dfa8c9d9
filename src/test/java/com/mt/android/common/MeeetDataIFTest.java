/*
 * Checks the shapes MeeetDataIF returns when the server refuses a call or cannot be reached. These
 * are result maps with ok false and an err, empty or null values, and MeeetException from the
 * methods that declare it. The first test talks to the running local server. The other two point
 * the client at a closed port through PhoneHost.serverDown, which swaps MeeetApplication.context,
 * so each test's context is put back afterwards.
 */
package com.mt.android.common;

import static org.junit.Assert.*;

import android.content.Context;

import com.mt.android.entity.FriendGroupEntity;
import com.mt.android.entity.UserEntity;
import com.mt.android.host.PhoneHost;
import com.mt.android.host.Seed;
import com.mt.android.mt.MeeetApplication;
import com.mt.android.util.MeeetUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** The client's failure forms that the screens and the service handle. */
@RunWith(RobolectricTestRunner.class)
public class MeeetDataIFTest {
	private Context appContext;
	private final MeeetDataIF data = new MeeetDataIF();

	@Before
	public void setUp() {
		// Saved before each test because serverDown replaces this static context.
		appContext = MeeetApplication.context;
	}

	@After
	public void tearDown() {
		// Without this the closed-port context would stay in place for every later test in the
		// run.
		MeeetApplication.context = appContext;
	}

	/** Refused calls: ok false with the server's err, and a uid-0 user rather than null. */
	@Test
	public void refusedCallsGiveServerErrAndUidZero() throws Exception {
		PhoneHost.server();
		String pho = Seed.newPhone();
		// The account exists with the password 123456, so the next login differs only in the
		// password.
		Seed.register("小李", pho, "123456");
		MeeetUtil util = new MeeetUtil();
		HashMap<String, Object> login = data.userLogin(pho, util.encode("654321"), 0, 1, 0);
		assertFalse((Boolean) login.get("ok"));
		assertEquals("密码错误", login.get("err"));
		// The user entry is present even on failure, so reading its uid does not throw.
		assertEquals(0, ((UserEntity) login.get("user")).getUid());
		login = data.userLogin(Seed.newPhone(), util.encode("123456"), 0, 1, 0);
		assertEquals("该手机号未注册", login.get("err"));
		assertEquals(0, ((UserEntity) login.get("user")).getUid());
		// The same phone with the right password succeeds, showing that the two failures above
		// came from the inputs.
		assertTrue((Boolean) data.userLogin(pho, util.encode("123456"), 0, 1, 0).get("ok"));
		HashMap<String, Object> code = data.regVeriCode(pho);
		assertFalse((Boolean) code.get("ok"));
		assertEquals("该手机号已注册，请直接登录", code.get("err"));
		assertEquals(0, data.userDetail(999999, 0).getUid());
	}

	/** A server that is down: the calls without a throws clause give what their callers handle. */
	@Test
	public void downServerGivesFormsCallersHandle() throws Exception {
		// The returned original context is not kept here; tearDown restores the one saved in
		// setUp.
		PhoneHost.serverDown();
		HashMap<String, Object> login = data.userLogin("13900000000", "x", 0, 1, 0);
		assertFalse((Boolean) login.get("ok"));
		assertNotNull(login.get("err"));
		assertEquals(0, ((UserEntity) login.get("user")).getUid());
		assertFalse((Boolean) data.regVeriCode("13900000000").get("ok"));
		assertFalse((Boolean) data.userRegister("1", "a", "x", "13900000000").get("ok"));
		List<FriendGroupEntity> groups = data.getFriendGroup(1);
		assertTrue(groups.isEmpty());
		// Adding at index 0 passes only if the empty list returned on failure can be changed.
		groups.add(0, new FriendGroupEntity());
		assertNull(data.getStranger(1));
		assertNotNull(data.setUserName(1, "a"));
		assertFalse(data.changePassword(1, "a", "b"));
		Map<?, ?> count = data.getBlogUpdateCount("20120101000000", 1);
		assertFalse((Boolean) count.get("ok"));
		assertFalse((Boolean) data.getSoftVer().get("ok"));
		assertFalse((Boolean) data.getDefaultComment(1).get("ok"));
		assertNotNull(data.getMessageCount(1, 1, "20120101000000", 63));
	}

	/** A server that is down: the calls the callers catch MeeetException around throw it. */
	@Test
	public void downServerThrowsWhereCallersCatch() throws Exception {
		PhoneHost.serverDown();
		throwsMeeetException(new Callable<Object>() {
			public Object call() throws Exception {
				return data.getBlogInfoList(20, 1, 1, 1, 0, "");
			}
		});
		throwsMeeetException(new Callable<Object>() {
			public Object call() throws Exception {
				return data.getComsByBid(1, 0, 10, 1);
			}
		});
		throwsMeeetException(new Callable<Object>() {
			public Object call() throws Exception {
				return data.userDetail(1, 1);
			}
		});
		throwsMeeetException(new Callable<Object>() {
			public Object call() throws Exception {
				return data.getVeriCode(1, "", "x", "13900000000", 1);
			}
		});
	}

	/**
	 * Passes only when the call throws MeeetException. A normal return reaches fail, and any other
	 * exception, or the AssertionError from fail, escapes and fails the test.
	 */
	private static void throwsMeeetException(Callable<Object> call) throws Exception {
		try {
			call.call();
			fail("no MeeetException");
		} catch (MeeetException e) {
			// what the callers catch
		}
	}
}
