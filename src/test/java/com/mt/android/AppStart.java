/*
 * Runs the app once under Robolectric with native graphics and prints the front screen's class and
 * texts right after launch. It prints them again once the start screen has passed, then writes the
 * main screen to a PNG.
 */
package com.mt.android;

import com.mt.android.host.PhoneHost;
import com.mt.android.host.Seed;
import com.mt.android.mt.MtActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see README): the stand-in server with two posts in the open channel, then
 * the app launched as from the phone's launcher. It prints what the main screen shows and saves
 * it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		PhoneHost phone = new PhoneHost();
		int uid = Seed.register("小李", Seed.newPhone(), "123456");
		Seed.post(uid, "周末一起去爬山吧[微笑]", "0");
		Seed.post(uid, "新开的川菜馆很不错", "0");
		phone.launch();
		System.out.println("== " + phone.top().getClass().getSimpleName() + ": " + phone.texts());
		// Six seconds of main-looper time for the start screen; then top throws an AssertionError
		// unless MtActivity is in front.
		phone.idle(6000);
		phone.top(MtActivity.class);
		phone.idle(2000);
		System.out.println("== " + phone.top().getClass().getSimpleName() + ": " + phone.texts());
		File png = new File("target/start.png");
		phone.screenshot(png);
		System.out.println("== screen saved as " + png.getPath());
		// Stops the service and message poll and resets the app's statics, so other tests in the
		// same JVM start fresh.
		phone.shutdown();
	}
}
