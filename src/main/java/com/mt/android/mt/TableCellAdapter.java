/*
 * Feeds a list of blog posts and places extra rows before them: a header view supplied through
 * setStartView, an optional ad image, and a placeholder image row that stands in for the posts
 * when a logged-in user's list is empty. getCount and getView use the same offsets, so getView
 * turns a list position into a cell_data index by subtracting the header and ad rows, then binds
 * that post into a recycled ViewHolder row. Post rows can play a voice clip through one shared
 * MediaPlayer; the playing row is tracked in voiceIndex and voiceView and reset by stopVoice,
 * which the RunnableTask timer reaches through mhandler. setContactName rewrites post names and
 * friend types from MainService.g_groupFriend whenever data is loaded, and the static tipIndex and
 * view fields let any row hide the tip bubbles another row opened.
 */
package com.mt.android.mt;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mt.android.entity.BlogInfoEntity;
import com.mt.android.entity.FriendEntity;
import com.mt.android.entity.FriendGroupEntity;
import com.mt.android.entity.UserEntity;
import com.mt.android.logic.BaseActivity;
import com.mt.android.logic.IMeeetActivity;
import com.mt.android.logic.MainService;
import com.mt.android.util.MeeetUtil;
import com.mt.android.util.TextUtil;
import com.mt.android.widget.ImageAdapter;

import java.util.ArrayList;
import java.util.TimerTask;

public class TableCellAdapter extends BaseAdapter {
	/** This holds the data, Blog list */
	private ArrayList<BlogInfoEntity> cell_data = new ArrayList<BlogInfoEntity>();
	/**
	 * When true, post rows show the avatar and tapping it opens a profile; when false the avatar
	 * is hidden, and showCircle decides whether the circle and open flags are shown instead.
	 */
	public boolean showicon = true;
	/**
	 * When true, the comment and share counters are hidden and the row shows its distance from the
	 * global position held in MeeetApplication.
	 */
	public boolean showDistance = false;
	/**
	 * Lets the open bits of each post show circle_text and open_text while avatars are shown; rows
	 * bound with showicon false use showCircle instead.
	 */
	private boolean showOpenCircle = false;
	/**
	 * Set to 1 when a logged-in user's list is empty. getCount compares it with 1 and getView
	 * compares it with 0, so keep it at 0 or 1. A non-zero value also removes the ad row.
	 */
	private int no_blog = 0;
	/**
	 * no_friend and no_reg are changed only through their setters; together with no_blog and
	 * no_circle they pick which images the header and placeholder rows show for the current group.
	 */
	private int no_friend = 0;
	private int no_reg = 0;
	/**
	 * Computed only in setCell_data; the constructor leaves it at 0.
	 */
	private int no_circle = 0;
	/** Hold the context that calls this adapter */
	private final Context pcontext;
	/**
	 * Supplies the logged-in user for the empty-list and own-post checks, and records user flow
	 * when the ad or an image is tapped.
	 */
	private MeeetApplication application;
	/**
	 * When true, the header, ad and placeholder rows are all left out and post rows get the
	 * compact layout set up when a row is first inflated.
	 */
	private boolean showUserBlog = false;
	/**
	 * The ad row appears only while showAd is true, showUserBlog is false and no_blog is 0;
	 * adImage and adUrl are what that row shows and opens.
	 */
	private boolean showAd = false;
	private Bitmap adImage = null;
	private String adUrl = null;
	/**
	 * Used only when showicon is false: it hides the name line and shows the circle and open flags
	 * straight from the post's open bits.
	 */
	public boolean showCircle;

	/**
	 * Inflates the image-viewer dialog content; getView creates its own inflater for list rows.
	 */
	private LayoutInflater layoutInflater;

	/**
	 * Static, so it is shared by every adapter instance: the post index whose tip bubble was last
	 * toggled.
	 */
	public static int tipIndex = 0;

	/**
	 * Static row view whose tip bubbles were last opened, so a tap in another row, a row touch or
	 * an image tap can hide them.
	 */
	public static View view;

	/**
	 * The voice layout of the row that is playing or was last started, and that row's post index;
	 * stopVoice greys it and sets them back to null and -1.
	 */
	public View voiceView;
	public int voiceIndex = -1;
	/**
	 * Created on the first voice tap and shared by every row; stopVoice stops and resets it,
	 * releaseVoice frees it.
	 */
	private MediaPlayer player;

	/**
	 * The no-argument Handler is bound to the thread that builds the adapter, so RunnableTask can
	 * trigger stopVoice on that thread instead of its timer thread. Every message, whatever its
	 * code, stops playback.
	 */
	final Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			stopVoice();
			super.handleMessage(msg);
		}
	};

	/**
	 * Timer task that ends playback: each run compares the player's position with its duration,
	 * and the stop is posted through mhandler rather than done on the timer thread.
	 */
	public class RunnableTask extends TimerTask {
		private int runs = 0;
		private int lastRun = 0;
		private View v = null;

		public RunnableTask(int time, View view) {
			super();
			// The stop is forced on run time + 1 even if the player has not reached its end; for
			// time 30 the 31st run stops it. Only the run count is used; the length of each period
			// is set by whoever schedules the task.
			this.lastRun = time + 1;
			this.v = view;
		}

		public void run() {
			runs++;
			try {
				long totalDuration = player.getDuration();
				long currDuration = player.getCurrentPosition();
				// Exceptions, such as a player that has been released and set to null, are logged,
				// and that run does nothing.
				if (totalDuration <= currDuration || runs == lastRun) {
					mhandler.sendEmptyMessage(0);
				}
			} catch (Exception e) {
				Log.e("RunnableTask", e.toString());
			}
		}
	}

	/**
	 * -1 matches none of the cases 0 to 4 in getView, so the header and placeholder use their
	 * default branches until setCurGroupID is called.
	 */
	private int curGroupID = -1;
	/**
	 * Optional header row placed at list position 0; the same view object is returned each time
	 * and not inflated here.
	 */
	private View startView = null;

	/**
	 * Builds the adapter on a first data set. no_blog is worked out the same way as in
	 * setCell_data, but no_circle is not computed here.
	 */
	public TableCellAdapter(Context context, ArrayList<BlogInfoEntity> results) {
		// Blog cell adapter
		pcontext = context;
		application = (MeeetApplication) context.getApplicationContext();
		// addAll copies references, so setContactName changes the caller's BlogInfoEntity objects
		// too.
		cell_data.addAll(results);
		no_blog = 1;
		// Example: a logged-in user with uid 42 and no posts keeps no_blog at 1; any post, or no
		// user or uid 0, sets it back to 0.
		if ((cell_data.size() > 0) || (application.getNowuser() == null)
				|| (application.getNowuser().getUid() == 0)) {
			no_blog = 0;
		}
		// Must run after cell_data is filled, because it walks cell_data to rename posts and set
		// their friend type.
		setContactName();
		layoutInflater = LayoutInflater.from(context);
		// The two time colours are read once here, so getView can pick one per row without a
		// resource lookup.
		today_color = pcontext.getResources().getColor(R.color.time_color);
		other_color = pcontext.getResources().getColor(
				R.color.blog_ottime_color);
	}

	/**
	 * Supplies the ad bitmap and the link it opens. The close button recycles the bitmap, so call
	 * this with a new bitmap before turning the ad back on.
	 */
	public void setAd(boolean ad, Bitmap image, String url) {
		showAd = ad;
		adImage = image;
		adUrl = url;

	}

	/**
	 * Replaces the posts and works out the empty-list flags again. A null list changes nothing
	 * except stopping playback.
	 */
	public void setCell_data(ArrayList<BlogInfoEntity> results) {
		// Playback is stopped first because voiceIndex points at a row position that may hold a
		// different post once the data changes.
		stopVoice();
		if (results != null) {
			cell_data.clear();
			cell_data.addAll(results);
			no_blog = 1;
			// no_circle becomes 0 only when more than five groups are known: with 6 entries in
			// MainService.g_groupFriend it is 0, with 5 it stays 1.
			no_circle = 1;
			if (MainService.g_groupFriend.size() > 5) {
				no_circle = 0;
			}
			if ((cell_data.size() > 0) || (application.getNowuser() == null)
					|| (application.getNowuser().getUid() == 0)) {
				no_blog = 0;
			}
			setContactName();
		}

	}

	public ArrayList<BlogInfoEntity> getCell_data() {
		return cell_data;
	}

	/**
	 * Adds one row for the header and one for the ad, then either one placeholder row or one row
	 * per post. Example: header set, ad on, 5 posts gives 1 + 1 + 5 = 7. With no_blog 1 and
	 * curGroupID 2 the count is 1 + 0 + 1 = 2, because the ad is dropped when no_blog is not 0.
	 */
	public int getCount() {
		int count = 0;
		if ((startView != null) && (!showUserBlog)) {
			count++;
		}
		if ((showAd) && (!showUserBlog) && (no_blog == 0)) {
			count++;
		}
		if ((no_blog == 1) && (!showUserBlog) && (curGroupID != 0)) {
			count++;
		} else {
			count += cell_data.size();
		}
		return count;
	}

	/**
	 * Indexes cell_data directly with the list position, without the header and ad offsets that
	 * getView subtracts; positions past the end give null.
	 */
	public Object getItem(int position) {
		if (position < cell_data.size()) {
			return cell_data.get(position);
		} else {
			return null;
		}
	}

	public long getItemId(int position) {
		return position;
	}

	public boolean isShowDistance() {
		return showDistance;
	}

	public void setShowDistance(boolean showDistance) {
		this.showDistance = showDistance;
	}

	private int today_color;
	private int other_color;

	/**
	 * Checks the row kinds in order: ad, header, placeholder, then post. Only the post branch
	 * reuses convertView; the ad and placeholder rows are inflated new each time and the header is
	 * the stored startView.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the current row
		LayoutInflater mInflater = LayoutInflater.from(pcontext);
		// index is 0, the header's position, in the header test, and is later reused as the loop
		// counter for the thumbnails.
		int index = 0;
		int no_blog_index = 0;
		int showAdIndex = 0;
		// Example: with a header and the ad, showAdIndex is 1 and no_blog_index is 2; without a
		// header the ad takes position 0.
		if ((startView != null) && (!showUserBlog)) {
			showAdIndex++;
			no_blog_index++;
		}

		if ((showAd) && (!showUserBlog) && (no_blog == 0)) {
			no_blog_index++;
		}

		// The ad row opens adUrl with ACTION_VIEW when tapped; its close area hides the ad and
		// calls notifyDataSetChanged so getCount drops that row.
		if ((!showUserBlog) && (showAd) && (no_blog == 0)
				&& (position == showAdIndex)) {
			convertView = mInflater.inflate(R.layout.main_ad, null);
			ImageView ad = (ImageView) convertView.findViewById(R.id.ad);
			LinearLayout close_layout = (LinearLayout) convertView
					.findViewById(R.id.close_layout);
			ad.setImageBitmap(adImage);
			// 图片跳转事件
			ad.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Uri uri = Uri.parse(adUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					pcontext.startActivity(intent);
					application.setUserFlow(application.getMain_ad());
				}
			});

			close_layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The bitmap is recycled before showAd is cleared and the list refreshed, so
					// it is not drawn again unless setAd supplies a new one.
					adImage.recycle();
					showAd = false;
					TableCellAdapter.this.notifyDataSetChanged();
				}
			});
			return convertView;
		}
		if ((position == index) && (startView != null) && (!showUserBlog)) {
			// The header gets bottom padding of 10 only when no ad row follows it.
			if ((showAd) && (!showUserBlog) && (no_blog == 0)) {
				startView.setPadding(0, 0, 0, 0);
			} else {
				startView.setPadding(0, 0, 0, 10);
			}
			LinearLayout ico_layout = (LinearLayout) startView
					.findViewById(R.id.friend_ico_layout);
			ImageView friend_txt_hint = (ImageView) startView
					.findViewById(R.id.friend_txt_hint);
			RelativeLayout layout1 = (RelativeLayout) startView
					.findViewById(R.id.main_bar_layout);
			ImageView register_succ = (ImageView) startView
					.findViewById(R.id.register_succ);

			Button new_tv = (Button) startView.findViewById(R.id.new_item_tv);
			Button hot_tv = (Button) startView.findViewById(R.id.hot_item_tv);
			Button near_tv = (Button) startView.findViewById(R.id.near_item_tv);

			// Each sort button may be missing from the header layout, so a listener is set only on
			// the ones found; each asks the hosting activity to refresh with its MtActivity sort
			// constant.
			if (new_tv != null) {
				new_tv.setOnClickListener(new SortButtonListener(MtActivity.NEW_BLOG_REFRESH));
			}

			if (hot_tv != null) {
				hot_tv.setOnClickListener(new SortButtonListener(MtActivity.HOT_BLOG_REFRESH));
			}

			if (near_tv != null) {
				near_tv.setOnClickListener(new SortButtonListener(MtActivity.NEAR_BLOG_REFRESH));
			}
			// Groups 0 and 1 leave the header's visibilities as they are; the other cases show
			// either the icon layout or a hint image, chosen from the flag fields.
			switch (curGroupID) {
			case 0:
			case 1:

				break;
			case 3:
				if (no_friend > 0) {
					ico_layout.setVisibility(View.GONE);
					register_succ.setVisibility(View.GONE);
					friend_txt_hint.setVisibility(View.VISIBLE);
					friend_txt_hint.setImageResource(R.drawable.net_tag);
				} else {
					register_succ.setVisibility(View.GONE);
					ico_layout.setVisibility(View.VISIBLE);
					friend_txt_hint.setVisibility(View.GONE);
				}
				break;
			case 2:
				// Example for group 2 with no_blog 1, no_reg 0, no_circle 1: the first test fails
				// on no_reg, the second matches, so the icon layout shows and both hints are
				// hidden.
				if ((no_blog > 0) && (no_reg > 0) && (no_circle > 0)) {
					register_succ.setVisibility(View.VISIBLE);
					ico_layout.setVisibility(View.GONE);
					friend_txt_hint.setVisibility(View.VISIBLE);
					friend_txt_hint.setImageResource(R.drawable.nofriend_noblog1);
				} else if ((no_reg == 0) && (no_blog > 0) && (no_circle > 0)) {
					register_succ.setVisibility(View.GONE);
					ico_layout.setVisibility(View.VISIBLE);
					friend_txt_hint.setVisibility(View.GONE);
				} else if ((no_reg > 0) && (no_blog > 0) && (no_circle == 0)) {
					register_succ.setVisibility(View.VISIBLE);
					register_succ
							.setImageResource(R.drawable.nofriend_circle);
					ico_layout.setVisibility(View.GONE);
					friend_txt_hint.setVisibility(View.VISIBLE);
					friend_txt_hint.setImageResource(R.drawable.nofriend_circle);

				} else if (no_reg > 0) {
					register_succ.setVisibility(View.GONE);
					ico_layout.setVisibility(View.GONE);
					friend_txt_hint.setVisibility(View.VISIBLE);
					friend_txt_hint.setImageResource(R.drawable.phone_no_reg_tag);
				} else if (no_blog > 0) {
					register_succ.setVisibility(View.GONE);
					ico_layout.setVisibility(View.VISIBLE);
					friend_txt_hint.setVisibility(View.VISIBLE);
				} else {
					register_succ.setVisibility(View.GONE);
					ico_layout.setVisibility(View.VISIBLE);
					friend_txt_hint.setVisibility(View.GONE);
				}
				break;
			case 4:
				if (no_friend > 0) {
					ico_layout.setVisibility(View.GONE);
					register_succ.setVisibility(View.GONE);
					friend_txt_hint.setVisibility(View.VISIBLE);
					friend_txt_hint.setImageResource(R.drawable.stranger_tag);
				} else {
					register_succ.setVisibility(View.GONE);
					ico_layout.setVisibility(View.VISIBLE);
					friend_txt_hint.setVisibility(View.GONE);
				}
				break;
			default:
				// Any group other than 0 to 4, including the initial -1, comes here. The first
				// test needs no_friend 0, so a case with no_friend above 0 falls through to the
				// custom circle hint.
				if ((no_blog > 0) && (no_friend == 0) && (no_reg > 0)) {
					register_succ.setVisibility(View.VISIBLE);
					register_succ
							.setImageResource(R.drawable.circle_noblog2);
					ico_layout.setVisibility(View.GONE);
					friend_txt_hint.setVisibility(View.VISIBLE);
					friend_txt_hint.setImageResource(R.drawable.nofriend_circle);
				} else if (no_friend > 0) {
					register_succ.setVisibility(View.GONE);
					ico_layout.setVisibility(View.GONE);
					friend_txt_hint.setVisibility(View.VISIBLE);
					friend_txt_hint.setImageResource(R.drawable.custom_circle_tag);
				} else if (no_reg > 0) {
					register_succ.setVisibility(View.GONE);
					ico_layout.setVisibility(View.GONE);
					friend_txt_hint.setVisibility(View.VISIBLE);
					friend_txt_hint.setImageResource(R.drawable.ccircle_no_reg_tag);
				} else {
					register_succ.setVisibility(View.GONE);
					ico_layout.setVisibility(View.VISIBLE);
					friend_txt_hint.setVisibility(View.GONE);
				}
				break;

			}
			return startView;

		} else if ((position == no_blog_index) && (!showUserBlog)
				&& (curGroupID != 0)
				&& ((no_blog > 0) || (cell_data.size() == 0))) {
			convertView = mInflater.inflate(R.layout.no_blog_list, null);
			ImageView content = (ImageView) convertView
					.findViewById(R.id.content);
			ImageView tipImageView = (ImageView) convertView
					.findViewById(R.id.circle_img_main);

			TextView add_friend = (TextView) convertView
					.findViewById(R.id.main_text_tip);
			RelativeLayout add_friend_btn = (RelativeLayout) convertView
					.findViewById(R.id.add_friend);

			// Gives the button its pressed effect; the button is hidden or wired below depending
			// on the group and flags.
			MainService.setViewSelEffect(pcontext, add_friend_btn,0);
			TextUtil.setBold(add_friend);
			// As in the header, groups 0 and 1 keep the layout's default images and leave the
			// button without a listener.
			switch (curGroupID) {
			case 0:
			case 1:

				break;
			case 3:
				if (no_blog > 0) {// 无手机或者网友内容
					content.setImageResource(R.drawable.net_content);
					tipImageView.setVisibility(View.GONE);
					add_friend_btn.setVisibility(View.GONE);
				}
				break;
			case 2:
				if ((no_reg > 0) && (no_blog > 0) && (no_circle > 0)) {
					content.setImageResource(R.drawable.nofriend_noblog2);
					// Casting pcontext to Activity means this placeholder must be shown from an
					// Activity context; the result comes back under
					// MtActivity.REQUEST_CREATE_GROUP.
					add_friend_btn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(pcontext,
									CircleInfoActivity.class);
							intent.putExtra("create", true);
							intent.putExtra("first", "first");
							((Activity) pcontext).startActivityForResult(
									intent, MtActivity.REQUEST_CREATE_GROUP);

						}
					});
				} else if ((no_reg == 0) && (no_blog > 0) && (no_circle > 0)) {
					content.setImageResource(R.drawable.nofriend_noblog2);
					add_friend_btn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(pcontext,
									CircleInfoActivity.class);
							intent.putExtra("create", true);
							intent.putExtra("first", "first");
							((Activity) pcontext).startActivityForResult(
									intent, MtActivity.REQUEST_CREATE_GROUP);

						}
					});
				} else if ((no_reg > 0) && (no_blog > 0) && (no_circle == 0)) {
					content.setImageResource(R.drawable.nofriend_circle1);
					// The button text changes to the invite string, and a tap opens inviteActivity
					// instead of creating a group.
					add_friend.setText(R.string.invite_friend);
					tipImageView.setVisibility(View.GONE);
					add_friend_btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(pcontext,
									inviteActivity.class);
							pcontext.startActivity(intent);
						}
					});
				} else if (no_reg > 0) {
					content.setImageResource(R.drawable.nofriend_noblog2);
					tipImageView.setVisibility(View.GONE);
					add_friend.setText(R.string.invite_friend);
					add_friend_btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(pcontext,
									inviteActivity.class);
							pcontext.startActivity(intent);
						}
					});
				} else if (no_blog > 0) {// 无手机或者网友内容
					content.setImageResource(R.drawable.phone_no_blog);
					tipImageView.setVisibility(View.GONE);
					add_friend_btn.setVisibility(View.GONE);
				}
				break;
			case 4:

				if (no_blog > 0) {
					content.setImageResource(R.drawable.stranger_no_blog);
					tipImageView.setVisibility(View.GONE);
					add_friend_btn.setVisibility(View.GONE);
				}
				break;
			default: {
				if ((no_blog > 0) && (no_friend == 0) && (no_reg > 0)) {
					content.setImageResource(R.drawable.circle_noblog1);
					tipImageView.setVisibility(View.GONE);
					add_friend_btn.setVisibility(View.GONE);
				} else if ((no_blog > 0) && (no_friend == 0) && (no_reg == 0)) {
					content.setImageResource(R.drawable.circle_noblog1);
					add_friend_btn.setVisibility(View.GONE);
					tipImageView.setVisibility(View.GONE);
				} else if (no_friend > 0) {
					content.setImageResource(R.drawable.ccircle_no_friend);
					add_friend.setText(R.string.add_friend);
					tipImageView.setVisibility(View.GONE);
					add_friend_btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(pcontext,
									CircleFriendsActivity.class);
							FriendGroupEntity group = null;
							// The listener finds the MainService.g_groupFriend entry whose gid
							// equals curGroupID when it is tapped; if there is none, the tap does
							// nothing.
							for (FriendGroupEntity temp : MainService.g_groupFriend) {
								if (temp.getGid() == curGroupID) {
									group = temp;
									break;
								}
							}
							if (group != null) {
								intent.putExtra("group", group);
								pcontext.startActivity(intent);
							}
						}
					});
				} else if (no_reg > 0) {
					content.setImageResource(R.drawable.ccircle_no_reg);
					add_friend.setText(R.string.invite_friend);
					tipImageView.setVisibility(View.GONE);
					add_friend_btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(pcontext,
									inviteActivity.class);
							pcontext.startActivity(intent);
						}
					});
				}
			}

				break;
			}
			return convertView;
		}
		// Converts the list position to a cell_data index. Example: header and ad both shown,
		// position 2 becomes 0, the first post.
		if ((showAd) && (!showUserBlog) && (no_blog == 0)) {
			position--;
		}
		if ((startView != null) && (!showUserBlog)) {
			position--;
		}
		ViewHolder holder = null;
		// Ad and placeholder rows are inflated without a tag, so when the list offers one of them
		// for a post slot it fails this test and a fresh blog_list row is inflated.
		if ((convertView == null) || (convertView.getTag() == null)) {
			convertView = mInflater.inflate(R.layout.blog_list, null);
			holder = new ViewHolder();
			holder.user_ico = (ImageView) convertView
					.findViewById(R.id.user_ico);
			holder.user_name = (TextView) convertView
					.findViewById(R.id.user_name);
			holder.com_share_layout = (LinearLayout) convertView
					.findViewById(R.id.com_share_layout);
			holder.blog_content = (TextView) convertView
					.findViewById(R.id.blog_content);

			// 引用图片

			ImageView[] imgbtns = new ImageView[3];
			imgbtns[0] = (ImageView) convertView.findViewById(R.id.image01);
			imgbtns[1] = (ImageView) convertView.findViewById(R.id.image02);
			imgbtns[2] = (ImageView) convertView.findViewById(R.id.image03);
			holder.image03_layout = (FrameLayout) convertView
					.findViewById(R.id.image03_layout);
			holder.p_image03_layout = (FrameLayout) convertView
					.findViewById(R.id.p_image03_layout);
			holder.imgbtns = imgbtns;

			holder.time_text = (TextView) convertView
					.findViewById(R.id.time_text);
			holder.com_count = (TextView) convertView
					.findViewById(R.id.com_count);

			holder.com_count = (TextView) convertView
					.findViewById(R.id.com_count);
			holder.share_count = (TextView) convertView
					.findViewById(R.id.share_count);
			holder.share_count = (TextView) convertView
					.findViewById(R.id.share_count);

			holder.com_count_layout = (LinearLayout) convertView
					.findViewById(R.id.com_count_layout);

			holder.share_count_layout = (LinearLayout) convertView
					.findViewById(R.id.share_count_layout);

			holder.p_content_layout = (LinearLayout) convertView
					.findViewById(R.id.p_content_layout);

			holder.p_content = (TextView) convertView
					.findViewById(R.id.p_content);

			holder.blue_lineView = convertView
					.findViewById(R.id.blue_line);

			ImageView[] p_imgbtns = new ImageView[3];

			p_imgbtns[0] = (ImageView) convertView.findViewById(R.id.p_image01);

			p_imgbtns[1] = (ImageView) convertView.findViewById(R.id.p_image02);

			p_imgbtns[2] = (ImageView) convertView.findViewById(R.id.p_image03);
			holder.p_imgbtns = p_imgbtns;

			holder.user_name_layout = (LinearLayout) convertView
					.findViewById(R.id.user_name_layout);

			holder.distance_tv = (TextView) convertView
					.findViewById(R.id.distance_tv);

			holder.circle_text = (TextView) convertView
					.findViewById(R.id.circle_text);
			holder.open_text = (TextView) convertView
					.findViewById(R.id.open_text);
			holder.circle_tipLayout = (RelativeLayout) convertView
					.findViewById(R.id.circle_tips_layout);
			// The two flag views hold their row view as tag, so their click handlers can find that
			// row's tip bubbles from the clicked view alone.
			holder.circle_text.setTag(convertView);
			holder.open_text.setTag(convertView);
			holder.ico_layout = (LinearLayout) convertView
					.findViewById(R.id.ico_layout);
			holder.phone_net_ico = (ImageView) convertView
					.findViewById(R.id.phone_net_ico);

			holder.voice_reply = convertView
					.findViewById(R.id.voice_blog_layout);
			holder.voice_time = (TextView) convertView
					.findViewById(R.id.voice_time_txt);
			// In user-blog mode the flags get fixed 60 by 38 pixel params and smaller text, and
			// the time and counters move to the right-hand side. This runs only when a row is
			// inflated, so rows keep the mode that was active when they were created.
			if (showUserBlog) {
				LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(60, 38);
				tlp.setMargins(0, 0, 8, 0);
				holder.circle_text.setLayoutParams(tlp);
				holder.circle_text.setTextSize(13.34f);

				holder.open_text.setLayoutParams(tlp);
				holder.open_text.setTextSize(13.34f);

				RelativeLayout.LayoutParams time_layout = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				time_layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				time_layout.addRule(RelativeLayout.ALIGN_TOP,R.id.ico_layout);
				holder.time_text.setLayoutParams(time_layout);

				RelativeLayout.LayoutParams com_share_params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				com_share_params.addRule(RelativeLayout.BELOW, R.id.time_text);
				com_share_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				com_share_params.setMargins(0, 0, 0, 0);
				holder.com_share_layout.setLayoutParams(com_share_params);
			}

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The post index and row are captured as finals for the listeners below; because listeners
		// are set again on every bind, a recycled row does not act on its previous post.
		final int i = position;
		final View rowView = convertView;

		// Toggles this row's open tip and hides its inner tip. When the tap comes from a row other
		// than tipIndex, the bubbles in the row recorded in the static view are hidden first.
		holder.open_text.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				View layout = (View) v.getTag();
				TextView open_tip = (TextView) layout
						.findViewById(R.id.open_tips);
				TextView inner_tip = (TextView) layout
						.findViewById(R.id.inner_tips);

				if (i != tipIndex) {
					tipIndex = i;
					if (view != null) {
						TextView shown_open_tip = (TextView) view
								.findViewById(R.id.open_tips);
						TextView shown_inner_tip = (TextView) view
								.findViewById(R.id.inner_tips);
						shown_inner_tip.setVisibility(View.GONE);
						shown_open_tip.setVisibility(View.GONE);
						view = rowView;
					}
				}
				view = rowView;
				if (open_tip.getVisibility() == View.VISIBLE) {
					open_tip.setVisibility(View.GONE);
				} else {
					open_tip.setVisibility(View.VISIBLE);
				}

				inner_tip.setVisibility(View.GONE);
			}
		});

		// Same logic as the open flag with the two tips swapped: the inner tip toggles and the
		// open tip is hidden.
		holder.circle_text.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				View layout = (View) v.getTag();
				TextView open_tip = (TextView) layout
						.findViewById(R.id.open_tips);
				TextView inner_tip = (TextView) layout
						.findViewById(R.id.inner_tips);

				if (i != tipIndex) {
					tipIndex = i;
					if (view != null) {
						TextView shown_open_tip = (TextView) view
								.findViewById(R.id.open_tips);
						TextView shown_inner_tip = (TextView) view
								.findViewById(R.id.inner_tips);
						shown_inner_tip.setVisibility(View.GONE);
						shown_open_tip.setVisibility(View.GONE);
						view = rowView;
					}
				}
				view = rowView;
				if (inner_tip.getVisibility() == View.VISIBLE) {
					inner_tip.setVisibility(View.GONE);
				} else {
					inner_tip.setVisibility(View.VISIBLE);
				}

				open_tip.setVisibility(View.GONE);
			}
		});

		// Any touch on the row closes the tips in this row and in the recorded row.
		convertView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				TextView open_tip = (TextView) v.findViewById(R.id.open_tips);
				TextView inner_tip = (TextView) v.findViewById(R.id.inner_tips);
				open_tip.setVisibility(View.GONE);
				inner_tip.setVisibility(View.GONE);
				if (view != null) {
					TextView shown_open_tip = (TextView) view
							.findViewById(R.id.open_tips);
					TextView shown_inner_tip = (TextView) view
							.findViewById(R.id.inner_tips);
					shown_inner_tip.setVisibility(View.GONE);
					shown_open_tip.setVisibility(View.GONE);
				}
				// Returning false leaves the touch unconsumed, so the list's own click and scroll
				// handling still runs.
				return false;
			}
		});

		final BlogInfoEntity blog = cell_data.get(position);

		// A voice post shows the voice bar in place of its text; the bar's width grows with the
		// clip length in getStim, which must parse as an integer.
		if (!MeeetUtil.isEmpty(blog.getSnd())) {
			holder.voice_reply.setVisibility(View.VISIBLE);
			holder.voice_time.setText(blog.getStim());
			float width;
			// Example: on a screen 480 to 639 wide with getStim "20", 1.7 × 20 = 34, so the bar is
			// 34 + 190 = 224 wide.
			if (BaseActivity.screenWidth >= 720) {
				width = (float) (2.533333333333333 * Integer.parseInt(blog.getStim()));
				holder.voice_reply.getLayoutParams().width = (int) width + 286;
			} else if (BaseActivity.screenWidth >= 640) {
				width = (float) (2.033333333333333 * Integer.parseInt(blog.getStim()));
				holder.voice_reply.getLayoutParams().width = (int) width + 238;
			} else if (BaseActivity.screenWidth >= 480) {
				width = (float) (1.7 * Integer.parseInt(blog.getStim()));
				holder.voice_reply.getLayoutParams().width = (int) width + 190;
			} else {
				width = (float) (1.3666666666666667 * Integer.parseInt(blog.getStim()));
				holder.voice_reply.getLayoutParams().width = (int) width + 140;
			}

			ImageView voiceImg = (ImageView) holder.voice_reply
					.findViewById(R.id.voice_img);
			ImageView voice_box = (ImageView) holder.voice_reply
					.findViewById(R.id.voice_box);
			ImageView voice_ico = (ImageView) holder.voice_reply
					.findViewById(R.id.voice_ico);

			TextView voice_time_txt = (TextView) holder.voice_reply
					.findViewById(R.id.voice_time_txt);

			TextView seconds_txt = (TextView) holder.voice_reply
					.findViewById(R.id.textView1);

			// Posts whose id is in MainService.voiceBlog_id are drawn grey, the rest blue; the id
			// is added on the first tap, so a clip turns grey once it has been started.
			if (MainService.voiceBlog_id.contains(blog.getBid())) {// 如果播放过
				voiceImg.setBackgroundResource(R.drawable.voice_img_grey);
				voice_box.setBackgroundResource(R.drawable.voice_box_grey);
				voice_ico.setImageResource(R.drawable.voice_ico_grey);

				voice_time_txt.setTextColor(pcontext.getResources().getColor(
						R.color.right_sta_color));

				seconds_txt.setTextColor(pcontext.getResources().getColor(
						R.color.right_sta_color));
			} else {
				voiceImg.setBackgroundResource(R.drawable.voice_img_bule);
				voice_box.setBackgroundResource(R.drawable.voice_box_blue);
				voice_ico.setImageResource(R.drawable.voice_ico_blue);
				voice_time_txt.setTextColor(pcontext.getResources().getColor(
						R.color.blog_ottime_color));
				seconds_txt.setTextColor(pcontext.getResources().getColor(
						R.color.blog_ottime_color));
			}

			// A rebound row that holds the playing post gets its animation back and the "start"
			// tag, so the next tap on it stops playback instead of starting it again.
			if ((i == voiceIndex) && (player != null) && (player.isPlaying())) {
				AnimationDrawable anim = (AnimationDrawable) pcontext
						.getResources().getDrawable(R.drawable.frame_blue);
				voiceImg.setBackgroundDrawable(anim);
				anim.start();
				holder.voice_reply.setTag("start");
			}
		} else {
			holder.voice_reply.setVisibility(View.GONE);
		}

		final int blog_id = blog.getBid();

		// The tag on the voice bar holds the state: "start" while this row is playing, "stop" once
		// stopVoice has run.
		holder.voice_reply.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MainService.voiceBlog_id.add(blog_id);

				if (player == null) {
					player = new MediaPlayer();
				}

				// A tap on a different row starts this clip through the shared player, greys the
				// previous row's voice bar and records this row as the current one.
				if (i != voiceIndex) {
					ImageView voiceState = (ImageView) v
							.findViewById(R.id.voice_img);
					AnimationDrawable anim = (AnimationDrawable) pcontext
							.getResources().getDrawable(R.drawable.frame_blue);
					voiceState.setBackgroundDrawable(anim);
					anim.start();
					MeeetApplication.anseylodar.showSoundAnsy(player,
							blog.getSnd(), v, pcontext, blog.getBid(), 1);

					if (voiceView != null) {
						// 相同的蓝色变成灰色
						ImageView voice_img_btn = (ImageView) voiceView
								.findViewById(R.id.voice_img);
						voice_img_btn
								.setBackgroundResource(R.drawable.voice_img_grey);

						ImageView voice_box = (ImageView) voiceView
								.findViewById(R.id.voice_box);
						ImageView voice_ico = (ImageView) voiceView
								.findViewById(R.id.voice_ico);

						TextView voice_time_txt = (TextView) voiceView
								.findViewById(R.id.voice_time_txt);

						TextView seconds_txt = (TextView) voiceView
								.findViewById(R.id.textView1);

						voice_box
								.setBackgroundResource(R.drawable.voice_box_grey);
						voice_ico
								.setImageResource(R.drawable.voice_ico_grey);

						voice_time_txt
								.setTextColor(pcontext.getResources().getColor(
										R.color.right_sta_color));

						seconds_txt
								.setTextColor(pcontext.getResources().getColor(
										R.color.right_sta_color));

					}
					voiceIndex = i;
					voiceView = v;
					v.setTag("start");
				} else {
					// A second tap on the current row stops it if it is tagged "start", and
					// otherwise plays it again.
					if ((v.getTag() != null)
							&& (v.getTag().equals("start") == true)) {
						stopVoice();
					} else {
						ImageView voiceState = (ImageView) v
								.findViewById(R.id.voice_img);
						AnimationDrawable anim = (AnimationDrawable) pcontext
								.getResources().getDrawable(R.drawable.frame_blue);
						voiceState.setBackgroundDrawable(anim);
						anim.start();
						MeeetApplication.anseylodar.showSoundAnsy(player,
								blog.getSnd(), v, pcontext, blog.getBid(), 1);
						v.setTag("start");
					}
					voiceIndex = i;
					voiceView = v;

				}

			}
		});

		// Times that timeToDay renders with the word for today get today_color, all others
		// other_color.
		String strText = MeeetUtil.timeToDay(blog.getTim());
		if (strText.contains("今天")) {
			holder.time_text.setTextColor(today_color);
		} else {
			holder.time_text.setTextColor(other_color);
		}
		holder.time_text.setText(strText);

		// Distance mode hides both counters. The distance is shown only when both global
		// coordinates are non-zero; otherwise distance_tv keeps whatever visibility it had.
		if (showDistance) {
			holder.com_count_layout.setVisibility(View.GONE);
			holder.share_count_layout.setVisibility(View.GONE);
			float[] results = new float[1];
			double longi = MeeetApplication.g_longitude;
			double lati = MeeetApplication.g_latitude;
			if ((longi != 0) && (lati != 0)) {
				Location.distanceBetween(lati, longi, blog.getLati(),
						blog.getLongi(), results);
				holder.distance_tv.setVisibility(View.VISIBLE);
				int dis = (int) results[0];
				String disStr = "";
				// Location.distanceBetween gives metres. Above 1000 the value is divided down to
				// whole kilometres with the kilometre suffix, so 2500 becomes 2 and 1000 stays as
				// 1000 metres.
				if (dis > 1000) {
					dis = dis / 1000;
					disStr += dis;
					disStr += "公里";
				} else {
					disStr += dis;
					disStr += "米";
				}
				holder.distance_tv.setText(disStr);
			}
		} else {

			holder.distance_tv.setVisibility(View.GONE);
			if (blog.getCct() > 0) {
				holder.com_count_layout.setVisibility(View.VISIBLE);
				holder.com_count.setText(String.format("%d", blog.getCct()));
			} else {
				holder.com_count_layout.setVisibility(View.GONE);
			}

			if (blog.getTct() > 0) {
				holder.share_count_layout.setVisibility(View.VISIBLE);
				holder.share_count.setText(String.format("%d", blog.getTct()));
			} else {
				holder.share_count_layout.setVisibility(View.GONE);
			}
		}

		holder.user_name.setText(blog.getNam());

		// The friend type comes from setContactName: 1 shows the phone icon, 2 the net icon, and
		// other values no icon.
		if (!showUserBlog) {
			if (blog.getFriendType() == 1) {
				holder.phone_net_ico.setVisibility(View.VISIBLE);
				holder.phone_net_ico.setImageResource(R.drawable.new_phone);
			} else if (blog.getFriendType() == 2) {
				holder.phone_net_ico.setVisibility(View.VISIBLE);
				holder.phone_net_ico.setImageResource(R.drawable.new_net);
			} else {
				holder.phone_net_ico.setVisibility(View.GONE);
			}

			holder.blue_lineView.setVisibility(View.GONE);
		} else {
			holder.phone_net_ico.setVisibility(View.GONE);
			holder.blue_lineView.setVisibility(View.VISIBLE);
		}

		// Text is shown only for posts without a voice clip, because the voice bar takes its
		// place.
		if ((blog.getTxt().length() > 0)
				&& (MeeetUtil.isEmpty(blog.getSnd()))) {
			holder.blog_content.setVisibility(View.VISIBLE);
			holder.blog_content.setText(TextUtil.formatImage(blog.getTxt(),
					pcontext));
		} else {
			holder.blog_content.setVisibility(View.GONE);
		}

		// 是否显示圈标志
		if (((blog.getOpen() & 1) == 1) && (showOpenCircle)) {
			holder.circle_text.setVisibility(View.VISIBLE);
		} else {
			holder.circle_text.setVisibility(View.GONE);
		}

		// Bit 0 of the open value drives circle_text and bit 1 drives open_text; the shift binds
		// tighter than the mask, so open 3 shows both flags and open 2 shows only open_text.
		if (((blog.getOpen() >> 1 & 1) == 1) && (showOpenCircle)) {
			holder.open_text.setVisibility(View.VISIBLE);
		} else {
			holder.open_text.setVisibility(View.GONE);
		}

		// The avatar listener gets the cell_data index, so it opens the profile of the post bound
		// now.
		if (showicon) {
			holder.user_ico.setOnClickListener(new lvButtonListener(position));
			holder.user_ico.setVisibility(View.VISIBLE);

			// 加载图片
			String ico = blog.getIco();
			if (MeeetUtil.isEmpty(ico) == false) {
				// The small variant of the avatar is loaded, by asking getUrlStrImgType for type
				// "s".
				ico = MeeetUtil.getUrlStrImgType(ico, "s");
				MeeetApplication.anseylodar.showportAnsy(holder.user_ico,
						ico);
			}
		} else {
			// Without avatars, showCircle applies the open bits again without the showOpenCircle
			// check, so it overrides the result above.
			if (showCircle) {
				holder.user_name_layout.setVisibility(View.GONE);
				if (((blog.getOpen() & 1) == 1)) {
					holder.circle_text.setVisibility(View.VISIBLE);
				} else {
					holder.circle_text.setVisibility(View.GONE);
				}

				if (((blog.getOpen() >> 1 & 1) == 1)) {
					holder.open_text.setVisibility(View.VISIBLE);
				} else {
					holder.open_text.setVisibility(View.GONE);
				}
			}

			if (holder.user_ico != null) {
				holder.user_ico.setVisibility(View.GONE);
			}

		}

		// 路径前缀
		String rot = blog.getRot();
		// 各个图片名称
		String img = blog.getImg();

		// A single name gives one entry, so img "a.jpg" gives images of rot + "a.jpg". An empty
		// img is caught by the isEmpty test in the loop below, which hides every slot.
		String[] imgs = img.split(",");
		final String[] images = new String[imgs.length];
		for (int i1 = 0; i1 < imgs.length; i1++) {
			String im = rot + imgs[i1];
			images[i1] = im;
		}

		// Example: img "a.jpg,b.jpg" shows slots 0 and 1 with the "s" variant and hides slot 2 and
		// image03_layout; names past the third still go to the viewer through images.
		for (index = 0; index < holder.imgbtns.length; index++) {

			if ((!MeeetUtil.isEmpty(img)) && (imgs.length > 0)
					&& (index < imgs.length)) {
				if (index == (holder.imgbtns.length - 1)) {
					holder.image03_layout.setVisibility(View.VISIBLE);
				}
				String im = rot + imgs[index];
				im = MeeetUtil.getUrlStrImgType(im, "s");
				holder.imgbtns[index].setVisibility(View.VISIBLE);
				MeeetApplication.anseylodar.showimgAnsy(holder.imgbtns[index],
						im, 1);
			} else {
				holder.imgbtns[index].setVisibility(View.GONE);
				if (index == (holder.imgbtns.length - 1)) {
					holder.image03_layout.setVisibility(View.GONE);
				}
			}
		}
		// Set an click listener for the imagebutton
		for (ImageView temp_img : holder.imgbtns) {
			// Every slot gets the viewer listener, hidden ones included; the listener reads the
			// image address from the tapped view's tag.
			temp_img.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					application
							.setUserFlow(application.getMainimage_middle());

					if (view != null) {
						TextView shown_open_tip = (TextView) view
								.findViewById(R.id.open_tips);
						TextView shown_inner_tip = (TextView) view
								.findViewById(R.id.inner_tips);
						shown_inner_tip.setVisibility(View.GONE);
						shown_open_tip.setVisibility(View.GONE);
					}

					// The tag is read as the small-image address, and its last "_s" is removed to
					// get the full-size address that images holds.
					String im = (String) v.getTag();
					im = im.substring(0, im.lastIndexOf("_s"))
							+ im.substring(im.lastIndexOf("_s") + 2);
					final Dialog dialog = new Dialog(pcontext,
							android.R.style.Theme_NoTitleBar);
					View main_image_view = layoutInflater.inflate(
							R.layout.main_image_view, null);
					final Gallery gallery = (Gallery) main_image_view
							.findViewById(R.id.image_gallery);
					RelativeLayout main_ico_layout = (RelativeLayout) main_image_view
							.findViewById(R.id.main_content_ico_layout);
					// The viewer dialog pages through all of the post's images, not only the three
					// thumbnails.
					ImageAdapter ia = new ImageAdapter(pcontext, images);
					gallery.setAdapter(ia);
					int i = 0;
					for (i = 0; i < images.length; i++) {
						String temp = images[i];
						// Picks the gallery page whose address matches the tapped image. If none
						// matches, i ends at images.length and that value is passed on as index.
						if (temp.compareTo(im) == 0) {
							gallery.setSelection(i);
							break;
						}
					}
					final int index = i;
					gallery.setUnselectedAlpha(1.0f);

					// Touches on the overlay are passed to the gallery so it can still be swiped
					// there; a tap on a gallery item closes the dialog.
					main_ico_layout.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							return gallery.onTouchEvent(event);
						}

					});
					gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View itemView, int position, long id) {
							dialog.dismiss();
						}
					});
					// The full-size button closes the dialog and opens MultiTouchImageActivity
					// with the whole address list and the page index found above.
					Button look_large_bt = (Button) main_image_view
							.findViewById(R.id.look_large_bt);
					look_large_bt.setTag(im);
					look_large_bt
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();
									Intent intent = new Intent(pcontext,
											MultiTouchImageActivity.class);
									intent.putExtra("imgs", images);
									intent.putExtra("index", index);
									pcontext.startActivity(intent);

								}
							});
					dialog.setContentView(main_image_view);
					// Gives the no-title dialog a solid black window background behind the
					// gallery.
					dialog.getWindow().setBackgroundDrawable(
							new ColorDrawable(pcontext.getResources()
									.getColor(R.color.solid_black)));
					dialog.show();
				}
			});

		}

		// A forwarded post shows the original's name and text, or the sound hint when the original
		// has a clip but no text, with its own thumbnails and viewer built the same way as the
		// post's.
		if (blog.getPbid() > 0 && blog.getPbi() != null) {
			BlogInfoEntity pblog = (BlogInfoEntity) blog.getPbi();
			// 加载原创内容
			holder.p_content_layout.setVisibility(View.VISIBLE);
			String txt = "";
			if (MeeetUtil.isEmpty(pblog.getTxt())
					&& !MeeetUtil.isEmpty(pblog.getSnd())) {
				txt = pblog.getNam()
						+ TextUtil.nameSeparator
						+ pcontext.getResources().getString(
								R.string.sound_hint);
			} else {
				txt = pblog.getNam() + TextUtil.nameSeparator + pblog.getTxt();
			}

			holder.p_content.setText(TextUtil.formatContent(txt, pcontext));
			// 路径前缀
			String p_rot = pblog.getRot();
			// 各个图片名称
			String p_img = pblog.getImg();

			// The original's addresses are built from its own rot prefix, so its viewer shows only
			// the original's images.
			String[] p_imgs = p_img.split(",");
			final String[] p_images = new String[p_imgs.length];
			for (int i1 = 0; i1 < p_imgs.length; i1++) {
				String im = p_rot + p_imgs[i1];
				p_images[i1] = im;
			}

			for (int i1 = 0; i1 < holder.p_imgbtns.length; i1++) {
				if (!MeeetUtil.isEmpty(p_img) && (p_imgs.length > 0)
						&& (i1 < p_imgs.length)) {
					if (i1 == holder.p_imgbtns.length - 1) {
						holder.p_image03_layout.setVisibility(View.VISIBLE);
					}
					String im = p_rot + p_imgs[i1];
					im = MeeetUtil.getUrlStrImgType(im, "s");
					holder.p_imgbtns[i1].setVisibility(View.VISIBLE);
					MeeetApplication.anseylodar.showimgAnsy(holder.p_imgbtns[i1],
							im, 1);
				} else {
					holder.p_imgbtns[i1].setVisibility(View.GONE);
					if (i1 == holder.p_imgbtns.length - 1) {
						holder.p_image03_layout.setVisibility(View.GONE);
					}
				}
			}
			// Set an click listener for the imagebutton
			for (ImageView temp_img : holder.p_imgbtns) {
				// Same viewer as for the post's own images, but fed with p_images.
				temp_img.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						application.setUserFlow(application
								.getMainimage_middle());

						if (view != null) {
							TextView shown_open_tip = (TextView) view
									.findViewById(R.id.open_tips);
							TextView shown_inner_tip = (TextView) view
									.findViewById(R.id.inner_tips);
							shown_inner_tip.setVisibility(View.GONE);
							shown_open_tip.setVisibility(View.GONE);
						}

						String im = (String) v.getTag();
						im = im.substring(0, im.lastIndexOf("_s"))
								+ im.substring(im.lastIndexOf("_s") + 2);
						final Dialog dialog = new Dialog(pcontext,
								android.R.style.Theme_NoTitleBar);
						View main_image_view = layoutInflater.inflate(
								R.layout.main_image_view, null);
						final Gallery gallery = (Gallery) main_image_view
								.findViewById(R.id.image_gallery);
						RelativeLayout main_ico_layout = (RelativeLayout) main_image_view
								.findViewById(R.id.main_content_ico_layout);
						ImageAdapter ia = new ImageAdapter(pcontext, p_images);
						gallery.setAdapter(ia);
						int i = 0;
						for (i = 0; i < p_images.length; i++) {
							String temp = p_images[i];
							if (temp.compareTo(im) == 0) {
								gallery.setSelection(i);
								break;
							}
						}

						final int index = i;
						gallery.setUnselectedAlpha(1.0f);

						main_ico_layout.setOnTouchListener(new View.OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								return gallery.onTouchEvent(event);
							}

						});
						gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View itemView, int position, long id) {
								dialog.dismiss();
							}
						});
						Button look_large_bt = (Button) main_image_view
								.findViewById(R.id.look_large_bt);
						look_large_bt.setTag(im);
						look_large_bt
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										dialog.dismiss();
										Intent intent = new Intent(pcontext,
												MultiTouchImageActivity.class);
										intent.putExtra("imgs", p_images);
										intent.putExtra("index", index);
										pcontext.startActivity(intent);

									}
								});
						dialog.setContentView(main_image_view);
						dialog.getWindow().setBackgroundDrawable(
								new ColorDrawable(pcontext.getResources()
										.getColor(R.color.solid_black)));
						dialog.show();
					}
				});

			}
		} else {
			// 话题名称头像
			if (!MeeetUtil.isEmpty(blog.getTid())) {
				// A post without a forwarded original but with a topic id shows the topic name in
				// brackets followed by its detail.
				String txt = "【" + blog.getTname() + "】" + "  "
						+ blog.getTdetail();
				// 加载快讯内容
				holder.p_content_layout.setVisibility(View.VISIBLE);
				holder.p_content.setText(txt);
				// The first slot shows the topic's image. A row last bound to a forwarded post has
				// hidden it and left that post's viewer on it, which a tap here must not open.
				holder.p_imgbtns[0].setVisibility(View.VISIBLE);
				holder.p_imgbtns[0].setOnClickListener(null);
				holder.p_imgbtns[0].setClickable(false);
				holder.p_imgbtns[1].setVisibility(View.GONE);
				holder.p_imgbtns[2].setVisibility(View.GONE);
				holder.p_image03_layout.setVisibility(View.GONE);
				MeeetApplication.anseylodar.showimgAnsy(holder.p_imgbtns[0],
						blog.getTimg(), 3);
			} else {
				holder.p_content_layout.setVisibility(View.GONE);
			}

		}

		return convertView;
	}

	/**
	 * Frees the shared player; the next voice tap creates a new one.
	 */
	public void releaseVoice() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/**
	 * Stops and resets the player so it can be given a new clip, then greys the current row's
	 * voice bar and clears voiceIndex and voiceView. With no current row only the player is reset.
	 */
	public void stopVoice() {
		if (player != null) {
			player.stop();
			player.reset();
		}
		if (voiceView != null) {
			ImageView voiceImg = (ImageView) voiceView
					.findViewById(R.id.voice_img);
			ImageView voice_box = (ImageView) voiceView
					.findViewById(R.id.voice_box);
			ImageView voice_ico = (ImageView) voiceView
					.findViewById(R.id.voice_ico);

			TextView voice_time_txt = (TextView) voiceView
					.findViewById(R.id.voice_time_txt);

			TextView seconds_txt = (TextView) voiceView
					.findViewById(R.id.textView1);
			voiceImg.setBackgroundResource(R.drawable.voice_img_grey);
			voice_box.setBackgroundResource(R.drawable.voice_box_grey);
			voice_ico.setImageResource(R.drawable.voice_ico_grey);
			voice_time_txt.setTextColor(pcontext.getResources().getColor(
					R.color.right_sta_color));

			seconds_txt.setTextColor(pcontext.getResources().getColor(
					R.color.right_sta_color));
			// Tagging the bar "stop" makes the next tap on that row play again rather than call
			// stopVoice.
			voiceView.setTag("stop");
			voiceIndex = -1;
			voiceView = null;
		}

	}

	/**
	 * Holds the looked-up views of a post row so a recycled row can be bound without repeated
	 * findViewById calls; it is stored as the row's tag.
	 */
	public class ViewHolder {
		public ImageView user_ico;
		public TextView user_name;
		public LinearLayout com_share_layout;
		public TextView blog_content;
		public FrameLayout image03_layout;
		public FrameLayout p_image03_layout;
		public ImageView[] imgbtns;
		public TextView time_text;
		public TextView distance_tv;
		public TextView com_count;
		public TextView share_count;
		public LinearLayout com_count_layout;
		public LinearLayout share_count_layout;
		public LinearLayout p_content_layout;
		public TextView p_content;
		public ImageView[] p_imgbtns;
		public LinearLayout user_name_layout;
		public TextView circle_text;
		public TextView open_text;
		public RelativeLayout circle_tipLayout;
		public LinearLayout ico_layout;
		public ImageView phone_net_ico;
		public View blue_lineView;
		public View voice_reply;
		public TextView voice_time;
	}

	/**
	 * Opens the profile for the post at a cell_data index fixed when the row is bound.
	 */
	class lvButtonListener implements View.OnClickListener {
		private int position;

		lvButtonListener(int pos) {
			position = pos;
		}

		public void onClick(View v) {
			BlogInfoEntity blog = cell_data.get(position);
			// The logged-in user's own posts open MeDetailActivity; every other post, and every
			// post when nobody is logged in, opens FriendDetailActivity.
			if ((MeeetUtil.isEmpty(application.getNowuser()) == false)
					&& (application.getNowuser().getUid() != 0)
					&& (blog.getUid() == application.getNowuser().getUid())) {
				Intent intent = new Intent(pcontext, MeDetailActivity.class);
				pcontext.startActivity(intent);
			} else {
				Intent intent = new Intent(pcontext,
						FriendDetailActivity.class);
				// The profile is built from the post's fields, so the name passed is the one
				// setContactName may have put there.
				UserEntity friendinfo = new UserEntity();
				friendinfo.setUid(blog.getUid());
				friendinfo.setNam(blog.getNam());
				friendinfo.setIco(blog.getIco());
				friendinfo.setSta(blog.getSta());

				intent.putExtra("friendinfo", friendinfo);
				pcontext.startActivity(intent);
			}
		}
	}

	/**
	 * Does nothing unless a user with uid above 0 is logged in. It changes the BlogInfoEntity
	 * objects in place, and getView reads their name and friend type.
	 */
	private void setContactName() {
		if ((application.getNowuser() != null)
				&& (application.getNowuser().getUid() > 0)) {
			String me = pcontext.getResources().getString(R.string.me);
			FriendGroupEntity phone_group = null;
			FriendGroupEntity net_group = null;
			// Neither loop breaks, so if several groups share gid 2 or gid 3, the last one in the
			// list is used.
			for (FriendGroupEntity group : MainService.g_groupFriend) {
				if ((group != null) && (group.getGid() == 2)) {
					phone_group = group;
				}
			}
			for (FriendGroupEntity group : MainService.g_groupFriend) {
				if ((group != null) && (group.getGid() == 3)) {
					net_group = group;
				}
			}
			for (BlogInfoEntity blog : cell_data) {
				if (blog.getUid() == application.getNowuser().getUid()) {
					// The user's own posts show the string resource for "me" instead of their
					// name.
					blog.setNam(me);
				} else {
					if ((phone_group != null)
							&& (!MeeetUtil.isEmpty(phone_group.getFri()))) {
						// A match in phone_group replaces the post's name with that friend's
						// getFna and sets friend type 1.
						for (FriendEntity fri : phone_group.getFri()) {
							if (blog.getUid() == fri.getUid()) {
								blog.setNam(fri.getFna());
								blog.setFriendType(1);
								break;
							}
						}
					}
					// Only posts still at friend type 0 are matched against net_group; a match
					// sets type 2 and keeps the name.
					if ((blog.getFriendType() == 0) && (net_group != null)
							&& (!MeeetUtil.isEmpty(net_group.getFri()))) {
						for (FriendEntity fri : net_group.getFri()) {
							if (blog.getUid() == fri.getUid()) {
								blog.setFriendType(2);
								break;
							}
						}
					}
				}
			}
		} else {
			return;
		}
	}

	public boolean isShowAd() {
		return showAd;
	}

	public void setShowAd(boolean showAd) {
		this.showAd = showAd;
	}

	public boolean getShowUserBlog() {
		return showUserBlog;
	}

	public void setShowUserBlog(boolean showUserBlog) {
		this.showUserBlog = showUserBlog;
	}

	public int getNo_blog() {
		return no_blog;
	}

	/**
	 * Keep this at 0 or 1, as getCount compares it with 1; it is overwritten the next time
	 * setCell_data gets a non-null list.
	 */
	public void setNo_blog(int no_blog) {
		this.no_blog = no_blog;
	}

	public int getNo_friend() {
		return no_friend;
	}

	public void setNo_friend(int no_friend) {
		this.no_friend = no_friend;
	}

	public int getNo_reg() {
		return no_reg;
	}

	public void setNo_reg(int no_reg) {
		this.no_reg = no_reg;
	}

	public int getCurGroupID() {
		return curGroupID;
	}

	/**
	 * Picks the switch branch the header and placeholder use; 0 also drops the placeholder row
	 * from getCount.
	 */
	public void setCurGroupID(int curGroupID) {
		this.curGroupID = curGroupID;
	}

	public View getStartView() {
		return startView;
	}

	/**
	 * A header set here takes list position 0 unless showUserBlog is true; getView returns this
	 * same view object.
	 */
	public void setStartView(View startView) {
		this.startView = startView;
	}

	public boolean isShowOpenCircle() {
		return showOpenCircle;
	}

	public void setShowOpenCircle(boolean showOpenCircle) {
		this.showOpenCircle = showOpenCircle;
	}

	public int getNo_circle() {
		return no_circle;
	}

	public void setNo_circle(int no_circle) {
		this.no_circle = no_circle;
	}

	/**
	 * Sends a sort choice to the activity that hosts the list: MainService.getActivityByName looks
	 * it up by pcontext's class name, and it must implement IMeeetActivity, whose refresh receives
	 * the type.
	 */
	class SortButtonListener implements View.OnClickListener {
		private int type;

		public SortButtonListener(int type) {
			this.type = type;
		}

		@Override
		public void onClick(View v) {
			String className = pcontext.getClass().getName();
			IMeeetActivity im = (IMeeetActivity) MainService
					.getActivityByName(className);
			im.refresh(type);
		}

	}
}
