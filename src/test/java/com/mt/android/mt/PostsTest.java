/*
 * Robolectric tests drive the app's post screens end to end through a PhoneHost, which starts
 * activities, taps views and waits for conditions, against a local server. A MeeetDataIF seeds
 * that server and then reads it back to check what the app sent. Each test registers users and
 * posts through Seed and data, logs in through user and logIn, acts on the screen, and asserts on
 * both the views and the server's records. The pho field carries the phone number from user to a
 * later phone.logIn, so user must run before any login that relies on it.
 */
package com.mt.android.mt;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mt.android.common.MeeetDataIF;
import com.mt.android.entity.BlogInfoEntity;
import com.mt.android.entity.CommentEntity;
import com.mt.android.entity.FriendEntity;
import com.mt.android.host.PhoneHost;
import com.mt.android.host.Seed;
import com.mt.android.logic.MD5Util;
import com.mt.android.util.FileUtils;
import com.mt.android.widget.ReplyAdapter;
import com.mt.android.widget.RightCharacterListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Posts: the feed and its channels, rows, pictures, voice, a post's detail with its comments,
 * collect, receivers and delete, commenting, and writing a post.
 */
@RunWith(RobolectricTestRunner.class)
public class PostsTest {
	/**
	 * Replaced in every setUp, so no screen state carries between tests; server data does carry
	 * over, which is why waitOrder tolerates other tests' posts.
	 */
	private PhoneHost phone;
	/**
	 * Talks to the server's data directly, both to seed rows the app later loads and to read back
	 * what the app stored.
	 */
	private final MeeetDataIF data = new MeeetDataIF();

	@Before
	public void setUp() {
		phone = new PhoneHost();
	}

	@After
	public void tearDown() {
		phone.shutdown();
	}

	/**
	 * Phone number from the most recent user call; logIn and tests that log in by hand read it, so
	 * a second user call before logging in replaces it.
	 */
	private String pho;

	/** Registers a user with the friends as phone friends. */
	private int user(String name, int... friends) throws Exception {
		pho = Seed.newPhone();
		int uid = Seed.register(name, pho, "123456");
		for (int f : friends) {
			// The friend's uid is passed as a string, as addPhoFriend takes it.
			data.addPhoFriend(uid, String.valueOf(f), 2);
		}
		return uid;
	}

	/** Registers a user with the friends as phone friends and logs them in through the login screen. */
	private int logIn(String name, int... friends) throws Exception {
		int uid = user(name, friends);
		// Uses the pho just set by user, with the password every registration in this class uses.
		phone.logIn(pho, "123456");
		return uid;
	}

	private void waitToast(final String text) {
		phone.waitUntil("toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				// showedToast checks the toasts recorded so far, so a toast that has already
				// closed still matches.
				return ShadowToast.showedToast(text);
			}
		});
	}

	private void waitCount(final ListView list, final int count) {
		phone.waitUntil(count + " rows", new Callable<Boolean>() {
			public Boolean call() {
				// The count includes any header and footer rows the adapter wraps, which is why
				// callers pass sums such as 10 + 2.
				return list.getAdapter().getCount() == count;
			}
		});
	}

	/** Opens the post showing text from the feed and waits for its comments' first page. */
	private void open(String text) {
		phone.clickRow((ListView) phone.view(R.id.browser_listview), text);
		// top fails unless the detail activity is in front; the 1500 ms idle lets the first
		// comment request finish before callers read the list.
		phone.top(BlogDetailActivity.class);
		phone.idle(1500);
	}

	/** A finger drags the list down from its top and lets go. */
	private void pull(View list) {
		long t = SystemClock.uptimeMillis();
		// All events share one down and event time t; the drag starts at y 50, then moves in
		// 20-pixel steps from 60 to 400, which is 18 moves and 350 pixels, before releasing at
		// 400.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		for (int y = 60; y <= 400; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
		// Runs queued work so the release is handled before the caller starts waiting.
		phone.pump();
	}

	/** Taps the footer of a list, scrolled to its end. */
	private void tapFooter(ListView list) {
		// Selecting the last adapter position, the footer, makes the list lay it out as its last
		// visible child, which the click below then hits.
		list.setSelection(list.getAdapter().getCount() - 1);
		phone.idle(100);
		phone.click(list.getChildAt(list.getChildCount() - 1));
	}

	/**
	 * Waits until the feed holds first, and second (if at all) below it. Other tests' posts share
	 * the open channel.
	 */
	private void waitOrder(final String first, final String second) {
		phone.waitUntil(first + " above " + second, new Callable<Boolean>() {
			public Boolean call() {
				ListView feed = phone.view(R.id.browser_listview);
				List<String> txts = new ArrayList<String>();
				for (int i = 0; i < feed.getCount(); i++) {
					Object blog = feed.getItemAtPosition(i);
					// Headers and footers are not BlogInfoEntity; mapping them to an empty string
					// keeps each list index equal to its adapter position.
					txts.add(blog instanceof BlogInfoEntity ? ((BlogInfoEntity) blog).getTxt() : "");
				}
				int i = txts.indexOf(first);
				// Passes when first is present and second is either absent or lower: with texts
				// ["", A, B], first A at 1 and second B at 2 gives true.
				return i >= 0 && (txts.indexOf(second) < 0 || i < txts.indexOf(second));
			}
		});
	}

	private void waitBanner() {
		// Makes the host check for messages now, so the banner can appear within the wait.
		phone.pollMessages();
		phone.waitUntil("the new message banner", new Callable<Boolean>() {
			public Boolean call() {
				return phone.view(R.id.new_msg_txt).getVisibility() == View.VISIBLE;
			}
		});
	}

	private int postAt(int uid, String txt, double lati, double longi) throws Exception {
		// null attaches no pictures; addBlog answers with a map whose bid entry is the new post's
		// id, unboxed here.
		return (Integer) data.addBlog(uid, txt, "0", "", "", lati, longi, null).get("bid");
	}

	/** Picks a circle in the main screen's left pane. */
	private void circle(String name) {
		phone.click(phone.view(R.id.title_im_set));
		ListView left = phone.view(R.id.mainleftlist_list);
		// Scrolling to the last row before clickRow lays out rows further down the pane so they
		// can be found.
		left.setSelection(left.getAdapter().getCount() - 1);
		phone.idle(100);
		phone.clickRow(left, name);
	}

	private void waitText(final int id, final String text) {
		phone.waitUntil(text, new Callable<Boolean>() {
			public Boolean call() {
				// Compares the whole shown text, so a view that merely contains it does not match.
				return text.equals(((TextView) phone.view(id)).getText().toString());
			}
		});
	}

	/** Another client of the server (one that records voice) makes the call, as multipart. */
	private int postRaw(String call, byte[] snd, Object... fields) throws Exception {
		// Bypasses the app and talks to the host's server port directly.
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + PhoneHost.PORT + "/" + call)
				.openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=xx");
		OutputStream os = con.getOutputStream();
		// fields are name and value pairs, so their count must be even; an odd count throws
		// ArrayIndexOutOfBoundsException at fields[i + 1]. Each pair becomes one form-data part
		// separated by the boundary xx.
		for (int i = 0; i < fields.length; i += 2) {
			os.write(("--xx\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1]
					+ "\r\n").getBytes("UTF-8"));
		}
		if (snd != null) {
			// The voice goes as a file part named snd, sent after all plain fields.
			os.write("--xx\r\nContent-Disposition: form-data; name=\"snd\"; filename=\"v.amr\"\r\n\r\n".getBytes("UTF-8"));
			os.write(snd);
			os.write("\r\n".getBytes("UTF-8"));
		}
		os.write("--xx--\r\n".getBytes("UTF-8"));
		os.close();
		JsonNode res = new ObjectMapper().readTree(con.getInputStream()).path("res");
		// A call answers with either a bid or a cid; path().asInt() reads the missing one as 0, so
		// the sum is whichever id exists, e.g. bid 7 and no cid give 7.
		return res.path("bid").asInt() + res.path("cid").asInt();
	}

	/** The phone can play the voice clip of url, streamed or once the app has saved it. */
	private void playable(String url, int ms) {
		// Built the way the app names a saved clip, the voice folder plus the MD5 of the URL and a
		// trailing I, so the shadow player finds media for the saved file.
		String path = FileUtils.getVoicePath() + File.separator + MD5Util.MD5(url) + "I";
		// MediaInfo(ms, 0) gives a duration of ms with no preparation delay; both the file and the
		// URL form are registered so either way of playing finds a clip.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(phone.application(), Uri.parse(url)),
				new ShadowMediaPlayer.MediaInfo(ms, 0));
	}

	private void waitPlaying(final List<MediaPlayer> players, final boolean playing) {
		phone.waitUntil(playing ? "a voice playing" : "no voice playing", new Callable<Boolean>() {
			public Boolean call() {
				for (MediaPlayer p : players) {
					// Any one playing player decides the answer; with none playing the result is
					// !playing, so waiting for false passes only once every player has stopped.
					if (p.isPlaying()) {
						return playing;
					}
				}
				return !playing;
			}
		});
	}

	/** A small picture file, as the phone's camera would leave one. */
	private File picture() throws Exception {
		File f = File.createTempFile("pic", ".png");
		// Width 40 is what the large-picture check in thumbnailOpensGalleryAndLargeView compares
		// against.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30,
				java.awt.image.BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}

	/** The view on screen showing exactly text. */
	private TextView textView(View v, String text) {
		// isShown rejects views hidden themselves or under a hidden parent, so a hidden row with
		// the same text does not match.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
			return (TextView) v;
		}
		// Depth-first in child order; the first match wins.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = textView(((ViewGroup) v).getChildAt(i), text);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** The feed row showing text, scrolled into view. */
	private View row(String text) {
		ListView feed = phone.view(R.id.browser_listview);
		View v = textView(feed, text);
		// If the row is not laid out, the feed scrolls one position at a time until it is; if it
		// never appears, v stays null and the parent walk below throws NullPointerException,
		// failing the test.
		for (int i = 0; v == null && i < feed.getCount(); i++) {
			feed.setSelection(i);
			phone.idle(50);
			v = textView(feed, text);
		}
		// Climbs from the text view to the feed's direct child, the whole row, so callers can find
		// its other views by id.
		while (v.getParent() != feed) {
			v = (View) v.getParent();
		}
		return v;
	}

	@Test
	public void feedShowsCirclesAndOpenChannelTabs() throws Exception {
		int b = Seed.register("小B", Seed.newPhone(), "123456");
		int d = Seed.register("小D", Seed.newPhone(), "123456");
		// Five comments make this older post the hot one, which the hot tab must rank above the
		// newer posts.
		int old = Seed.post(b, "热门的旧帖", "0");
		for (int i = 0; i < 5; i++) {
			data.addComment(b, old, "顶");
		}
		postAt(d, "北京的帖", 39.9, 116.4);
		postAt(d, "附近的新帖", 22.54, 114.05);
		int a = user("小A", b);
		// addFriendGroup returns the new group id, passed as a string to put d in that circle.
		data.addUserFriend(a, String.valueOf(data.addFriendGroup(a, "同事")), d);
		phone.logIn(pho, "123456");
		// About 151 m from the near post: 0.001 degrees of latitude is about 111 m and 0.001 of
		// longitude at 22.54 degrees about 103 m, and the root of their squares is about 151,
		// shown below as 151米.
		phone.location(22.541, 114.051);
		// Only the phone friend b's posts show by default; d's post appears only through the
		// circle.
		assertTrue(phone.texts().contains("热门的旧帖"));
		assertFalse(phone.texts().contains("附近的新帖"));
		circle("同事");
		phone.waitForText("附近的新帖");
		assertFalse(phone.texts().contains("热门的旧帖"));

		circle("公开");
		assertEquals(View.VISIBLE, phone.view(R.id.main_tabbar).getVisibility());
		// The open channel lists newest first, so the near post, written last, leads.
		waitOrder("附近的新帖", "热门的旧帖");
		phone.click(phone.view(R.id.hot_item_tv));
		waitOrder("热门的旧帖", "附近的新帖");
		phone.click(phone.view(R.id.near_item_tv));
		phone.waitUntil("the near posts with their distance", new Callable<Boolean>() {
			public Boolean call() {
				String shown = phone.texts().toString();
				// The Beijing post must be left out of the near tab while the nearby one shows
				// with its channel and distance.
				return !shown.contains("北京的帖") && shown.contains("附近的新帖, 公开, 151米");
			}
		});
	}

	@Test
	public void circleBarLeavesOutAuthorsItDoesNotKnow() throws Exception {
		int d = Seed.register("小D", Seed.newPhone(), "123456");
		int a = user("小A");
		int gid = data.addFriendGroup(a, "同事");
		phone.logIn(pho, "123456");
		// a member added on another phone after this one loaded its circles
		data.addUserFriend(a, String.valueOf(gid), d);
		Seed.post(d, "新同事的帖", "0");
		circle("同事");
		phone.waitForText("新同事的帖");
		// The first face slot stays hidden because d was not among the members loaded at login.
		assertEquals(View.GONE, phone.view(R.id.friend_ico1).getVisibility());
	}

	@Test
	public void pullShowsNewCountAndMoreLoadsOlder() throws Exception {
		int b = Seed.register("小B", Seed.newPhone(), "123456");
		// 21 posts are one more than a page of 20, so one is left for the footer to load.
		for (int i = 1; i <= 21; i++) {
			Seed.post(b, "帖子" + i, "0");
		}
		logIn("小A", b);
		ListView feed = phone.view(R.id.browser_listview);
		// A page of 20 posts plus the footer row.
		assertEquals(20 + 1, feed.getAdapter().getCount());
		Seed.post(b, "新帖1", "0");
		Seed.post(b, "新帖2", "0");
		pull(feed);
		waitText(R.id.toast_tv, "有2条新博文");
		// The pull reloads the newest page, so the count stays a page plus footer instead of
		// growing by the two new posts.
		waitCount(feed, 20 + 1);
		pull(feed);
		waitText(R.id.toast_tv, "没有新博文！");
		tapFooter(feed);
		// All 23 posts plus the footer; row then finds the oldest post or throws.
		waitCount(feed, 23 + 1);
		row("帖子1");
	}

	@Test
	public void rowsShowFacesCountsTagsForwardsAndDeals() throws Exception {
		int b = Seed.register("小B", Seed.newPhone(), "123456");
		int p1 = Seed.post(b, "[微笑]好开心", "0");
		data.addComment(b, p1, "赞");
		// pbid makes this post a forward of p1, which the row shows as the author's name and the
		// forwarded text.
		postRaw("addBlog", null, "uid", b, "txt", "转一下", "gids", "0", "pbid", p1);
		data.addBlog(b, "一起去吃", "0", "", "1001", 0, 0, null);
		logIn("小A", b);
		View r1 = row("[微笑]好开心");
		TextView txt = (TextView) r1.findViewById(R.id.blog_content);
		// The face code in the text must become exactly one ImageSpan.
		assertEquals(1, ((Spanned) txt.getText()).getSpans(0, txt.length(), ImageSpan.class).length);
		assertEquals("1", ((TextView) r1.findViewById(R.id.com_count)).getText().toString());
		assertEquals(View.VISIBLE, r1.findViewById(R.id.open_text).getVisibility());
		assertTrue(((TextView) r1.findViewById(R.id.time_text)).getText().toString().startsWith("今天 "));
		assertEquals("小B：[微笑]好开心",
				((TextView) row("转一下").findViewById(R.id.p_content)).getText().toString());
		assertEquals("【海上渔村海鲜自助】  海鲜自助晚餐1位，节假日通用",
				((TextView) row("一起去吃").findViewById(R.id.p_content)).getText().toString());
		// the deal's picture shows, also in the row the forward had, where a tap opens nothing
		assertEquals(View.VISIBLE, row("一起去吃").findViewById(R.id.p_image01).getVisibility());
		// A second deal post and a pull rebind the rows before the first deal row is checked
		// again.
		data.addBlog(b, "再去吃", "0", "", "1001", 0, 0, null);
		pull(phone.view(R.id.browser_listview));
		phone.waitForText("再去吃");
		View pic = row("一起去吃").findViewById(R.id.p_image01);
		assertEquals(View.VISIBLE, pic.getVisibility());
		// performClick returns false when the view has no click listener, so tapping the picture
		// does nothing.
		assertFalse(pic.performClick());
	}

	@Test
	public void thumbnailOpensGalleryAndLargeView() throws Exception {
		int b = Seed.register("小B", Seed.newPhone(), "123456");
		// Two pictures attach to the post; image02 is the row's second thumbnail.
		data.addBlog(b, "有图", "0", "", "", 0, 0, new File[] { picture(), picture() });
		logIn("小A", b);
		View thumb = row("有图").findViewById(R.id.image02);
		assertEquals(View.VISIBLE, thumb.getVisibility());
		phone.click(thumb);
		Dialog gallery = ShadowDialog.getLatestDialog();
		assertEquals(2, ((Gallery) gallery.findViewById(R.id.image_gallery)).getAdapter().getCount());
		// Tapping the second thumbnail opens the gallery at index 1.
		assertEquals(1, ((Gallery) gallery.findViewById(R.id.image_gallery)).getSelectedItemPosition());
		phone.click(gallery.findViewById(R.id.look_large_bt));
		phone.top(MultiTouchImageActivity.class);
		// The counter reads position over total, so index 1 of 2 shows 2/2.
		assertEquals("2/2", ((TextView) phone.view(R.id.image_count_hint)).getText().toString());
		final ImageView large = phone.view(R.id.large_image);
		phone.waitUntil("the large picture", new Callable<Boolean>() {
			public Boolean call() {
				return ((BitmapDrawable) large.getDrawable()).getBitmap().getWidth() == 40;
			}
		});
		phone.click(phone.view(R.id.save_bt));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("图片已保存到"));
	}

	@Test
	public void voicePostAndCommentPlayAndStop() throws Exception {
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every MediaPlayer the app creates is collected, so waitPlaying can check them all
		// whichever screen made them.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		int b = Seed.register("小B", Seed.newPhone(), "123456");
		byte[] voice = "#!AMR\n...".getBytes("UTF-8");
		// stim matches the registered durations below: 5 with 5000 ms here, 3 with 3000 ms for the
		// comment.
		int bid = postRaw("addBlog", voice, "uid", b, "gids", "0", "stim", 5);
		postRaw("addComment", voice, "uid", b, "bid", bid, "stim", 3);
		// The stored snd URLs are read back so playable registers exactly what the app will open.
		playable(data.getBlogsById(String.valueOf(bid)).get(0).getSnd(), 5000);
		playable(data.getComsByBid(bid, 0, 10, 1).get(0).getSnd(), 3000);
		logIn("小A", b);
		// Without an SD card the post's voice is streamed.
		View bubble = phone.view(R.id.voice_blog_layout);
		phone.click(bubble);
		waitPlaying(players, true);
		// A second tap on the same bubble must stop playback.
		phone.click(bubble);
		waitPlaying(players, false);

		// With one, the comment's voice is saved first and played from the card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		phone.clickRow((ListView) phone.view(R.id.browser_listview), "小B");
		phone.top(BlogDetailActivity.class);
		phone.waitUntil("the comment's voice", new Callable<Boolean>() {
			public Boolean call() {
				View v = phone.top().findViewById(R.id.voice_blog_layout);
				return v != null && v.isShown();
			}
		});
		bubble = phone.view(R.id.voice_blog_layout);
		phone.click(bubble);
		waitPlaying(players, true);
		// The voice folder must now hold the saved clip.
		assertTrue(new File(FileUtils.getVoicePath()).list().length > 0);
		phone.click(bubble);
		waitPlaying(players, false);
		// Played again, its row scrolled off and back binds to another view: a stop greys that one.
		phone.click(bubble);
		waitPlaying(players, true);
		ReplyAdapter replies = (ReplyAdapter) ((HeaderViewListAdapter) ((ListView) phone
				.view(R.id.reply_list)).getAdapter()).getWrappedAdapter();
		// A null convertView builds a fresh view for row 0, bound the way a row scrolled off and
		// back would be.
		View row = replies.getView(0, null, null);
		replies.stopVoice();
		// stopVoice must reset the background of this newest view, not only the one that was
		// tapped.
		assertFalse(row.findViewById(R.id.voice_img).getBackground() instanceof AnimationDrawable);
	}

	@Test
	public void detailPagesCommentsCollectsAndGoesBack() throws Exception {
		int b = Seed.register("小B", Seed.newPhone(), "123456");
		int bid = Seed.post(b, "看电影去", "0");
		// Twelve comments are more than the first page of 10.
		for (int i = 1; i <= 12; i++) {
			data.addComment(b, bid, "评论" + i);
		}
		int a = logIn("小A", b);
		open("看电影去");
		ListView replies = phone.view(R.id.reply_list);
		// Ten comments plus the list's two extra rows.
		waitCount(replies, 10 + 2);
		assertTrue(phone.texts().contains("评论1"));
		tapFooter(replies);
		waitCount(replies, 12 + 2);

		phone.click(phone.view(R.id.detail_collection_layout));
		waitToast("收藏成功！");
		// Both the server record and the button label follow each toggle.
		assertTrue(data.collectBlogStatus(a, bid));
		assertEquals("取消收藏", ((TextView) phone.view(R.id.textView3)).getText().toString());
		phone.click(phone.view(R.id.detail_collection_layout));
		waitToast("已取消收藏！");
		assertFalse(data.collectBlogStatus(a, bid));

		// another post sent to the open screen shows its own comments and collect state
		int other = Seed.post(b, "去看海", "0");
		data.addComment(b, other, "海边见");
		// Collecting the first post again leaves its label collected, so the next post's label
		// must be reloaded to pass.
		phone.click(phone.view(R.id.detail_collection_layout));
		waitText(R.id.textView3, "取消收藏");
		phone.start(new Intent(phone.application(), BlogDetailActivity.class)
				.putExtra("blog", data.getBlogsById(String.valueOf(other)).get(0)), null, -1);
		waitCount(replies, 1 + 2);
		// Position 1 is the first comment, after the header row.
		assertEquals("海边见", ((CommentEntity) replies.getAdapter().getItem(1)).getTxt());
		assertEquals("收藏", ((TextView) phone.view(R.id.textView3)).getText().toString());

		phone.click(phone.view(R.id.return_bt_blog_detail));
		phone.top(MtActivity.class);
	}

	@Test
	public void messageBannerOpensPostWithItsComments() throws Exception {
		int b = Seed.register("小B", Seed.newPhone(), "123456");
		int a = logIn("小A", b);
		// The post is the logged-in user's own, so b's comment on it makes a message for them.
		int bid = Seed.post(a, "新买的相机", "0");
		data.addComment(b, bid, "真不错");
		waitBanner();
		phone.click(phone.view(R.id.new_msg_txt));
		phone.top(BlogDetailActivity.class);
		phone.waitForText("新买的相机");
		phone.waitForText("真不错");
	}

	@Test
	public void authorAddsReceiversAndDeletes() throws Exception {
		int c = Seed.register("小C", Seed.newPhone(), "123456");
		// c is the author's only phone friend, so the receiver picker offers c.
		int a = user("小A", c);
		int bid = Seed.post(a, "只给朋友看", "0");
		phone.logIn(pho, "123456");
		open("只给朋友看");
		// The author's detail screen hides this button bar.
		assertEquals(View.GONE, phone.view(R.id.blogdetail_btn_layout).getVisibility());
		phone.click(phone.view(R.id.receiver_layout));
		phone.top(AddReceiverActivity.class);
		phone.clickRow((ListView) phone.view(R.id.createright_list), "小C");
		phone.click(phone.view(R.id.nextlayout));
		waitToast("添加成功");
		phone.top(BlogDetailActivity.class);
		// ruserBlog lists the post's receivers; c must now be among them.
		assertTrue(((List<?>) data.ruserBlog(a, bid).get("res")).contains(c));
		// the added receiver is not offered again
		phone.click(phone.view(R.id.receiver_layout));
		// The picker leaves out receivers already added.
		assertFalse(phone.texts().contains("小C"));
		phone.back();

		phone.click(phone.view(R.id.del_blog_btn));
		waitToast("删除成功！");
		phone.top(MtActivity.class);
		assertFalse(phone.texts().contains("只给朋友看"));
		// The server no longer has the post.
		assertTrue(data.getBlogsById(String.valueOf(bid)).isEmpty());
	}

	@Test
	public void commentIsSentAndShown() throws Exception {
		int b = Seed.register("小B", Seed.newPhone(), "123456");
		int bid = Seed.post(b, "周末爬山", "0");
		logIn("小A", b);
		open("周末爬山");
		// the empty first page leaves no spinner
		assertEquals(View.GONE, phone.view(R.id.llyt_loading).getVisibility());
		// The more text shows in the spinner's place.
		assertEquals(View.VISIBLE, phone.view(R.id.txt_more).getVisibility());
		EditText input = phone.view(R.id.blog_com_txt);
		phone.type(input, "我也去");
		phone.click(phone.view(R.id.blog_com_bt));
		waitToast("评论成功！");
		phone.waitForText("我也去");
		// A sent comment clears the input.
		assertEquals("", input.getText().toString());
		assertEquals("我也去", data.getComsByBid(bid, 0, 10, 1).get(0).getTxt());
		// a second comment, on a post that has one, shows at once and the first only once
		phone.type(input, "带上我");
		phone.click(phone.view(R.id.blog_com_bt));
		ListView replies = phone.view(R.id.reply_list);
		// Two comments plus the header and footer rows; the second shows at position 2 only if the
		// first was not added twice.
		waitCount(replies, 2 + 2);
		assertEquals("带上我", ((CommentEntity) replies.getAdapter().getItem(2)).getTxt());
	}

	@Test
	public void writePostWithFaceAndPictureToACircle() throws Exception {
		int b = Seed.register("小B", Seed.newPhone(), "123456");
		int a = logIn("小A", b);
		phone.click(phone.view(R.id.title_im_create));
		BlogCreateActivity create = phone.top(BlogCreateActivity.class);
		// Committing with neither text nor picture is refused with a toast.
		phone.click(phone.view(R.id.commit_bt));
		assertEquals("请输入内容或添加图片", ShadowToast.getTextOfLatestToast());

		phone.click(phone.view(R.id.keyboard_iv));
		GridView faces = phone.view(R.id.cb_face_gv);
		// The first face is inserted before the text appended next, giving the face code then the
		// text that the post is later checked for.
		faces.performItemClick(faces.getChildAt(0), 0, 0);
		EditText input = phone.view(R.id.create_blog_info_et);
		input.getText().append("天气真好");
		phone.click(phone.view(R.id.album_iv));
		// nextExternal gives the request the album button started, and answer returns the picture
		// as if the picker had chosen it.
		phone.answer(phone.nextExternal(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
		assertEquals(1, ((ViewGroup) phone.view(R.id.create_image_layout)).getChildCount());

		phone.click(phone.view(R.id.commit_bt));
		// left_View is the pane the commit opened; sending with nothing picked is refused.
		phone.click(create.left_View.findViewById(R.id.createleft_send));
		assertEquals("请选择发送的圈子或好友", ShadowToast.getTextOfLatestToast());
		phone.clickRow((ListView) create.left_View.findViewById(R.id.createleft_list), "手机好友");
		phone.click(create.left_View.findViewById(R.id.createleft_send));
		waitToast("发送成功");
		phone.top(MtActivity.class);
		phone.waitForText("[微笑]天气真好");
		assertEquals(View.VISIBLE, row("[微笑]天气真好").findViewById(R.id.image01).getVisibility());
		// b's listing of the user's posts has the new one first, and getOpen holds 1 for this
		// circle choice.
		BlogInfoEntity post = data.getUserBlogList(20, 1, b, a).get(0);
		assertEquals("[微笑]天气真好", post.getTxt());
		assertEquals(1, post.getOpen());
	}

	@Test
	public void writePostToAFriendPickedInTheRightPane() throws Exception {
		int b = Seed.register("小B", Seed.newPhone(), "123456");
		String c = Seed.newPhone();
		String d = Seed.newPhone();
		Seed.register("小C", c, "123456");
		int dUid = Seed.register("小D", d, "123456");
		int a = user("小A", b, Seed.register("小E", Seed.newPhone(), "123456"));
		// 小C and 小D are in the address book without a name, 小D then as a net friend
		Seed.book(a, "", c, "", d);
		// d leaves the phone friends and comes back as a net friend with no group.
		data.delFriendsByIds(a, String.valueOf(dUid));
		data.addUserFriend(a, "", dUid);
		phone.logIn(pho, "123456");
		phone.click(phone.view(R.id.title_im_create));
		BlogCreateActivity create = phone.top(BlogCreateActivity.class);
		phone.type((EditText) phone.view(R.id.create_blog_info_et), "只告诉你");
		phone.click(phone.view(R.id.commit_bt));
		// Tapping the left list's footer leads to right_View, where the friend is picked.
		tapFooter((ListView) create.left_View.findViewById(R.id.createleft_list));
		phone.clickRow((ListView) create.right_View.findViewById(R.id.createleft_list), "小B");
		phone.click(create.right_View.findViewById(R.id.createleft_send));
		waitToast("发送成功");
		BlogInfoEntity post = data.getUserBlogList(20, 1, a, a).get(0);
		assertEquals("只告诉你", post.getTxt());
		// Only b receives the post.
		assertEquals(Arrays.asList(b), data.ruserBlog(a, post.getBid()).get("res"));
		// more receivers: the letter index and the net tab take the friends without a name
		open("只告诉你");
		phone.click(phone.view(R.id.receiver_layout));
		RightCharacterListView index = phone.view(R.id.rightCharacterListView_sel);
		float y = index.getHeight() * 1.5f / 2; // #, X
		// y is three quarters of the index's height; a down and up there picks the index entry at
		// that point.
		index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
		index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, y, 0));
		// The head title switches to the net tab, where d, the friend without a name, must come
		// first.
		phone.click(phone.view(R.id.rightlist_headtitle));
		ListView list = phone.view(R.id.createright_list);
		assertEquals(dUid, ((FriendEntity) list.getItemAtPosition(0)).getUid());
	}

	@Test
	public void visitorCannotCollectOrComment() throws Exception {
		int b = Seed.register("小B", Seed.newPhone(), "123456");
		int bid = Seed.post(b, "路过看看", "0");
		// Starts the app without logging in.
		phone.startApp();
		open("路过看看");
		phone.click(phone.view(R.id.detail_collection_layout));
		// Collecting needs a login and is refused at once.
		assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());
		EditText input = phone.view(R.id.blog_com_txt);
		phone.type(input, "写点什么");
		phone.click(phone.view(R.id.blog_com_bt));
		waitToast("评论失败！");
		// The failed comment keeps the typed text and stores nothing on the server.
		assertEquals("写点什么", input.getText().toString());
		assertTrue(data.getComsByBid(bid, 0, 10, 1).isEmpty());
	}

	@Test
	public void postDeletedBeforeItsMessageIsOpenedCloses() throws Exception {
		int b = Seed.register("小B", Seed.newPhone(), "123456");
		int a = logIn("小A", b);
		int bid = Seed.post(a, "马上删掉", "0");
		data.addComment(b, bid, "来晚了");
		waitBanner();
		// Deleting after the banner shows makes the tap open a post that no longer exists.
		data.deleteBlog(a, bid);
		phone.click(phone.view(R.id.new_msg_txt));
		waitToast("该博文已被删除！");
		// The app leaves the detail and returns to the main activity.
		phone.top(MtActivity.class);
	}

	@Test
	public void nearTabWithoutLocationExplains() throws Exception {
		// No phone.location call is made, so the app has no position when the near tab is opened.
		logIn("小A");
		circle("公开");
		phone.click(phone.view(R.id.near_item_tv));
		assertEquals("无法获取您的地理位置，请在设置中打开定位服务后重试。",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.hint_txt)).getText().toString());
	}
}
