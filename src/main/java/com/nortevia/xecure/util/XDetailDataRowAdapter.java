/*
 * Binds XDetailData records to rows of the cert_info_header layout, reusing a recycled row when
 * the list supplies one. The public constructor fixes the type 3 field indexes. The protected one
 * lets a subclass point the header and the two lines at other indexes.
 */
package com.nortevia.xecure.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortevia.sample.R;

import java.util.ArrayList;

/**
 * One row per certificate summary (type 3), in list order: the state icon, the subject's CN and
 * two "label : value" lines (issuer, valid to).
 */
public class XDetailDataRowAdapter extends ArrayAdapter<XDetailData> {
	private final int mSubjectIndex;
	private final int mLine1Index;
	private final int mLine2Index;

	public XDetailDataRowAdapter(Activity pContext, ArrayList<XDetailData> pItems) {
		// In a type 3 record, index 2 is the subject, 3 the issuer and 4 the expiry date.
		this(pContext, pItems, 2, 3, 4);
	}

	protected XDetailDataRowAdapter(Activity pContext, ArrayList<XDetailData> pItems, int pSubjectIndex, int pLine1Index, int pLine2Index) {
		super(pContext, R.layout.cert_info_header, pItems);
		mSubjectIndex = pSubjectIndex;
		mLine1Index = pLine1Index;
		mLine2Index = pLine2Index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates with the parent but does not attach, as ListView requires of adapter rows.
		View aRow = convertView != null ? convertView
				: ((Activity) getContext()).getLayoutInflater().inflate(R.layout.cert_info_header, parent, false);
		XDetailData aData = getItem(position);
		int[] aIcons = { R.drawable.cert_state_normal, R.drawable.cert_state_update, R.drawable.cert_state_revoke };
		// "1" and "2" select the update and revoke icons. Anything else, a missing field included,
		// shows the normal icon: "3" maps to 0.
		int aState = "1".equals(aData.getValue(0)) ? 1 : ("2".equals(aData.getValue(0)) ? 2 : 0);
		((ImageView) aRow.findViewById(R.id.icon)).setImageResource(aIcons[aState]);
		((TextView) aRow.findViewById(R.id.main_msg)).setText(XUtil.getCNFromRDN(aData.getValue(mSubjectIndex)));
		((TextView) aRow.findViewById(R.id.sub_msg1)).setText(aData.getKeyText(mLine1Index) + " : " + aData.getValue(mLine1Index));
		((TextView) aRow.findViewById(R.id.sub_msg2)).setText(aData.getKeyText(mLine2Index) + " : " + aData.getValue(mLine2Index));
		return aRow;
	}
}
