/*
 * Lists every non-empty field of a parsed certificate as key/value rows under the subject value as
 * a header, and lets a tap switch each row's value between one truncated line and full wrapped
 * text.
 */
package com.nortevia.xecure.usim;

import android.app.ListActivity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.util.XDetailData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsimCertSeeDetailInfo extends ListActivity {
	
	public static final int mXecureSmartCertDetailInfoID = 73000;

	public static final String mParsedXDetailDataKey = "parsed_xdetail_data_key";
	public static final String mCertLocationKey = "cert_location_key";

	private XDetailData mCertDataInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usim_cert_detail_info);
		setData();
	}

	private void setData() {
		
		String[] stringArrayExtra = getIntent().getStringArrayExtra(mParsedXDetailDataKey);

		// Type 4 is the same layout UsimCertDelete uses, so index 2 is the subject shown as the
		// header.
		mCertDataInfo = new XDetailData(stringArrayExtra, 4);

		TextView amainText = (TextView) findViewById(R.id.main_msg);
		amainText.setText(mCertDataInfo.getValue(2));

		List<Map<String, Object>> resources = new ArrayList<Map<String, Object>>();
		Map<String, Object> row;

		// Starts at 1, skipping the status code at index 0, and null or empty values get no row;
		// an array of 10 with three blanks gives six rows.
		for (int i = 1; i < stringArrayExtra.length; ++i) {
			if (null != mCertDataInfo.getValue(i) && "".equals(mCertDataInfo.getValue(i)) == false) {
				row = new HashMap<String, Object>();
				row.put("keyText", mCertDataInfo.getKeyText(i));
				row.put("valueText", mCertDataInfo.getValue(i));
				resources.add(row);
			}
		}

		setListAdapter(new SimpleAdapter(this, resources, R.layout.crypto_xecure_smart_cert_detail_info_row, new String[] { "keyText",
				"valueText" }, new int[] { R.id.key_text, R.id.value_text }));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Relies on each row being a LinearLayout whose second child is the value TextView.
		LinearLayout rowView = (LinearLayout)v;
		TextView valueText = (TextView)rowView.getChildAt(1);
		// A value truncated at the end is expanded to multiple lines; any other state, including a
		// first tap on a row not yet ellipsized, collapses it to one truncated line.
		if(TextUtils.TruncateAt.END.equals(valueText.getEllipsize())) {
			valueText.setSingleLine(false);
			valueText.setEllipsize(null);
		}else {
			valueText.setSingleLine(true);
			valueText.setEllipsize(TextUtils.TruncateAt.END);
		}
	}
}
