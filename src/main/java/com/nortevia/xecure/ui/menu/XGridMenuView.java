/*
 * Lays out a caller-supplied list of ImageButtons as a centred grid, using each button directly as
 * its own cell at a fixed pixel size with 2dp gaps. setMenuItems, called directly or through the
 * four-argument constructor, installs the adapter and must run before layout, because onMeasure
 * reads the list size. onMeasure fits as many columns as the width allows, capped at the item
 * count. It then shrinks the measured width to exactly those columns plus their gaps.
 */
package com.nortevia.xecure.ui.menu;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;

import java.util.ArrayList;

public class XGridMenuView extends GridView {
	private int mMenuItemWidth;
	private int mMenuItemHeight;
	/**
	 * 2dp is converted to pixels by screen density, giving 4px at density 2.0. The value serves as
	 * both spacings and in the width sum in onMeasure.
	 */
	private final int mSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
	private ArrayList<ImageButton> mMenuItems = null;
	
	public ArrayList<ImageButton> getMenuItems() {
		return mMenuItems;
	}
	
	public void setMenuItems(ArrayList<ImageButton> mMenuItems) {
		this.mMenuItems = mMenuItems;
		// The list must be non-empty, since get(0) throws on an empty list. The first button is
		// made focusable in touch mode so it can take focus when XSlideMenuPanel finishes opening.
		mMenuItems.get(0).setFocusableInTouchMode(true);
		initLayout();
	}
	
	/**
	 * This constructor leaves the item size at zero and is reachable only through the public
	 * constructors.
	 */
	private XGridMenuView(Context context) {
		super(context);
	}
	
	public XGridMenuView(Context context, int pItemWidth, int pItemHeight)
	{
		this(context);
		
		mMenuItemWidth = pItemWidth;
		mMenuItemHeight = pItemHeight;
	}
	
	public XGridMenuView(Context context, int pItemWidth, int pItemHeight, ArrayList<ImageButton> pMenuItems)
	{
		this(context, pItemWidth, pItemHeight);
		
		setMenuItems(pMenuItems);
	}

	private void initLayout() {
		setVerticalSpacing(mSpacing);
		setHorizontalSpacing(mSpacing);
		setStretchMode(STRETCH_COLUMN_WIDTH);
		setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

		setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				if (null == mMenuItems) return 0;
				
				return mMenuItems.size();
			}

			@Override
			public Object getItem(int position) {
				// No item objects or ids are exposed, so cells come only from getView.
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View menuItem = mMenuItems.get(position);
				
				// Each ImageButton is itself the cell view of its position, whatever cell the grid
				// offers for reuse, so its layout params are set only on first use.
				if (menuItem.getLayoutParams() == null) {
					menuItem.setLayoutParams(new AbsListView.LayoutParams(mMenuItemWidth, mMenuItemHeight));
				}
				
				return menuItem;
			}
		});
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// For example, width 480px and item width 152px give 3 columns. With only 2 items this is
		// capped to 2, and the width limit becomes 2*152 + 1*4 = 308px at density 2.0.
		int aNumColumns = width / mMenuItemWidth;
        int aSpecificNumColumns = aNumColumns < mMenuItems.size() ? aNumColumns : mMenuItems.size();
		setNumColumns(aSpecificNumColumns);
		// AT_MOST lets the grid be narrower than the parent, so the centred grid wraps its columns
		// instead of stretching across the full width.
		super.onMeasure(MeasureSpec.makeMeasureSpec(aSpecificNumColumns * mMenuItemWidth + (aSpecificNumColumns - 1) * mSpacing, MeasureSpec.AT_MOST), heightMeasureSpec);
	}
}
