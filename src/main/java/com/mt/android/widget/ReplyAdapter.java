/*
 * Binds a list of comments to list rows, each showing avatar, author name (or the "me" string when
 * the author is the signed-in user), time, either text or a voice bubble, a share marker and the
 * name of the comment being replied to. At most one voice bubble is tracked as playing at a time,
 * through the shared player, voiceIndex and voiceView. A bubble click starts sound through
 * showSoundAnsy, greys the previously playing bubble, and on the same row toggles between stopping
 * and restarting. stopVoice returns the tracked bubble to its idle look and clears that state.
 * Comment ids that have been played are added to MainService.voiceComment_id, which later binds
 * use to draw those bubbles grey.
 */
package com.mt.android.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mt.android.entity.CommentEntity;
import com.mt.android.entity.UserEntity;
import com.mt.android.logic.BaseActivity;
import com.mt.android.logic.MainService;
import com.mt.android.mt.BlogDetailActivity;
import com.mt.android.mt.FriendDetailActivity;
import com.mt.android.mt.MeDetailActivity;
import com.mt.android.mt.MeeetApplication;
import com.mt.android.mt.R;
import com.mt.android.util.MeeetUtil;
import com.mt.android.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class ReplyAdapter extends BaseAdapter{

	/**
	 * The adapter's own copy of the comments. The constructor and setComs refill it in place, and
	 * a null argument leaves the current contents unchanged.
	 */
	public List<CommentEntity> coms = new ArrayList<CommentEntity>();
	private LayoutInflater layoutInflater;
	private Context context;
	/**
	 * When true, getView hides reply_img on every row; when false it shows it.
	 */
	private boolean is_showImg;
	/**
	 * The player is shared with the caller. releaseVoice sets it to null, after which every player
	 * step in this class is skipped.
	 */
	public MediaPlayer player;
	/**
	 * -1 means no row is tracked as playing. Otherwise it is the position whose bubble voiceView
	 * currently holds.
	 */
	private int voiceIndex = -1;
	private View voiceView;
	private MeeetApplication application;
	
	/**
	 * The cast needs the context's application object to be a MeeetApplication, otherwise a
	 * ClassCastException is thrown.
	 */
	public ReplyAdapter(Context context,List<CommentEntity> coms,MediaPlayer player) {
		if (null != coms) {
			this.coms.clear();
			this.coms.addAll(coms);
		}
		this.player = player;
		this.context = context;
		application = (MeeetApplication) context.getApplicationContext();
		this.layoutInflater = LayoutInflater.from(context);
	}
	
	/**
	 * The Handler is created on the thread that builds the adapter and uses that thread's looper.
	 * Any message it receives runs stopVoice.
	 */
	private final Handler mhandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			//在播放完语音释放当前播放语音的UI
			stopVoice();
			super.handleMessage(msg);
		}
	};
	
	
	
	public boolean isIs_showImg() {
		return is_showImg;
	}
	public void setIs_showImg(boolean is_showImg) {
		this.is_showImg = is_showImg;
	}

	public List<CommentEntity> getComs() {
		return coms;
	}

	public void setComs(List<CommentEntity> coms) {
		if (coms != null) {
			this.coms.clear();
			this.coms.addAll(coms);
		}
		
	}

	public int getCount() {
		return coms.size();
	}
	
	public Object getItem(int position) {
		return (coms == null) ? null : coms.get(position);
	}

	public long getItemId(int position) {
		// The id is just the position, so ids describe places in the list, not particular
		// comments, once the list is refilled.
		return position;
	}
	
	/**
	 * A recycled row keeps its ViewHolder in its tag. Every visibility below is set explicitly on
	 * each call so that a reused row carries no state from the comment it showed before.
	 */
	public View getView(int position,View convertView,ViewGroup parent) {
		ViewHolder holder;
		if (null == convertView) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.comment_info, null);
			holder.userIco = (ImageView) convertView.findViewById(R.id.com_user_ico);
			holder.timeView = (TextView) convertView.findViewById(R.id.com_ct);
			holder.com_txt = (TextView) convertView.findViewById(R.id.com_txt);
			holder.reply_img = (ImageView) convertView.findViewById(R.id.reply_img);
			
			holder.com_main_name = (TextView) convertView.findViewById(R.id.com_main_un);
			// Bold is applied once, at inflation, and a recycled row keeps it.
			TextUtil.setBold(holder.com_main_name);
			holder.p_com_name = (TextView) convertView.findViewById(R.id.p_com_un);
			TextUtil.setBold(holder.p_com_name);
			holder.layout = (LinearLayout) convertView.findViewById(R.id.p_com_layout);
			
			holder.shareReply = (TextView) convertView.findViewById(R.id.share_reply);
			
			holder.voice_reply = convertView.findViewById(R.id.voice_blog_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final int index = position;
		TextView voice_time = (TextView) convertView.findViewById(R.id.voice_time_txt);
		final CommentEntity comment = coms.get(position);
		String cico = comment.getIco();
		
		// A comment with no sound hides the bubble. The later text check also needs an empty
		// sound, so a voice comment shows only its bubble.
		if(comment.getSnd() ==null || MeeetUtil.isEmpty(comment.getSnd())){
			holder.voice_reply.setVisibility(View.GONE);
		}else{
			holder.voice_reply.setVisibility(View.VISIBLE);
			voice_time.setText(comment.getStim());
			// getStim must be a decimal integer string, or Integer.parseInt throws. The bubble
			// width grows linearly with it. For example, on the first branch stim "10" gives
			// 25.33, truncated to 25, plus 286, so 311 px.
			if (BaseActivity.screenHeight >= 1280 && BaseActivity.screenWidth >= 720) {
				float width = (float) (2.533333333333333 * Integer.parseInt(comment.getStim()));
				holder.voice_reply.getLayoutParams().width = (int)width +286 ;
			}else if(BaseActivity.screenHeight >= 960 && BaseActivity.screenWidth >= 640){
				float width = (float) (2.033333333333333 * Integer.parseInt(comment.getStim()));
				holder.voice_reply.getLayoutParams().width = (int)width +238;
			}else if(BaseActivity.screenWidth >= 480){
				float width = (float) (1.7 * Integer.parseInt(comment.getStim()));
				holder.voice_reply.getLayoutParams().width = (int)width +190;
			}else{
				float width = (float) (1.3666666666666667 * Integer.parseInt(comment.getStim()));
				holder.voice_reply.getLayoutParams().width = (int)width +140;
			}
			final ImageView voiceImg = (ImageView) holder.voice_reply.findViewById(R.id.voice_img);
			ImageView voice_box = (ImageView) holder.voice_reply.findViewById(R.id.voice_box);
			ImageView voice_ico = (ImageView) holder.voice_reply.findViewById(R.id.voice_ico);
			TextView voice_time_txt = (TextView) holder.voice_reply.findViewById(R.id.voice_time_txt);
			TextView seconds_txt = (TextView) holder.voice_reply.findViewById(R.id.textView1);
			// Ids added on click are drawn grey here. Unplayed ones get the blue set.
			if (MainService.voiceComment_id.contains(comment.getCid())) {
				voiceImg.setBackgroundResource(R.drawable.voice_img_grey);
				voice_box.setBackgroundResource(R.drawable.voice_box_grey);
				voice_ico.setImageResource(R.drawable.voice_ico_grey);
				voice_time_txt.setTextColor(context.getResources().getColor(R.color.right_sta_color));
				seconds_txt.setTextColor(context.getResources().getColor(R.color.right_sta_color));
			}else{
				voiceImg.setBackgroundResource(R.drawable.voice_img_bule);
				voice_box.setBackgroundResource(R.drawable.voice_box_blue);
				voice_ico.setImageResource(R.drawable.voice_ico_blue);
				voice_time_txt.setTextColor(context.getResources().getColor(R.color.blog_ottime_color));
				seconds_txt.setTextColor(context.getResources().getColor(R.color.blog_ottime_color));
			}
			// A rebound row has lost its animation, so the playing row is given a fresh one and
			// tagged "start" again; voiceView follows it to the view it is bound to now.
			if (index == voiceIndex) {
				voiceView = holder.voice_reply;
				if (player != null && player.isPlaying()) {
					AnimationDrawable anim = (AnimationDrawable) context.getResources().getDrawable(R.drawable.frame_blue);
					voiceImg.setBackgroundDrawable(anim);
					anim.start();
					holder.voice_reply.setTag("start");
				}
			}
		}
		
		// The "s" variant of the avatar URL is loaded asynchronously into the row's image.
		if(!MeeetUtil.isEmpty(cico)) {
			cico = MeeetUtil.getUrlStrImgType(cico, "s");
			MeeetApplication.anseylodar.showportAnsy(holder.userIco, cico);
		}
		
		// The position is kept as a string tag, so the click looks up the comment from coms at
		// click time.
		holder.userIco.setTag(position+"");
		holder.userIco.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String index = (String) v.getTag();
				CommentEntity commentEntity = coms.get(Integer.parseInt(index));
				if(commentEntity!=null){
					gotoUserDetail(commentEntity.getUid(),commentEntity.getNam(),commentEntity.getIco(),"");
				}
			}
		});
		
		
		// The listener closes over this binding's comment and index. Together with voiceIndex and
		// the view's "start"/"stop" tag, these pick one of three cases: another row, this playing
		// row, or this row stopped.
		holder.voice_reply.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The id is recorded before any branch, so the bubble is drawn grey the next time
				// it is bound.
				MainService.voiceComment_id.add(comment.getCid());
				// A different row, or none, is tracked. Other sound on a BlogDetailActivity host
				// is cleared, the old bubble is greyed, and this one is animated and started.
				if (index != voiceIndex) {
					if (context != null && context instanceof BlogDetailActivity) {
						BlogDetailActivity blogDetail = (BlogDetailActivity)context;
						blogDetail.cleanAllSound();
					}
					
					if (null != voiceView) {
						ImageView voiceImg = (ImageView) voiceView.findViewById(R.id.voice_img);
						voiceImg.setBackgroundResource(R.drawable.voice_img_grey);
						ImageView voice_box = (ImageView) voiceView.findViewById(R.id.voice_box);
						ImageView voice_ico = (ImageView) voiceView.findViewById(R.id.voice_ico);
						TextView voice_time_txt = (TextView) voiceView.findViewById(R.id.voice_time_txt);
						TextView seconds_txt = (TextView) voiceView.findViewById(R.id.textView1);
						voice_box.setBackgroundResource(R.drawable.voice_box_grey);
						voice_ico.setImageResource(R.drawable.voice_ico_grey);
						voice_time_txt.setTextColor(context.getResources().getColor(R.color.right_sta_color));
						seconds_txt.setTextColor(context.getResources().getColor(R.color.right_sta_color));
					} 
					
					ImageView voiceImg = (ImageView) v.findViewById(R.id.voice_img);
					AnimationDrawable anim = (AnimationDrawable) context.getResources().getDrawable(R.drawable.frame_blue);
					voiceImg.setBackgroundDrawable(anim);
					anim.start();
					// The last argument, 2, is passed unchanged to the loader.
					MeeetApplication.anseylodar.showSoundAnsy(player, comment.getSnd(),v, context,comment.getCid(), 2);
					
					voiceIndex = index;
					voiceView = v;
					v.setTag("start");
				} else {
					// Same row: a "start" tag means it is playing, so it is greyed and the player
					// is stopped and reset. Any other tag restarts it.
					if (v.getTag() != null && v.getTag().equals("start")) {
						ImageView voiceImg = (ImageView) v.findViewById(R.id.voice_img);
						voiceImg.setBackgroundResource(R.drawable.voice_img_grey);
						ImageView voice_box = (ImageView) v.findViewById(R.id.voice_box);
						ImageView voice_ico = (ImageView) v.findViewById(R.id.voice_ico);
						TextView voice_time_txt = (TextView) v.findViewById(R.id.voice_time_txt);
						TextView seconds_txt = (TextView) v.findViewById(R.id.textView1);
						voice_box.setBackgroundResource(R.drawable.voice_box_grey);
						voice_ico.setImageResource(R.drawable.voice_ico_grey);
						voice_time_txt.setTextColor(context.getResources().getColor(R.color.right_sta_color));
						seconds_txt.setTextColor(context.getResources().getColor(R.color.right_sta_color));
						if (player != null && player.isPlaying()) {
							player.stop();
							player.reset();
						}
						voiceIndex = -1;
						voiceView = null;
						v.setTag("stop");
					} else {
						if (context != null && context instanceof BlogDetailActivity) {
							BlogDetailActivity blogDetail = (BlogDetailActivity)context;
							blogDetail.cleanAllSound();
						}
						
						ImageView voiceImg = (ImageView) v.findViewById(R.id.voice_img);
						AnimationDrawable anim = (AnimationDrawable) context.getResources().getDrawable(R.drawable.frame_blue);
						voiceImg.setBackgroundDrawable(anim);
						anim.start();
						MeeetApplication.anseylodar.showSoundAnsy(player, comment.getSnd(),v, context,comment.getCid(), 2);
						v.setTag("start");
					}
					// Both sub-branches end with this row tracked again, even after a stop. The
					// next click on it returns here, and the tag then decides between stopping and
					// restarting.
					voiceIndex = index;
					voiceView = v;
				}
			}
		});
		
		
		
		// "me" is shown only when a current user exists, has a non-zero uid and matches the
		// comment's uid. Otherwise the comment's own name is shown.
		if(MeeetUtil.isEmpty(application.getNowuser())|| application.getNowuser().getUid()==0 || comment.getUid()!=application.getNowuser().getUid()){
			holder.com_main_name.setText(comment.getNam());
		}else {
			holder.com_main_name.setText(R.string.me);
		}
		
		if (is_showImg) {
			holder.reply_img.setVisibility(View.GONE);
		}else{
			holder.reply_img.setVisibility(View.VISIBLE);
		}
		holder.timeView.setText(MeeetUtil.timeToDay(comment.getTim()));

        if(comment.getTxt() != null && comment.getTxt().length() > 0 && MeeetUtil.isEmpty(comment.getSnd())){
            holder.com_txt.setVisibility(View.VISIBLE);
            holder.com_txt.setText(TextUtil.formatImage(comment.getTxt(), context));
        }else{
            holder.com_txt.setVisibility(View.GONE);
        }
		// A positive pcmt marks a reply. The parent is found by a linear search of coms for a
		// matching cid. For example, pcmt 42 with no cid 42 in the list leaves the parent layout
		// hidden.
		int pcid = (Integer) comment.getPcmt();
		int type = comment.getType();
		if (type == 1) {
			holder.shareReply.setVisibility(View.VISIBLE);
		}else{
			holder.shareReply.setVisibility(View.GONE);
		}
		if (pcid > 0) {
			holder.layout.setVisibility(View.GONE);
			for (CommentEntity pcon : coms) {
				if (pcon.getCid() == pcid) {
					holder.layout.setVisibility(View.VISIBLE);
					if(MeeetUtil.isEmpty(application.getNowuser())|| application.getNowuser().getUid()==0  || pcon.getUid()!=application.getNowuser().getUid()){
						holder.p_com_name.setText(pcon.getNam());
					}else{
						holder.p_com_name.setText(R.string.me);
					}
					holder.p_com_name.setTag(pcon);
					// Returns at the first matching parent. The parent's entity is kept on the
					// name view's tag.
					return convertView;
				}
			}
		}else {
			holder.layout.setVisibility(View.GONE);
		}
		return convertView;
	}
	/**
	 * Opens MeDetailActivity for the signed-in user. Anyone else gets FriendDetailActivity with a
	 * UserEntity extra under "friendinfo". The only caller shown passes an empty status.
	 */
	private void gotoUserDetail(int uid,String nam,String ico,String sta){
		if(MeeetUtil.isEmpty(application.getNowuser()) || application.getNowuser().getUid()==0 || uid!=application.getNowuser().getUid()){
			Intent intent = new Intent(context,FriendDetailActivity.class);
    		UserEntity friendinfo = new UserEntity();
    		friendinfo.setUid(uid);
    		friendinfo.setNam(nam);
    		friendinfo.setIco(ico);
    		friendinfo.setSta(sta);
    		intent.putExtra("friendinfo", friendinfo);
    		context.startActivity(intent);
		}else{
			Intent intent = new Intent(context,MeDetailActivity.class);
			context.startActivity(intent);
		}
		
	}
	
	/**
	 * 释放语音资源
	 */
	public void releaseVoice() {
		if (null != player) {
			player.release();
			player = null;
		}
	}
	
	/**
	 * 停止语音
	 */
	public void stopVoice() {
		if (null != player) {
			player.stop();
			player.reset();
		}
		if (null != voiceView) {
			ImageView voiceImg = (ImageView) voiceView.findViewById(R.id.voice_img);
			ImageView voice_box = (ImageView) voiceView.findViewById(R.id.voice_box);
			ImageView voice_ico = (ImageView) voiceView.findViewById(R.id.voice_ico);
			TextView voice_time_txt = (TextView) voiceView.findViewById(R.id.voice_time_txt);
			TextView seconds_txt = (TextView) voiceView.findViewById(R.id.textView1);
			voiceImg.setBackgroundResource(R.drawable.voice_img_grey);
			voice_box.setBackgroundResource(R.drawable.voice_box_grey);
			voice_ico.setImageResource(R.drawable.voice_ico_grey);
			voice_time_txt.setTextColor(context.getResources().getColor(R.color.right_sta_color));
			seconds_txt.setTextColor(context.getResources().getColor(R.color.right_sta_color));
			voiceView.setTag("stop");
			voiceIndex = -1;
			voiceView = null;
		}
	}
	
	/**
	 * Cached per inflated row through the view tag, so findViewById runs once per row instead of
	 * on every bind.
	 */
	public final class ViewHolder {
		public  ImageView reply_img ;
		public  ImageView userIco;
		public  TextView timeView;
		public TextView comName;
		public TextView com_main_name;
		public TextView p_com_name;
		public TextView com_txt;
		public LinearLayout layout ;
		public TextView shareReply;
		public View voice_reply;
	}
}
