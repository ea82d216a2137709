/*
 * Lists API test entries built from two parallel string resources, titles and function names, with
 * each entry shown as a two-column row. Tapping a row reads the function name from the row's
 * second child view and starts the matching test screen. Only "signDataWithByteArray" is
 * dispatched, and taps on other rows do nothing.
 */
package com.nortevia.xecure.ui.menu;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.ui.apitest.XSSSignatureWithByteArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XSSAPITestMenu extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.xss_api_test_menu);
        
        List<Map<String,Object>> aTestMenuList = new ArrayList<Map<String, Object>>();
    	Map<String,Object> aTestMenu = null;
    	int aIndex = 0;
    	
    	int[] aColumnViewIDs = 
			{ R.id.key_text, R.id.value_text };

		// These names are the map keys, matched in order to the view IDs above, so a title goes to
		// key_text and a function name to value_text.
		String[] aColumnNames = 
			{ "title", "function" };
		
		String[] aTitleList = getResources().getStringArray(R.array.api_test_menu_titles);
		String[] aSubTitleList = getResources().getStringArray(R.array.api_test_menu_functions);
		
		// The loop runs over the title count, so the functions array needs at least as many
		// entries or indexing throws ArrayIndexOutOfBoundsException.
		for (aIndex = 0; aIndex < aTitleList.length; aIndex ++) {
			aTestMenu = new HashMap<String,Object>();
			aTestMenu.put(aColumnNames[0], aTitleList[aIndex]);
			aTestMenu.put(aColumnNames[1], aSubTitleList[aIndex]);
			aTestMenuList.add(aTestMenu);
		}
		
		// create list
		SimpleAdapter aSimpleAdapter = 
			new SimpleAdapter(this, aTestMenuList, R.layout.crypto_xecure_smart_cert_detail_info_row, aColumnNames, aColumnViewIDs);
		
		setListAdapter(aSimpleAdapter);
	}
	
	@Override
	protected void onListItemClick(ListView pListView, View pView, int pPosition, long pID) {
		LinearLayout aRowView = null;
		TextView aSubTitleTextView = null;
		String aFunctionName = null;
		
		super.onListItemClick(pListView, pView, pPosition, pID);
		
		// The row must be a LinearLayout with the function text at child index 1, as set by the
		// row layout. Dispatch goes by the displayed name rather than the position, so reordering
		// the arrays keeps the mapping.
		aRowView = (LinearLayout) pView;
		aSubTitleTextView = (TextView) aRowView.getChildAt(1);
		aFunctionName = aSubTitleTextView.getText().toString();
		
		if (aFunctionName.equals("signDataWithByteArray")) {
			signDataWithByteArray();
		}
	}
	
	private void signDataWithByteArray() {
		Intent aIntent = null;
		
		aIntent = new Intent(XSSAPITestMenu.this, XSSSignatureWithByteArray.class);
		startActivity(aIntent);
	}
}
