/*
 * Shows one certificate's detail record. onCreate builds the record from the string array passed
 * under mParsedXDetailDataKey and puts the subject in the header. It then fills a two-column list
 * with a label and a value for each non-empty field, taking the labels from XDetailData's type 0
 * texts at the same index. onListItemClick toggles one row's value between a single ellipsized
 * line and the full text.
 */
package com.nortevia.xecure.ui.crypto;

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

/**
 * Lists every non-empty field of a certificate's detail record (type 0). Tapping a row expands or
 * collapses its value.
 */
public class XecureSmartCertDetailInfo extends ListActivity {

	public static final int mXecureSmartCertDetailInfoID = 73000;

	public static final String mParsedXDetailDataKey = "parsed_xdetail_data_key";
	public static final String mCertLocationKey = "cert_location_key";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_cert_detail_info);

		String[] aValues = getIntent().getStringArrayExtra(mParsedXDetailDataKey);
		XDetailData aCertData = new XDetailData(aValues, 0);

		// Value 7 is the subject; value 0, the state, is shown by the lists as an icon.
		((TextView) findViewById(R.id.main_msg)).setText(aCertData.getValue(7));

		List<Map<String, Object>> aRows = new ArrayList<Map<String, Object>>();
		// The loop starts at 1, so the state field is left out. An empty value drops its row, so
		// list positions need not match record indexes: values {"0","3","","x"} give rows for
		// indexes 1 and 3 only.
		for (int i = 1; i < aValues.length; ++i) {
			if (aValues[i].length() > 0) {
				Map<String, Object> aRow = new HashMap<String, Object>();
				aRow.put("keyText", aCertData.getKeyText(i));
				aRow.put("valueText", aValues[i]);
				aRows.add(aRow);
			}
		}
		setListAdapter(new SimpleAdapter(this, aRows, R.layout.crypto_xecure_smart_cert_detail_info_row,
				new String[] { "keyText", "valueText" }, new int[] { R.id.key_text, R.id.value_text }));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Relies on each row being a LinearLayout whose second child is the value text.
		TextView aValueText = (TextView) ((LinearLayout) v).getChildAt(1);
		// An END ellipsis marks a collapsed row. Any other ellipsize setting counts as expanded,
		// so the tap collapses that row to one line ending in an ellipsis.
		boolean aCollapsed = TextUtils.TruncateAt.END.equals(aValueText.getEllipsize());
		aValueText.setSingleLine(!aCollapsed);
		aValueText.setEllipsize(aCollapsed ? null : TextUtils.TruncateAt.END);
	}
}
