/*
 * A bottom panel that slides a grid of menu buttons up into view and back down, wrapping the
 * inflated xslide_menu_panel layout. Item size, slide speed and slide mode come from XML
 * attributes read without a namespace. setMenuItems places an XGridMenuView in menu_layout and
 * must run before the first open, because the open listener focuses the first item. mIsOpen tracks
 * the state: toggle flips it with an animation, untoggle only closes, hide closes without
 * animation, and any touch on the panel closes it.
 */
package com.nortevia.xecure.ui.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.nortevia.sample.R;

import java.util.ArrayList;

public class XSlideMenuPanel extends LinearLayout
{
	private int mSlideSpeed = 300;
	private int mMenuItemWidth;
	private int mMenuItemHeight;
	private boolean mIsOpen = false;
	private Context mContext;
	private String mSlidingMode;
	private XGridMenuView mGridView;
	
	private final String mMODE_BOUNCE = "bounce";
	private final String mMODE_NORMAL = "normal";
	
	public XSlideMenuPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Attributes are read as raw strings with a null namespace, so these names must appear in
		// the XML without a prefix.
		String aItemWidth = attrs.getAttributeValue(null, "item_width");
		String aItemHeight = attrs.getAttributeValue(null, "item_height");
		
		// Only a "dp" suffix is stripped, so "80dp" becomes "80". A missing value falls back to 76
		// for width and 70 for height. Values like "80px" or "80.5" make parseInt below throw
		// NumberFormatException.
		if (null != aItemWidth) {
			if (aItemWidth.endsWith("dp")) {
				aItemWidth = aItemWidth.substring(0, aItemWidth.length() - 2);
			}
		} else {
			aItemWidth = "76";
		}
		
		if (null != aItemHeight) {
			if (aItemHeight.endsWith("dp")) {
				aItemHeight = aItemHeight.substring(0, aItemHeight.length() - 2);
			} 
		} else {
			aItemHeight = "70";
		}
		
		LayoutInflater aLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View aMainView = aLayoutInflater.inflate(R.layout.xslide_menu_panel, this, false);
		addView(aMainView);
		
		mContext = context;
		mSlideSpeed = attrs.getAttributeIntValue(null, "sliding_speed", 300);
		mSlidingMode = attrs.getAttributeValue(null, "sliding_mode");
		
		// A mode other than "normal" or "bounce" sets no interpolator in toggle, so the
		// animation's default interpolator applies.
		if (null == mSlidingMode) {
			mSlidingMode = new String(mMODE_NORMAL);
		}
		
		// Sizes are converted from dp to pixels, so 76dp at density 2.0 becomes 152px.
		mMenuItemWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(aItemWidth), getResources().getDisplayMetrics());
		mMenuItemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(aItemHeight), getResources().getDisplayMetrics());
    }

	public void toggle() {
		TranslateAnimation anim =null;
		// The state is flipped before branching. Opening makes the panel visible first so the
		// slide up from one panel height below can be seen. Closing slides down and sets GONE only
		// when the animation ends.
		mIsOpen = !mIsOpen;
		
		if (mIsOpen) {
			setVisibility(View.VISIBLE);
			anim = new TranslateAnimation(0, 0, getHeight(), 0);
			anim.setAnimationListener(mStartListener);
		} else {
			anim = new TranslateAnimation(0, 0, 0, getHeight());
			anim.setAnimationListener(mCollapseListener);
		}
		
		anim.setDuration(mSlideSpeed);
		if (mMODE_NORMAL.equals(mSlidingMode)) {
			anim.setInterpolator(new AccelerateInterpolator(1.0f));
		} else if (mMODE_BOUNCE.equals(mSlidingMode)) {
			anim.setInterpolator(AnimationUtils.loadInterpolator(mContext, android.R.anim.bounce_interpolator));
		}

		startAnimation(anim);
	}
	
	/**
	 * Closes at once with no animation or listener, so the first item does not get focus.
	 */
	public void hide() {
		mIsOpen = false;
		setVisibility(View.GONE);
	}

	/**
	 * Does nothing when already closed. It uses a fixed 200 ms accelerating slide whatever the
	 * sliding mode, and clears mIsOpen as soon as the animation starts.
	 */
	public void  untoggle() {
		if (mIsOpen) {
			TranslateAnimation anim = new TranslateAnimation(0, 0, 0, getHeight());
			anim.setAnimationListener(mCollapseListener);
			anim.setDuration(200);
			anim.setInterpolator(new AccelerateInterpolator(1.0f));
			startAnimation(anim);
			mIsOpen = false;
		}
	}
	
	
	/**
	 * When opening ends, focus moves to the grid's first button, which needs setMenuItems to have
	 * run.
	 */
	Animation.AnimationListener mStartListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) { }
		
		@Override
		public void onAnimationRepeat(Animation animation) { }
		
		@Override
		public void onAnimationEnd(Animation animation) {
			((ImageButton) mGridView.getMenuItems().get(0)).requestFocus();
		}
	};
   
    /**
     * Setting GONE at the end of the close slide hides the panel so it takes no space in the
     * layout.
     */
    Animation.AnimationListener mCollapseListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
			
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			setVisibility(View.GONE);
		}
    };
    
    public void setMenuItems(ArrayList<ImageButton> aImageButtonList) {
    	// Each call builds a new grid and replaces whatever was in menu_layout before.
    	mGridView = new XGridMenuView(getContext(), mMenuItemWidth, mMenuItemHeight);
    	mGridView.setMenuItems(aImageButtonList);
		LinearLayout aMenuLayout = (LinearLayout) findViewById(R.id.menu_layout); 
		aMenuLayout.removeAllViews();
		aMenuLayout.addView(mGridView);
	}
    
    @Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that reaches the panel closes it if it is open, and then the default handling
		// runs.
		untoggle();
		return super.onTouchEvent(event);
	}

    public boolean isHide() {
    	return !mIsOpen;
    }
}
