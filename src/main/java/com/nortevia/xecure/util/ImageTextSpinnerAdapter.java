/*
 * Backs a Spinner with a list of maps, where each map holds an Integer drawable id under "image"
 * and a value under "text". getView builds or reuses the closed row and also records the spinner's
 * current selection in mSelectedIndex. getDropDownView then checks the row whose position equals
 * that stored index. The drop-down mark is therefore only as fresh as the last getView call, and
 * it starts at position 0.
 */
package com.nortevia.xecure.util;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.nortevia.sample.R;

import java.util.HashMap;
import java.util.List;

/**
 * Implements both adapter interfaces directly instead of extending a base adapter, so every
 * interface method is written out here.
 */
public class ImageTextSpinnerAdapter implements ListAdapter, SpinnerAdapter 
{
    private Context mContext;
    /**
     * Holds the caller's list by reference, so later changes to it show up in getCount and
     * getItem.
     */
    private List<HashMap<String,Object>> mItemLists;
    private final DataSetObservable observers = new DataSetObservable();
    /**
     * Defaults to 0, so row 0 is checked if the drop-down is drawn before any getView call.
     */
    private int mSelectedIndex = 0;
    
    public ImageTextSpinnerAdapter(Context context,
            List<HashMap<String,Object>> objects) 
    {
        mContext = context;
        mItemLists = objects;
    }
 
    public int getCount() {
        return mItemLists.size();
    }
 
    @Override
    public HashMap<String,Object> getItem(int position) {
        return mItemLists.get(position);
    }
 
    public long getItemId(int position) {
        return position;
    }
 
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	LinearLayout aLayout;
        if (convertView == null) 
        {
            LayoutInflater aLayoutInflater = 
                    (LayoutInflater) mContext.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            // Passing parent with false uses the parent's layout parameters without attaching the
            // view; the spinner attaches it itself.
            aLayout = 
                    (LinearLayout) aLayoutInflater.inflate(R.layout.image_text_spinner_item,
                            parent, false);
        } else {
            aLayout = (LinearLayout) convertView;
        }
        
        // The layout must have an ImageView at child 0 and a text view at child 1, or the casts
        // throw ClassCastException.
        ImageView aImage = (ImageView) aLayout.getChildAt(0);
        // A missing "image" key unboxes null and throws NullPointerException.
        aImage.setImageResource((Integer)getItem(position).get("image"));
        TextView aText = (TextView) aLayout.getChildAt(1);
        aText.setText(getItem(position).get("text").toString());
        
        // Remember the spinner's current selection for marking the drop-down entry
        Spinner aSpinner = (Spinner) parent;
        // Casting parent limits this method to Spinner parents; for example, a selection of 2
        // stored here makes drop-down row 2 the checked one.
        mSelectedIndex = aSpinner.getSelectedItemPosition();
        return aLayout;
    }
 
    public View getDropDownView(int position, View convertView,
            ViewGroup parent) 
    {
    	LinearLayout aLayout;
        if (convertView == null) 
        {
            LayoutInflater aLayoutInflater = 
            		(LayoutInflater) mContext.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            aLayout = 
            		(LinearLayout) aLayoutInflater.inflate(R.layout.image_text_spinner_dropdown_item,
                            parent, false);
        } else {
            aLayout = (LinearLayout) convertView;
        }
        
        ImageView aImage = (ImageView) aLayout.getChildAt(0);
        aImage.setImageResource((Integer)getItem(position).get("image"));
        CheckedTextView aText = (CheckedTextView) aLayout.getChildAt(1);
        aText.setText(getItem(position).get("text").toString());
        
        // Clearing the check explicitly matters because a recycled view may still carry the
        // checked state of an earlier row.
        if(position == mSelectedIndex)
        	aText.setChecked(true);
        else
        	aText.setChecked(false);
 
        return aLayout;
    }
 
    public boolean areAllItemsEnabled() {
        return true;
    }
 
    public boolean isEnabled(int position) {
        return true;
    }
 
    public int getItemViewType(int position) {
        return 0;
    }
 
    /**
     * Reporting a single view type means any recycled view passed back is assumed to be this
     * adapter's LinearLayout.
     */
    public int getViewTypeCount() {
        return 1;
    }
 
    /**
     * Ids are plain positions, so they are not stable across list changes.
     */
    public boolean hasStableIds() {
        return false;
    }
 
    public boolean isEmpty() {
        return 0 == getCount();
    }
 
    public void registerDataSetObserver(DataSetObserver observer) {
        observers.registerObserver(observer);
    }
 
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.unregisterObserver(observer);
    }
}
