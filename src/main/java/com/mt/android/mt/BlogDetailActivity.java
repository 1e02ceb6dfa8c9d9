/*
 * Shows one post with its quoted parent, images, receivers and a paged comment list, and lets the
 * reader comment, collect, delete or add receivers. The post arrives either as a "blog" extra,
 * drawn at once, or through a "msg" extra; in the second case run() fetches it on a worker thread
 * while a progress dialog waits. run() also loads the collection state and the receiver uids, then
 * posts to mHandler, whose default branch calls refreshview. Comment pages, deletion and
 * collecting run in GetDataTask. Its onPostExecute updates the shared coms list, the page counter
 * and the collect button on the main thread. sendComment posts through its own thread and
 * mHandler.
 */
package com.mt.android.mt;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mt.android.common.MeeetDataIF;
import com.mt.android.common.MeeetException;
import com.mt.android.entity.BlogInfoEntity;
import com.mt.android.entity.CommentEntity;
import com.mt.android.entity.FriendEntity;
import com.mt.android.entity.FriendGroupEntity;
import com.mt.android.entity.NewMessageEntity;
import com.mt.android.entity.UserEntity;
import com.mt.android.logic.BaseActivity;
import com.mt.android.logic.IMeeetActivity;
import com.mt.android.logic.MainService;
import com.mt.android.util.MeeetUtil;
import com.mt.android.util.TextUtil;
import com.mt.android.widget.ReplyAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements Runnable so the activity itself is the body of the status thread started in onCreate
 * and onNewIntent.
 */
public class BlogDetailActivity extends BaseActivity implements IMeeetActivity, Runnable {
	private Button face_iv;
	private Button phrase_iv;
	private Button returnBtn;
	private LinearLayout blog_com_bt;
	private EditText com_txt_et;
	private ListView replyListView;
	private View blog_comment_layout;
	/**
	 * Page size for comment fetches.
	 */
	private int eachp = 10;
	/**
	 * Operation codes passed as params[0] to GetDataTask; they are separate from the mHandler
	 * message codes, so MORE_COMMENT shares the value 3 with BLOG_DELETED. Only COMMENT_BLOG is
	 * also handled as a message.
	 */
	private final int MORE_COMMENT = 3;
	private final int DEL_BLOG = 4;
	private final int COL_BLOG = 5;
	private final int SHARE_BLOG = 6;
	private final int COMMENT_BLOG = 7;
	private final int BIGGER = 1;
	private final int SMALLER = 2;
	
	private ImageView blog_user_ico,img1,img2,img3,img4,img5,store_img,receiver_right_arrow;
	private TextView blog_detaile_status,blog_detaile_username,
		blog_detail_txt,more_txt,share_txt,store_txt,blog_createtime,blog_receiver,
		detail_com_ct,detail_tran_ct,inner_txt,open_txt;
	private LinearLayout blog_p_txt_lay,blog_p_r_lay,blogdetail_more_btn,detail_collection_layout,detail_share_layout;
	private RelativeLayout receiver_layout;
	private RelativeLayout com_more_layout;
	private LinearLayout blogdetail_btn_layout;//图标层布局
	private LinearLayout detaile_main_layout;
	private ReplyAdapter replyAdapter;
	/**
	 * Full image urls of this blog (rot plus name), handed whole to the image viewer.
	 */
	private String[] images;
	private String[] p_images;
	private boolean isfirst;
	
	private ImageView p_img1,p_img2,p_img3,p_img4,p_img5;
	private TextView blog_p_username,blog_p_txt;
	/**
	 * One player shared with ReplyAdapter, so comment voices play through it and cleanAllSound can
	 * stop them.
	 */
	private MediaPlayer player;

	/**
	 * Shared by the message-path load and sendComment; made on first use and reused afterwards.
	 */
	public ProgressDialog pd;
	private final int MSG_RESIZE = 1;
	private final int COL_STATUS = 2;
	private final int BLOG_DELETED = 3;
	/**
	 * True when the current user has collected this blog. run() sets it on its worker thread, and
	 * refreshview and GetDataTask read it on the main thread.
	 */
	private boolean colStatus = false;
	/**
	 * Receiver uids as Integer objects; null until run() loads them or onActivityResult adds some.
	 */
	private ArrayList<?> blogRecs_list = null;
	private BlogInfoEntity blog = null;
	/**
	 * Non-null means run() fetches the blog by the message's id instead of using the intent's
	 * blog.
	 */
	private NewMessageEntity newMsg = null;
	private MeeetDataIF meeeData = null;
	/**
	 * The list handed to ReplyAdapter; it is changed only on the main thread, and
	 * notifyDataSetChanged follows each change.
	 */
	private List<CommentEntity> coms = new ArrayList<CommentEntity>();
	/**
	 * True while a comment page requested by loadmore is running.
	 */
	private boolean loading_more = false;
	/**
	 * The 1-based comment page asked for next; it advances only past a full page.
	 */
	private int page = 1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registered in the shared activity list; deleting the blog removes it again before
		// finish().
		MainService.allActivity.add(this);
		// Opened through a message, blog is null at this point and everything below that needs it
		// waits for run().
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blog_detail);
		initView();
		initHeadView();
		meeeData = new MeeetDataIF();
		Intent intent = getIntent();
		blog_comment_layout = View.inflate(this, R.layout.more_layout, null);
		blog_comment_layout.setOnClickListener(loadMoreOnClickListener);
		if( intent!=null )
		{
			blog = (BlogInfoEntity) intent.getExtras().getSerializable("blog");
			newMsg = (NewMessageEntity)intent.getSerializableExtra("msg");
			// A blog passed in directly is drawn at once. When it comes from a message it is
			// fetched in run(), and the dialog stays until refreshview cancels it.
			if( blog!=null && newMsg==null ){
				initBlogData();
			}else{
				//弹出progressdialog提示
				if( pd==null ) pd = new ProgressDialog(this);
				pd.setMessage("处理中....");
				pd.setIndeterminate(true);
				pd.show();
			}
			// run() fetches the collection state and receivers off the main thread, then
			// posts 0 (handled by the default branch, refreshview) or BLOG_DELETED.
			Thread statusT = new Thread(this);
			statusT.start();
		}
		// The list header from initHeadView is already in place; the footer added below is the
		// "more" row that calls loadmore.
		player = new MediaPlayer();
		replyAdapter = new ReplyAdapter(this, coms, player);
		replyListView.setAdapter(replyAdapter);
		replyListView.addFooterView(blog_comment_layout);
		// The comments are paged by loadmore once the blog is known; from a message that is in
		// refreshview.
		if( blog!=null ) loadmore();
	}
	
	private void initView(){
		
		returnBtn = (Button) findViewById(R.id.return_bt_blog_detail);
		face_iv = (Button) findViewById(R.id.face_iv);
		phrase_iv = (Button) findViewById(R.id.phrase_iv);
		com_txt_et = (EditText) findViewById(R.id.blog_com_txt);
		replyListView = (ListView) findViewById(R.id.reply_list);
		returnBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		blog_com_bt = (LinearLayout) findViewById(R.id.blog_com_bt);
		blog_com_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendComment();
			}
		});
	}

	/**
	 * Posts the typed comment off the main thread; mHandler gets COMMENT_BLOG with arg1 1 when the
	 * server took it.
	 */
	private void sendComment() {
		// Made on first use; mHandler cancels it when COMMENT_BLOG arrives.
		if( pd==null ) pd = new ProgressDialog(this);
		pd.setMessage("处理中....");
		pd.setIndeterminate(true);
		pd.show();
		// The text is read on the main thread before the worker starts.
		final String txt = com_txt_et.getText().toString();
		new Thread() {
			public void run() {
				// obtainMessage leaves arg1 at 0, so an exception in addComment reports a failure.
				Message msg = mHandler.obtainMessage(COMMENT_BLOG);
				try {
					msg.arg1 = meeeData.addComment(applicaiton.getNowuser().getUid(), blog.getBid(), txt) ? 1 : 0;
				} catch (MeeetException e) {
					Log.e("BlogDetail addComment", e.toString());
					e.printStackTrace();
				}
				mHandler.sendMessage(msg);
			}
		}.start();
	}
	private void initHeadView(){
		View headView = View.inflate(this, R.layout.new_blogdetail, null);
		// The post is the list's header, so it scrolls together with the comments.
		replyListView.addHeaderView(headView);
		blog_user_ico = (ImageView) headView.findViewById(R.id.blog_detail_icon);
		blog_detaile_status = (TextView) headView.findViewById(R.id.blog_detail_userstatus);
		blog_detaile_username = (TextView) headView.findViewById(R.id.blog_detail_username);
		detaile_main_layout = (LinearLayout) headView.findViewById(R.id.detail_main_layout);
		open_txt = (TextView) headView.findViewById(R.id.detail_circle_outer);
		inner_txt = (TextView) headView.findViewById(R.id.detail_circle_inner);
		blog_createtime = (TextView) headView.findViewById(R.id.blog_createtime);
		detail_com_ct = (TextView) headView.findViewById(R.id.detail_com_ct);
		detail_tran_ct = (TextView) headView.findViewById(R.id.detail_tran_ct);
		blog_detail_txt = (TextView) headView.findViewById(R.id.blog_detail_txt);
		img1 = (ImageView) headView.findViewById(R.id.blog_img1);
		img2 = (ImageView) headView.findViewById(R.id.blog_img2);
		img3 = (ImageView) headView.findViewById(R.id.blog_img3);
		img4 = (ImageView) headView.findViewById(R.id.blog_img4);
		img5 = (ImageView) headView.findViewById(R.id.blog_img5);

		blog_p_r_lay = (LinearLayout) headView.findViewById(R.id.blog_p_r_lay);
		blog_p_txt_lay = (LinearLayout) headView.findViewById(R.id.blog_p_txt_lay);
		blog_p_username = (TextView) headView.findViewById(R.id.blog_p_username);
		blog_p_txt = (TextView) headView.findViewById(R.id.blog_p_txt);
		p_img1 = (ImageView) headView.findViewById(R.id.p_blog_img1);
		p_img2 = (ImageView) headView.findViewById(R.id.p_blog_img2);
		p_img3 = (ImageView) headView.findViewById(R.id.p_blog_img3);
		p_img4 = (ImageView) headView.findViewById(R.id.p_blog_img4);
		p_img5 = (ImageView) headView.findViewById(R.id.p_blog_img5);
		blogdetail_btn_layout = (LinearLayout) headView.findViewById(R.id.blogdetail_btn_layout);
		detail_collection_layout = (LinearLayout) headView.findViewById(R.id.detail_collection_layout);
		detail_share_layout = (LinearLayout) headView.findViewById(R.id.detail_share_layout);
		blogdetail_more_btn = (LinearLayout) headView.findViewById(R.id.blogdetail_more_btn);
		share_txt = (TextView) headView.findViewById(R.id.textView6);
		store_txt = (TextView) headView.findViewById(R.id.textView3);
		more_txt = (TextView) headView.findViewById(R.id.textView7);
		store_img = (ImageView) headView.findViewById(R.id.imageView4);
		receiver_layout = (RelativeLayout) headView.findViewById(R.id.receiver_layout);
		receiver_right_arrow = (ImageView) headView.findViewById(R.id.receiver_right_arrow);
		blog_receiver = (TextView) headView.findViewById(R.id.blog_receiver);
		
		// The receiver row and its delete control show for the author only.
		receiver_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(BlogDetailActivity.this, AddReceiverActivity.class);
				intent.putExtra("bid", blog.getBid());
				intent.putIntegerArrayListExtra("blogreceiver", getReceivers());
				// Request code 9. onActivityResult checks for a result code of 9, not the request
				// code.
				startActivityForResult(intent, 9);
			}
		});
		headView.findViewById(R.id.del_blog_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// GetDataTask reads the operation, then bid, then uid from its params in that
				// order.
				new GetDataTask().execute(DEL_BLOG, blog.getBid(), applicaiton.getNowuser().getUid());
			}
		});
	}

	/** The receivers' uids as loaded by run(), plus those added since. */
	private ArrayList<Integer> getReceivers() {
		// A fresh list each time, so onActivityResult can build the new receiver list before it
		// replaces blogRecs_list. Every entry must be an Integer for the cast.
		ArrayList<Integer> recs = new ArrayList<Integer>();
		if (blogRecs_list != null) {
			for (Object one : blogRecs_list) {
				recs.add((Integer) one);
			}
		}
		return recs;
	}

	/**
	 * AddReceiverActivity answers 9 with the added uids, comma-joined, in "fuids".
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 9 && data != null) {
			ArrayList<Integer> recs = getReceivers();
			// For example, "12,15" appends 12 and 15 after the current receivers. Duplicates are
			// not filtered.
			for (String one : data.getStringExtra("fuids").split(",")) {
				recs.add(Integer.valueOf(one));
			}
			blogRecs_list = recs;
			// Rebuilds the receiver text from the combined list.
			refreshRecLayout();
		}
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent() calls see this one; the same load as
		// onCreate follows, from the first page of comments.
		setIntent(intent);
		if( intent!=null )
		{
			// When the old blog's comment task returns it is ignored, because its comBlog no
			// longer equals blog.
			coms.clear();
			page = 1;
			replyAdapter.notifyDataSetChanged();
			blog = (BlogInfoEntity)(intent.getExtras().getSerializable("blog"));
			newMsg = (NewMessageEntity)intent.getSerializableExtra("msg");
			if( blog!=null && newMsg==null ){
				initBlogData();
			}else{
				//弹出progressdialog提示
				if( pd==null ) pd = new ProgressDialog(this);
				pd.setMessage("处理中....");
				pd.setIndeterminate(true);
				pd.show();
			}
			Thread statusT = new Thread(this);
			statusT.start();
			if( blog!=null ) loadmore();
		}
	}
	
	/**
	 * Draws the whole header from blog, so blog must be non-null. It runs from onCreate and
	 * onNewIntent for a passed-in blog, and from refreshview once run() has fetched one.
	 */
	public void initBlogData(){
		refreshRecLayout();
		blog_detaile_username.setText(blog.getNam());
		blog_detaile_status.setText(blog.getSta());

		String ico = blog.getIco();
		if( !MeeetUtil.isEmpty(ico) ){
			ico = MeeetUtil.getUrlStrImgType(ico,"s");
			MeeetApplication.anseylodar.showportAnsy(blog_user_ico, ico);
		}
		// open is a bit field: bit 0 shows inner_txt, bit 1 shows open_txt. For example, 3 shows
		// both, 2 shows only open_txt and 0 hides both.
		if ((blog.getOpen() & 0x1) == 1) {
			inner_txt.setVisibility(View.VISIBLE);
		} else {
			inner_txt.setVisibility(View.GONE);
		}
		if ((blog.getOpen() >> 1 & 0x1) == 1) {
			open_txt.setVisibility(View.VISIBLE);
		} else {
			open_txt.setVisibility(View.GONE);
		}
		String img = blog.getImg();
		String rot = blog.getRot();
		// img is a comma list of names and each gets rot prefixed, so img "a.jpg,b.jpg" with rot
		// "p/" gives "p/a.jpg" and "p/b.jpg". An empty img or rot leaves the image views as they
		// were.
		if(!"".equals(img) && !"".equals(rot)){
			String[] imgs = img.split(",");
			// All five views are hidden first so that a reload with fewer images does not leave
			// older ones showing.
			img1.setVisibility(View.GONE);
			img2.setVisibility(View.GONE);
			img3.setVisibility(View.GONE);
			img4.setVisibility(View.GONE);
			img5.setVisibility(View.GONE);
			images = new String[imgs.length];
			// images keeps every entry, even past the fifth. Only five get a view, but the viewer
			// receives the full array.
			for (int i = 0; i < imgs.length; i++) {
				String im = rot+imgs[i];
				images[i] = im;
			}
			for (int i = 0; i < imgs.length; i++) {
				// Each view loads the "m" form of the url, while setImageViewListener matches
				// against the plain url kept in images.
				String im = MeeetUtil.getUrlStrImgType(images[i], "m");
				switch (i) {
				case 0:
					img1.setVisibility(View.VISIBLE);
					MeeetApplication.anseylodar.showimgAnsy(img1, im, 2);
					setImageViewListener(img1, images);
					break;
				case 1:
					img2.setVisibility(View.VISIBLE);
					MeeetApplication.anseylodar.showimgAnsy(img2, im, 2);
					setImageViewListener(img2, images);
					break;
				case 2:
					img3.setVisibility(View.VISIBLE);
					MeeetApplication.anseylodar.showimgAnsy(img3, im, 2);
					setImageViewListener(img3, images);
					break;
				case 3:
					img4.setVisibility(View.VISIBLE);
					MeeetApplication.anseylodar.showimgAnsy(img4, im, 2);
					setImageViewListener(img4, images);
					break;
				case 4:
					img5.setVisibility(View.VISIBLE);
					MeeetApplication.anseylodar.showimgAnsy(img5, im, 2);
					setImageViewListener(img5, images);
					break;

				default:
					break;
				}
			}
		}
		if(blog.getTxt().length()>0){
			blog_detail_txt.setVisibility(View.VISIBLE);
			blog_detail_txt.setText(TextUtil.formatImage(blog.getTxt(), this));
		}else{
			blog_detail_txt.setVisibility(View.GONE);
		}
		detail_com_ct.setText(""+blog.getCct());
		detail_tran_ct.setText(""+blog.getTct());
		blog_createtime.setText(MeeetUtil.timeTran(blog.getTim()));
		if (blog_p_r_lay != null) {
			// The quoted parent blog is shown only when pbid is positive and its entity is
			// present.
			if(blog.getPbid()>0 && blog.getPbi()!=null){
				blog_p_r_lay.setVisibility(View.VISIBLE);
				refreshParentBlog();
			}else{
				blog_p_r_lay.setVisibility(View.GONE);					
			}
		}
		// Non-authors and visitors who are not logged in get the action buttons. The author
		// instead gets the receiver row.
		if (MeeetUtil.isEmpty(applicaiton.getNowuser())
				|| applicaiton.getNowuser().getUid() == 0
				|| (blog!=null && blog.getUid() != applicaiton.getNowuser().getUid()) ) {
			blogdetail_btn_layout.setVisibility(View.VISIBLE);				
			receiver_layout.setVisibility(View.GONE);				
			store_txt.setText(R.string.itemmenu_bookmark);
			// Starts as collect; refreshview switches the label and listener to cancel once run()
			// reports the blog as collected.
			detail_collection_layout.setOnClickListener(col_blog_pressed);
		}else{
			blogdetail_btn_layout.setVisibility(View.GONE);				
			receiver_layout.setVisibility(View.VISIBLE);			
		}
	}

	public void refreshParentBlog(){
		// initBlogData calls this only after checking that getPbi is non-null.
		final BlogInfoEntity pblog = (BlogInfoEntity)blog.getPbi();
		blog_p_username.setText(pblog.getNam());
		blog_p_username.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping the parent author's name opens that user's profile through
				// gotoUserDetail.
				gotoUserDetail(pblog.getUid(), pblog.getNam(), pblog.getIco(), pblog.getSta());
			}
		});
		blog_p_txt.setText(TextUtil.formatImage(pblog.getTxt(), this));
		String img = pblog.getImg();
		String rot = pblog.getRot();
		// Without images the parent's text and name are still set; the image views keep their
		// previous state.
		if("".equals(img) || "".equals(rot)){
			return;
		}
		String[] imgs = img.split(",");
		p_img1.setVisibility(View.GONE);
		p_img2.setVisibility(View.GONE);
		p_img3.setVisibility(View.GONE);
		p_img4.setVisibility(View.GONE);
		p_img5.setVisibility(View.GONE);
		p_images = new String[imgs.length];
		for (int i = 0; i < imgs.length; i++) {
			String im = rot+imgs[i];
			p_images[i] = im;
		}
		for (int i = 0; i < imgs.length; i++) {
			String im = MeeetUtil.getUrlStrImgType(p_images[i], "m");
			switch (i) {
			case 0:
				p_img1.setVisibility(View.VISIBLE);
				MeeetApplication.anseylodar.showimgAnsy(p_img1, im, 2);
				setImageViewListener(p_img1, p_images);
				break;
			case 1:
				p_img2.setVisibility(View.VISIBLE);
				MeeetApplication.anseylodar.showimgAnsy(p_img2, im, 2);
				setImageViewListener(p_img2, p_images);
				break;
			case 2:
				p_img3.setVisibility(View.VISIBLE);
				MeeetApplication.anseylodar.showimgAnsy(p_img3, im, 2);
				setImageViewListener(p_img3, p_images);
				break;
			case 3:
				p_img4.setVisibility(View.VISIBLE);
				MeeetApplication.anseylodar.showimgAnsy(p_img4, im, 2);
				setImageViewListener(p_img4, p_images);
				break;
			case 4:
				p_img5.setVisibility(View.VISIBLE);
				MeeetApplication.anseylodar.showimgAnsy(p_img5, im, 2);
				setImageViewListener(p_img5, p_images);
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * Reads the view's tag as the image url string, so the tag must already be set. In both
	 * callers showimgAnsy runs just before this on the same view.
	 */
	private void setImageViewListener(ImageView v, final String[] tempImages) {
		//让图片缓存的路径/只取图片的服务器地址
		String imgStr = (String) v.getTag();
		// The tag is reduced to the plain image path so it can match an entry built from rot plus
		// name. Only the last "_s" and then the last "_m" are removed, e.g. "p/a_m.jpg" becomes
		// "p/a.jpg".
		if (imgStr.contains("_s")) {
			imgStr = imgStr.substring(0, imgStr.lastIndexOf("_s")) + imgStr.substring(imgStr.lastIndexOf("_s") + 2);
		}
		if (imgStr.contains("_m")) {
			imgStr = imgStr.substring(0, imgStr.lastIndexOf("_m")) + imgStr.substring(imgStr.lastIndexOf("_m") + 2);
		}
		// stays at tempImages.length when no image matches
		int index = tempImages.length;
		// The search is by exact string equality against the rot-plus-name entries.
		for(int i= 0;i < tempImages.length; i++){
			if (tempImages[i].compareTo(imgStr) == 0) {
				index = i;
				break;
			}
		}
		// Final copy so the click listener can capture it; the viewer gets the whole array and
		// starts at this index.
		final int INDEX = index;
		v.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(BlogDetailActivity.this, MultiTouchImageActivity.class);
				intent.putExtra("imgs", tempImages);
				intent.putExtra("index", INDEX);
				BlogDetailActivity.this.startActivity(intent);

			}
		});

	}
	
	private void refreshRecLayout(){
		// The same author test as the else branch in initBlogData; everyone else has the row
		// hidden.
		if ( !MeeetUtil.isEmpty(applicaiton.getNowuser()) 
				&& applicaiton.getNowuser().getUid() != 0 
				&& blog!=null && blog.getUid() == applicaiton.getNowuser().getUid() ) {
			receiver_layout.setVisibility(View.VISIBLE);
			//获得接收者详细信息
			String content = "";
			if (blogRecs_list!=null && blogRecs_list.size() > 0) {
				List<FriendEntity> allFris = null;
				for(FriendGroupEntity temp : MainService.g_groupFriend){
					// allFris stays null when no group has gid 1; then only 0 entries produce
					// text.
					if(temp.getGid() == 1){
						allFris = temp.getFri();
						break;
					}
				}
				for (int i = 0; i < blogRecs_list.size(); i++) {
					// Each receiver is an Integer uid. 0 adds the public label; other uids are
					// looked up in friend group 1.
					int uid = (Integer) blogRecs_list.get(i);
					if (uid == 0) {
						content += "公开";
					} else {
						if (allFris != null) {
							for (FriendEntity fri : allFris) {
								if (fri.getUid() == uid) {
									content += "\""+fri.getFna()+"\"";
								}
							}
						}
					}
					// A comma follows every entry but the last, even one whose uid matched no
					// friend. For example, [5, 0] with 5 unknown gives ",公开".
					if (i != blogRecs_list.size() - 1) {
						content += ",";
					}
				}
			}
			// The text is filled in but the view is then hidden; only receiver_layout is shown.
			blog_receiver.setText(content);
			blog_receiver.setVisibility(View.GONE);			
		} else {
			receiver_layout.setVisibility(View.GONE);			
		}
	}
	
	private void gotoUserDetail(int uid, String nam, String ico, String sta) {
		// The user's own id opens MeDetailActivity; any other id opens FriendDetailActivity with
		// the fields given.
		if( !MeeetUtil.isEmpty(applicaiton.getNowuser()) 
				&& applicaiton.getNowuser().getUid() != 0 
				&& uid == applicaiton.getNowuser().getUid() ){
			Intent intent = new Intent(this, MeDetailActivity.class);
			startActivity(intent);
		}else{
			Intent intent = new Intent(this, FriendDetailActivity.class);
			UserEntity friendinfo = new UserEntity();
			friendinfo.setUid(uid);
			friendinfo.setNam(nam);
			friendinfo.setIco(ico);
			friendinfo.setSta(sta);
			intent.putExtra("friendinfo", friendinfo);
			startActivity(intent);
		}
	}
	
	View.OnClickListener loadMoreOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			loadmore();
		}
	};
	private void loadmore() {
		// loading_more blocks a second request while one is running. onPostExecute clears it and
		// shows the "more" text again when the request ends, whatever the page brought.
		if( !loading_more ) {
			loading_more = true;
			View loadingview = blog_comment_layout.findViewById(R.id.llyt_loading);
			View loadmoretxt = blog_comment_layout.findViewById(R.id.txt_more);
			if (loadingview != null) {
				loadingview.setVisibility(View.VISIBLE);
			}
			if (loadmoretxt != null) {
				loadmoretxt.setVisibility(View.GONE);
			}
			// Only the operation goes in. The task takes the blog and the page from the fields
			// when it is created.
			new GetDataTask().execute(MORE_COMMENT);
		}
	}
	@Override
	public void init(){}

	/**
	 * Stops the voice this screen is playing, so a comment's voice can start on the shared player.
	 */
	public void cleanAllSound() {
		if (player != null && player.isPlaying()) {
			// reset puts the player back in its idle state, so it can be given a new source for
			// the next voice.
			player.stop();
			player.reset();
		}
	}

	@Override
	public void refresh(Object... param) {}
	
	/**
	 * Created on the main thread while the activity is built, so run() and the comment thread
	 * reach the views through it.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case MSG_RESIZE:
				break;
			case BLOG_DELETED:
				// arg1 is the text of a failed fetch; 0 means the blog is gone.
				Toast.makeText(BlogDetailActivity.this, msg.arg1 != 0 ? msg.arg1 : R.string.delete_blog,
						Toast.LENGTH_SHORT).show();
				// The screen closes whether the blog is gone or the fetch failed.
				finish();
				break;
			case COMMENT_BLOG:
				// pd is non-null here because sendComment created it before starting its thread.
				pd.cancel();
				// arg1 of 1 means the comment was posted. The keyboard is hidden, the input is
				// cleared and the current page is requested again, which brings the new comment.
				if (msg.arg1==1) {
					Toast.makeText( BlogDetailActivity.this, R.string.comment_success_hint, Toast.LENGTH_SHORT).show();
					InputMethodManager imm = (InputMethodManager) getSystemService(BlogDetailActivity.this.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(BlogDetailActivity.this.getCurrentFocus()
							.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					com_txt_et.setText("");
					// When the blog had no comments and the list is empty, page 1 is loaded here,
					// before the request below, which then adds nothing twice. The shown count then
					// becomes the number loaded.
					if (blog.getCct() == 0 && coms.size() == 0) {
						try {
							coms.addAll(meeeData.getComsByBid(blog.getBid(), 0
									, eachp, 1));
							replyAdapter.setComs(coms);
							replyAdapter.notifyDataSetChanged();
							int numcom = coms.size();
							for (int i = 0; i < numcom; i++) {
								CommentEntity entity = coms.get(i);
							}
							detail_com_ct.setText(coms.size()+"");
						} catch (MeeetException e) {
							e.printStackTrace();
						}
					}
					// Asks for the current page again; onPostExecute adds only the comments not
					// yet in coms.
					new GetDataTask().execute(MORE_COMMENT);
				}else{
					Toast.makeText(BlogDetailActivity.this, R.string.comment_error_hint, Toast.LENGTH_SHORT).show();
				}
				break;
			// The 0 from run() ends up here, including a failed fetch of a blog that is already
			// known.
			default:
				refreshview();
			}
		}
	};
	public void refreshview(){
		// The dialog exists for the message path only, so only then does the blog need drawing
		// here.
		if( newMsg!=null ){
			initBlogData();
			loadmore();
			if( pd!=null ) pd.cancel();
		}
		// For a logged-in non-author whose blog is collected, the label and listener switch to
		// cancel.
		if (!MeeetUtil.isEmpty(applicaiton.getNowuser())
				&& applicaiton.getNowuser().getUid() != 0
				&& blog.getUid() != applicaiton.getNowuser().getUid()) {
			// blog is non-null here, since run() sends 0 only when it has one.
			if (colStatus) {
				blogdetail_btn_layout.setVisibility(View.VISIBLE);		
				receiver_layout.setVisibility(View.GONE);			
				store_txt.setText(R.string.cancel_collected);
				detail_collection_layout.setOnClickListener(cancel_blog_pressed);
			}
		}
		refreshRecLayout();
	}

	/**
	 * Body of the status thread. It writes blog, colStatus and blogRecs_list, and the main thread
	 * reads them after the message that ends it.
	 */
	public void run() {
		try {
			if( newMsg!=null ){
				// A message not yet read is marked read on its own thread, so this fetch does not
				// wait for it.
				if( newMsg.getRead()<1 ){
					new Thread(){
						public void run() {
							try {
								meeeData.setNewMessageRead(String.valueOf(newMsg.getMid()));
							} catch (MeeetException e) {
								Log.e("BlogDetai set NewMsg to Read", e.getMessage());	
							}
						}
					}.start();
				}
				Map<String,String> conMap = newMsg.getCon();
				// The blog is looked up by the message's "id" entry. An empty result sets blog to
				// null, which ends in BLOG_DELETED and finish().
				List<BlogInfoEntity> blogs = meeeData.getBlogsById(conMap.get("id"));
				if( !MeeetUtil.isEmpty(blogs) )
					blog = blogs.get(0);
				else blog = null;
			}
			// A null blog means the message's id found nothing, or the passed-in blog was null.
			if( blog != null ){
				if (!MeeetUtil.isEmpty(applicaiton.getNowuser())
						&& applicaiton.getNowuser().getUid() != 0) {
					// Collection state and receivers are only fetched for a logged-in user; uid 0
					// counts as not logged in.
					colStatus = meeeData.collectBlogStatus(
							applicaiton.getNowuser().getUid(), blog
									.getBid());
					Map<String, Object> map = meeeData.ruserBlog(
							applicaiton.getNowuser().getUid(),
							blog.getBid());
					// "res" is taken as the receiver uid list only when the map reports ok.
					if (map != null && (Boolean)map.get("ok")) {
						blogRecs_list = (ArrayList<?> )map.get("res");
					}
				}
				// Sent after the receivers are stored, so refreshRecLayout in refreshview sees
				// them.
				mHandler.sendEmptyMessage(0);
			}else
				mHandler.sendEmptyMessage(BLOG_DELETED);
		} catch (MeeetException e) {
			e.printStackTrace();
			// A failed fetch still ends the wait: a known blog is drawn, else the screen closes
			// with the failure.
			mHandler.obtainMessage(blog != null ? 0 : BLOG_DELETED, R.string.main_fetch_fail, 0).sendToTarget();
		}
	}
	
	/**
	 * Runs inside GetDataTask's background work; a MeeetException is logged and reported as false.
	 */
	public boolean cancelCollectBlog_bt(int uid, int bid) {
		boolean ok=false;
		try {
			ok = meeeData.cancelCollectBlog(uid, bid);
		} catch (MeeetException e) {
			Log.e("cancelCollectBlog_bt", e.getMessage());	
		}
		return ok;
	}
	
	public boolean collectBlog_bt(int uid, int bid) {
		boolean ok = false;
		try {
			// A MeeetException is printed and reported as false.
			ok = (Boolean) meeeData.collectBlog(uid, bid).get("ok");
		} catch (MeeetException me) {
			me.printStackTrace();
		}
		return ok;
	}
	
	/**
	 * Does exactly what col_blog_pressed does; swapping these listeners changes nothing by itself,
	 * since GetDataTask reads colStatus.
	 */
	private View.OnClickListener cancel_blog_pressed = new View.OnClickListener() {

		public void onClick(View v) {
			if (blog != null) {
				if (MeeetUtil.isEmpty(applicaiton.getNowuser())
						|| applicaiton.getNowuser().getUid() == 0) {
					InputMethodManager imm = (InputMethodManager) getSystemService(BlogDetailActivity.this.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromInputMethod(BlogDetailActivity.this.getCurrentFocus().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
					Toast.makeText(BlogDetailActivity.this,
							R.string.please_login_hint, Toast.LENGTH_SHORT)
							.show();
				} else {
					new GetDataTask().execute(COL_BLOG, blog.getBid(),
							applicaiton.getNowuser().getUid());

				}
			}
		}
	};
	
	private View.OnClickListener col_blog_pressed = new View.OnClickListener() {
		public void onClick(View v) {
			if (blog != null) {
				// Without a logged-in user (uid 0 counts as none), the keyboard is hidden and only
				// a login hint is shown.
				if (MeeetUtil.isEmpty(applicaiton.getNowuser())
						|| applicaiton.getNowuser().getUid() == 0) {
					InputMethodManager imm = (InputMethodManager) getSystemService(BlogDetailActivity.this.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromInputMethod(BlogDetailActivity.this.getCurrentFocus().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
					Toast.makeText(BlogDetailActivity.this,
							R.string.please_login_hint, Toast.LENGTH_SHORT)
							.show();
				} else {
					// bid and then uid, as doInBackground reads them from params[1] and params[2].
					new GetDataTask().execute(COL_BLOG, blog.getBid(),
							applicaiton.getNowuser().getUid());

				}
			}
		}
	};

    /**
     * Runs one operation per execute call, chosen by params[0]. doInBackground fills the map with
     * at most one result key, and onPostExecute acts on whichever key is there.
     */
    @SuppressWarnings("unchecked")
    private class GetDataTask extends AsyncTask<Integer, Integer, HashMap< String, Object> > {
        /** The blog and comment page when the task is made; a page of another blog is not shown. */
        private final BlogInfoEntity comBlog = blog;
        private final int comPage = page;
        @Override
        protected HashMap<String, Object> doInBackground(Integer... params) {
        	HashMap<String, Object> map= new HashMap<String, Object>();
        	// The blog and page of this page request are those of comBlog and comPage, not the
        	// current fields.
        	if(MORE_COMMENT==params[0]){
        		// The key is there for every comments request; its value stays null when it fails.
        		map.put("newComs", null);
        		try {
					List<CommentEntity> comList = meeeData.getComsByBid(comBlog.getBid(), 0, eachp, comPage);
					map.put("newComs", comList);
				} catch (Exception e) {
					try {
						e.printStackTrace();
					} catch (Exception e1) {
						Log.e("getmeBlogDataTask", e1.getMessage());
					}
				}
        	}else if (DEL_BLOG == params[0]) {
        		int bid = params[1];
    			int uid = params[2];
    			try {
					// A MeeetException leaves "delblog" out of the map, so onPostExecute shows
					// neither the success toast nor the failure toast.
					map.put("delblog", meeeData.deleteBlog(uid, bid));
				} catch (MeeetException e) {
					Log.v("DeleteBlog",e.getMessage());
				}
    		}else if (COL_BLOG == params[0]) {
    			int bid = params[1];
    			int uid = params[2];
    			// colStatus alone picks collect or cancel, so both click listeners start the same
    			// task.
    			if (colStatus) {
    				map.put("cancelcol", cancelCollectBlog_bt(uid, bid));
    			} else {
    				map.put("colblog", collectBlog_bt(uid, bid));
    			}
    		}
            return map;
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> result) {
            super.onPostExecute(result);
            // Absent keys read as null, which each branch below takes to mean "not this
            // operation".
            List<CommentEntity> newComs = (List<CommentEntity>) result.get("newComs");
            Object delblog = result.get("delblog");
            Object colblog = result.get("colblog");
            Object cancelcol = result.get("cancelcol");
            // A request started after posting a comment does not set loading_more, so it leaves
            // the footer as it is.
            if( result.containsKey("newComs") && loading_more ){
					loading_more = false;
					// The spinner is hidden and the "more" text shown again when a comments request ends.
					View loadingview = blog_comment_layout.findViewById(R.id.llyt_loading);
					View loadmoretxt = blog_comment_layout.findViewById(R.id.txt_more);

					if (loadingview != null) {
						loadingview.setVisibility(View.GONE);
					}
					if (loadmoretxt != null) {
						loadmoretxt.setVisibility(View.VISIBLE);
					}
            }
            // For example, with eachp 10, comPage 2 and 14 comments shown, the start index is 14 -
            // 10 = 4, so a returned page of 6 adds only its last 2. Math.min caps the start at the
            // page's size.
            if( newComs != null && newComs.size()>0 && comBlog == blog ){
            	// The list's adapter is changed here, on the main thread, where the list is told. A
            	// short page is asked for again, so only its comments not shown yet are added.
            	coms.addAll(newComs.subList(Math.min(newComs.size(), coms.size() - (comPage - 1) * eachp), newComs.size()));
            	// page moves on only past a full page, so the next load asks for a short or failed
            	// page again and finds the comments written since.
            	if (newComs.size() == eachp && comPage == page) page++;
            	replyAdapter.setComs(coms);
            	replyAdapter.notifyDataSetChanged();
            }
            if (delblog != null) {
				boolean ok = (Boolean) (delblog);
				if (ok) {
					Toast.makeText(BlogDetailActivity.this, R.string.delete_success,
							Toast.LENGTH_SHORT).show();
					// After a delete, the user's blog count drops by one and both list screens get
					// refresh code 7 with the blog.
					applicaiton.getNowuser().setBco(applicaiton.getNowuser().getBco()-1);
					IMeeetActivity mtActivity = (IMeeetActivity) MainService.getActivityByName("MtActivity");
					if( mtActivity!=null ) mtActivity.refresh(MtActivity.DEL_BLOG_REFRESH, blog);
					IMeeetActivity meDetaileActivity = (IMeeetActivity) MainService.getActivityByName("MeDetailActivity");
					if( meDetaileActivity!=null ) meDetaileActivity.refresh(MeDetailActivity.DEL_BLOG_REFRESH, blog);
					MainService.allActivity.remove(BlogDetailActivity.this);
					BlogDetailActivity.this.finish();
				} else {
					Toast.makeText(BlogDetailActivity.this, R.string.delete_failue,
							Toast.LENGTH_SHORT).show();
				}
			}
            if (colblog != null) {
				boolean ok = (Boolean) (colblog);
				if (ok) {
					Toast.makeText(BlogDetailActivity.this, R.string.collection_success_hint,
							Toast.LENGTH_SHORT).show();
					// The shared collected count moves only when the server confirms the change.
					MainService.g_store_cnt++;
				} else {
					Toast.makeText(BlogDetailActivity.this, R.string.collection_error_hint,
							Toast.LENGTH_SHORT).show();
				}
				// colStatus, the label and the listener flip whether or not the server call
				// succeeded; only the toast and g_store_cnt depend on ok.
				BlogDetailActivity.this.colStatus = true;
				BlogDetailActivity.this.store_txt.setText(R.string.cancel_collected);
				BlogDetailActivity.this.detail_collection_layout.setOnClickListener(cancel_blog_pressed);
			}
            if (cancelcol != null) {
				boolean ok = (Boolean) (cancelcol);
				if (ok) {
					Toast.makeText(BlogDetailActivity.this, R.string.cancel_collect_success,
							Toast.LENGTH_SHORT).show();
					MainService.g_store_cnt--;
				} else {
					Toast.makeText(BlogDetailActivity.this, R.string.cancel_collect_failure,
							Toast.LENGTH_SHORT).show();
				}
				BlogDetailActivity.this.colStatus = false;
				BlogDetailActivity.this.store_txt.setText(R.string.itemmenu_bookmark);
				BlogDetailActivity.this.detail_collection_layout.setOnClickListener(col_blog_pressed);
			}
        }

    }
	
	
	
}
