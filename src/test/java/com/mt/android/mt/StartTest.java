package com.mt.android.mt;

import static org.junit.Assert.*;

import com.mt.android.host.PhoneHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private PhoneHost phone;

	@After
	public void tearDown() {
		if (phone != null) phone.shutdown();
	}

	@Test
	public void splashLeadsToMainScreen() {
		phone = new PhoneHost();
		phone.launch();
		phone.idle(6000);
		MtActivity mt = phone.top(MtActivity.class);
		assertNotNull(mt);
	}
}
