/*
 * Adds pull-to-refresh to a ListView by moving a header view supplied through setmRefreshView,
 * changing that header's RelativeLayout top margin. onTouchEvent tracks a downward drag that
 * starts while the first row is at the top, moving the header by two thirds of the finger travel.
 * The arrow flips and the label switches between the pull and release states as the margin crosses
 * refleshing_topMargin. Releasing past that threshold calls refreshDealing, which holds the header
 * at the threshold, shows progress and calls the OnRefreshListener; onRefreshComplete puts it
 * back. setmRefreshView must run before the list gets any drag or release, because those paths
 * dereference the header. Scroll callbacks are forwarded to any listener set by the caller.
 */
package com.mt.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mt.android.mt.R;

/*
 PULL_TO_REFRESH (下拉刷新,松开刷新状态)
 REFRESHING(正在刷新)
 RELEASE_TO_REFRESH(正在松手的状态)
 */
public class PullToRefreshListView extends ListView implements
		AbsListView.OnScrollListener {

	private static final String TAG = "PullToRefreshListView";

	/**
	 * States stored in mRefreshState: TAP_TO_REFRESH is the rest state after init or completion;
	 * the other three follow the drag and the refresh.
	 */
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;

	private static final int TAP_TO_REFRESH = 1;

	private int mCurrentScrollState;
	private int mRefreshState;

	/**
	 * Scroll listener set by the user; scroll events are forwarded to it
	 */
	private OnScrollListener mOnScrollListener;
	/**
	 * Listener to process refresh items when user make operation
	 */
	private OnRefreshListener mOnRefreshListener;

	private LayoutInflater mInflater;

	/**
	 * Not inflated here; it comes from setmRefreshView, and its layout params must be
	 * RelativeLayout.LayoutParams because every use casts them.
	 */
	private RelativeLayout mRefreshView;
	private TextView mRefreshViewText;
	private ImageView mRefreshViewImage;
	private TextView mRefreshViewLastUpdated;
	private ProgressBar mRefreshViewProgress;

	private RotateAnimation mFlipAnimation;
	private RotateAnimation mReverseFlipAnimation;

	private int mRefreshViewHeight;
	private int mRefreshOriginalTopPadding;
	private int mLastMotionY;

	public PullToRefreshListView(Context context) {
		super(context);
		// The layout editor skips init, so no animations are built and no scroll listener is
		// registered there.
		if(!isInEditMode()){
			init(context);
		}
		
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!isInEditMode()){
			init(context);
		}
	}

	public PullToRefreshListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		if(!isInEditMode()){
			init(context);
		}
	}

	private void init(Context context) {
		// Load all of the animations we need in code rather than through XML
		setSelector(R.color.transparent);

		// Rotates the arrow about its own centre from 0 to -180 degrees over 250 ms, and fillAfter
		// keeps the end pose; mReverseFlipAnimation turns it back.
		mFlipAnimation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mFlipAnimation.setInterpolator(new LinearInterpolator());
		mFlipAnimation.setDuration(250);
		mFlipAnimation.setFillAfter(true);
		mReverseFlipAnimation = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
		mReverseFlipAnimation.setDuration(250);
		mReverseFlipAnimation.setFillAfter(true);

		
		mRefreshState = TAP_TO_REFRESH;
		// Registers with super directly, because the overridden setOnScrollListener below only
		// stores the caller's listener.
		super.setOnScrollListener(this);

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mOnScrollListener = l;
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	public void setLastUpdated(CharSequence lastUpdated) {

	}

	/**
	 * begin_downY and begin_topMargin record the finger Y and header margin at drag start, where a
	 * Y of 0 means not yet recorded. origin_topMargin is the rest margin, and refleshing_topMargin
	 * is both the release threshold and the margin held while refreshing.
	 */
	private float begin_downY = 0;
	private int begin_topMargin = 0;
	private int origin_topMargin = 0;
	private int refleshing_topMargin = 0;
	private float zero_y = 0;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: 
			 int firstTop= -1;
			 // firstTop is the first child's top when the list shows its first row, else -1. A
			 // value of 0 or more means the list is at its top, so a downward move pulls the
			 // header.
			 if (getChildCount() > 0 && getFirstVisiblePosition() == 0) {
				  firstTop = getChildAt(0).getTop(); //不能用于判断是否正在拖动指示头
			  }
			 // A down event that arrives while a drag is still marked active is consumed and not
			 // passed to the list.
			 if(being_move > 0) {
				 return true;
			 }
			 
			 break;
		case MotionEvent.ACTION_MOVE:
			RelativeLayout.LayoutParams tmplayout = (android.widget.RelativeLayout.LayoutParams) mRefreshView
					.getLayoutParams();
			  firstTop= -1;
			  if (getChildCount() > 0 && getFirstVisiblePosition() == 0) {
				  firstTop = getChildAt(0).getTop(); //不能用于判断是否正在拖动指示头
			  }
			 if(firstTop >= 0) {
				 // The first move at the top only records the start point; the header moves from
				 // the next move onward.
				 if(being_move == 0) {
					 being_move = 1;
					 begin_topMargin = tmplayout.topMargin;
					 begin_downY = event.getY();
				 }
				 else {
					 // begin_downY is cleared on release, so a drag still marked active records a
					 // fresh start here.
					 if(begin_downY == 0) {
					 	begin_topMargin = tmplayout.topMargin;
						begin_downY = event.getY();
					 }
					float movedy = event.getY();
				    // Finger travel is divided by 1.5: moving down 45 px gives dis_y 30, and the
				    // margin becomes begin_topMargin + 30.
				    int dis_y = (int)((movedy - begin_downY)/1.5f);
				    // A drag of more than 3 px raises being_move above 1, which later makes
				    // ACTION_UP consume the release.
				    if(dis_y > 3 && firstTop >=0) {
				    	being_move ++;
				    }
				    // Dragging back to or above the start point while the first row sits exactly
				    // at the top ends the drag and gives the event to the list, so it scrolls
				    // normally.
				    if(dis_y <= 0 && firstTop == 0) {
				    	being_move = 0;
				    	return super.onTouchEvent(event);
				    }
					if(mRefreshViewImage.getVisibility() != View.VISIBLE)
						mRefreshViewImage.setVisibility(View.VISIBLE);
					if(mRefreshViewProgress.getVisibility() != View.INVISIBLE)
						mRefreshViewProgress.setVisibility(View.INVISIBLE);
					tmplayout.topMargin = begin_topMargin + dis_y;
					// The header is re-laid out only while the new margin is negative.
					if(tmplayout.topMargin < 0) {
						mRefreshView.setLayoutParams(tmplayout);
						
						 // With origin -60, image margins totalling 10 and a 30 px drawable, the
						 // threshold is -20, so a margin of -30 means pull and -10 means release.
						 // The state check starts each arrow animation only once per crossing, not
						 // on every move.
						 if (tmplayout.topMargin < refleshing_topMargin) {
								if(mRefreshState != PULL_TO_REFRESH) { 
									mRefreshViewText.setText(R.string.pull_to_refresh_pull_label);
									mRefreshViewImage.clearAnimation();
									mRefreshViewImage.startAnimation(mReverseFlipAnimation);
									mRefreshState = PULL_TO_REFRESH;
								}
							} else {
								if(mRefreshState != RELEASE_TO_REFRESH) {
									mRefreshViewText.setText(R.string.pull_to_refresh_release_label);
									mRefreshViewImage.clearAnimation();
									mRefreshViewImage.startAnimation(mFlipAnimation);
									mRefreshState = RELEASE_TO_REFRESH;
								}
							}
					}
					else if(zero_y == 0)
						zero_y = movedy;
				 }
			 }
			 else
				 being_move = 0;  
			 // Consumes moves during a drag so the list does not scroll at the same time.
			 if(being_move > 0)
				 return true;
			 break;
		case MotionEvent.ACTION_UP:  
		case MotionEvent.ACTION_CANCEL:  
		case MotionEvent.ACTION_OUTSIDE:  
			RelativeLayout.LayoutParams tmplayout_c = (android.widget.RelativeLayout.LayoutParams) mRefreshView
					.getLayoutParams();
			// On release, a header short of the threshold snaps back to its original margin, and
			// otherwise a refresh starts unless one is already running (its header is held at the
			// threshold). This also runs after plain taps, which leave the header where it was.
			if(tmplayout_c.topMargin < this.refleshing_topMargin) {
				tmplayout_c.topMargin = origin_topMargin;
			}
			else if(mRefreshState != REFRESHING) {
				refreshDealing();
			 }
			mRefreshView.setLayoutParams(tmplayout_c);
			// Clears the start point so the next drag records its own.
			begin_downY = 0;
			// A release after real movement is consumed so the list does not treat it as a tap on
			// a row.
			if(being_move > 1) {
				 being_move = 0;
				 return true;
			 }
			 being_move = 0;
			 break;
		}
		return super.onTouchEvent(event);
	}
	
	private void resetHeaderPadding() {

	}

	private void resetHeader() {

	}

	/**
	 * 0 means no drag, 1 means a drag has started at the top, and more than 1 means it has moved
	 * more than 3 px at least once.
	 */
	int being_move = 0;
	
	private void measureView(View child) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem,
					visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Stored before forwarding.
		mCurrentScrollState = scrollState;

		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	/**
	 * Hook called right before a refresh starts; empty by default
	 */
	public void prepareForRefresh() {
	}

	/**
	 * Calls the listener given to setOnRefreshListener, if there is one.
	 */
	public void onRefresh() {
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh();
		}
	}

	/**
	 * lastUpdated is ignored; this does the same as the form without arguments.
	 */
	public void onRefreshComplete(CharSequence lastUpdated) {
		onRefreshComplete();
	}

	/**
	 * Returns the header to its rest margin, restores the pull label, turns the arrow back and
	 * sets the state to TAP_TO_REFRESH, so the next release past the threshold can start a new
	 * refresh.
	 */
	public void onRefreshComplete() {
	
		RelativeLayout.LayoutParams tmplayout_c = (android.widget.RelativeLayout.LayoutParams) mRefreshView
				.getLayoutParams();
		tmplayout_c.topMargin = origin_topMargin;
		mRefreshViewText.setText(R.string.pull_to_refresh_pull_label);
		mRefreshState = TAP_TO_REFRESH;
		mRefreshViewImage.clearAnimation();
		mRefreshViewImage.startAnimation(mReverseFlipAnimation);
		mRefreshView.setLayoutParams(tmplayout_c);
	}

	private class OnClickRefreshListener implements OnClickListener {

		@Override
		public void onClick(View v) {
		}
	}

	/**
	 * Interface definition for a callback to be invoked when list should be
	 * refreshed.
	 */
	public interface OnRefreshListener {
		/**
		 * Called when the list should be refreshed.
		 * <p>
		 * A call to
		 * {@link PullToRefreshListView#onRefreshComplete()}
		 * is expected to indicate that the refresh has completed.
		 */
		public void onRefresh();
	}

	public RelativeLayout getmRefreshView() {
		return mRefreshView;
	}

	/**
	 * Needs the header to already have RelativeLayout params and the arrow image a drawable. The
	 * threshold is the rest margin plus the image's top and bottom margins plus the drawable's
	 * height, so the header must be pulled down by about the arrow's full height.
	 */
	public void setmRefreshView(RelativeLayout mRefreshView) {
		this.mRefreshView = mRefreshView;
		
		mRefreshViewText = (TextView) mRefreshView
				.findViewById(R.id.pull_to_refresh_text);
		mRefreshViewImage = (ImageView) mRefreshView
				.findViewById(R.id.pull_to_refresh_image);
		mRefreshViewProgress = (ProgressBar) mRefreshView
				.findViewById(R.id.pull_to_refresh_progress);
		
		RelativeLayout.LayoutParams tmplayout =  (android.widget.RelativeLayout.LayoutParams) this.mRefreshView.getLayoutParams();
		this.origin_topMargin = tmplayout.topMargin;
		RelativeLayout.LayoutParams tmplayout1 =  (android.widget.RelativeLayout.LayoutParams) this.mRefreshViewImage.getLayoutParams();
		int marginx = tmplayout1.topMargin + tmplayout1.bottomMargin;
		marginx += this.mRefreshViewImage.getDrawable().getIntrinsicHeight();
		this.refleshing_topMargin = origin_topMargin + marginx;
	}
	
	/**
	 * Can also be called directly to start a refresh. The state becomes REFRESHING before the
	 * listener runs, so a release during the refresh does not start another; the header stays at
	 * the threshold with the progress bar in place of the arrow.
	 */
	public void refreshDealing() {
		RelativeLayout.LayoutParams tmplayout_c = (android.widget.RelativeLayout.LayoutParams) mRefreshView
				.getLayoutParams();
		mRefreshViewImage.clearAnimation();
		if (mRefreshViewImage.getVisibility() != View.INVISIBLE)
			mRefreshViewImage.setVisibility(View.INVISIBLE);
		if (mRefreshViewProgress.getVisibility() != View.VISIBLE)
			mRefreshViewProgress.setVisibility(View.VISIBLE);
		tmplayout_c.topMargin = this.refleshing_topMargin;
		mRefreshViewText.setText(R.string.pull_to_refresh_refreshing_label);
		mRefreshState = REFRESHING;
		prepareForRefresh();
		onRefresh();
		mRefreshView.setLayoutParams(tmplayout_c);
	}

	public void initRefreshSubView() {
		
	}

}
