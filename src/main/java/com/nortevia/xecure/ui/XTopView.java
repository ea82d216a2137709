/*
 * Header view that inflates xtop_view into itself and fills its subject, description, icon and
 * right button from layout XML attributes. The subject, description and button text pass through
 * getString. That method turns a value beginning with "@" into a resource lookup and returns any
 * other text unchanged, so attributes may hold literal text or resource references. setSubject and
 * setDescription are public, so code can change the texts after inflation.
 */
package com.nortevia.xecure.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortevia.sample.R;

/*****************************************************************
 * XTopView
 * 
 * - 본 Class는 TopView에 대한 View 기능이다. 
 * ***************************************************************/
public class XTopView extends LinearLayout {
	public XTopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		String aInfService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater aLi;
		View aView;
		
		aLi = (LayoutInflater) this.getContext().getSystemService(aInfService);
		aView = aLi.inflate(R.layout.xtop_view, this, false);
		
		addView(aView);
		
		// Attributes are read with a null namespace, so the layout must give them as unprefixed
		// names such as subject="...".
		String aSubject = attrs.getAttributeValue(null, "subject");
		String aDescription = attrs.getAttributeValue(null, "description");
		// A missing icon gives -1, which setIcon skips, keeping the image from xtop_view.
		int aIconResource  = attrs.getAttributeResourceValue(null, "icon", -1);
		String aButtonResource = attrs.getAttributeValue(null, "button_text");
		
	 	setSubject(aSubject);
	 	setDescription(aDescription);
	 	setIcon(aIconResource);
	 	setButton(aButtonResource);
	 	
	 	/***********************************************************************
	 	* Initial focus on the subject text
    	 ***********************************************************************/
	 	findViewById(R.id.top_subject_text).requestFocus();
	}
	
	public void setSubject(String subject) {
		TextView aView;
		
		aView = (TextView) findViewById(R.id.top_subject_text);
		// A null or empty subject becomes "", because getString returns its empty default.
		aView.setText(getString(subject));
	}

	public void setDescription(String description) {
		TextView aView;
		
		aView = (TextView) findViewById(R.id.top_desc_text);
		aView.setText(getString(description));
	}
	
	private void setIcon(int iconResource) {
		ImageView aImageView;
		
		aImageView = (ImageView) findViewById(R.id.top_icon_image);
		if(iconResource > 0) {
			aImageView.setImageResource(iconResource);
		}
	}
	
	private void setButton(String buttonText) {
		Button aImageButton;

		aImageButton = (Button) findViewById(R.id.top_right_button);
		// An absent or empty button text makes the button INVISIBLE; it still takes up space in
		// the layout.
		if(null == buttonText || "".equals(buttonText)) {
			aImageButton.setVisibility(INVISIBLE);
		} else {
			aImageButton.setText(getString(buttonText));
		}
	}

	// Resolves "@type/name" references to string resources; other values are returned as is.
	private String getString(String value) {
		String aResult = "";
		int aResId;
		
		if(null != value && !"".equals(value)) {
			if(value.charAt(0) == '@') {
				// For "@string/password", the lookup uses "string/password" with no default type,
				// in this app's package. A name that does not exist yields 0, and getString(0)
				// throws Resources.NotFoundException.
				aResId = getResources().getIdentifier(value.substring(1), null, getContext().getPackageName());
				aResult = getResources().getString(aResId);
			} else {
				aResult = value;
			}
		}
		
		return aResult;
	}
}
