/*
 * Lists the current sessions from SessionMgr and opens the detail screen for a tapped row.
 * setSessionInfo fills three parallel arrays from the parsed records, and the adapter and click
 * handler index all three by the same list position. When the detail screen reports a successful
 * delete, the list is rebuilt by calling setSessionInfo again.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.crypto.SessionMgr;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;

import java.util.ArrayList;

public class XecureSmartSessionList extends ListActivity {
	public static final String mIsDeleteSessionSucceedKey = "is_delete_session_succeed_key";
	public static final int mXecureSmartSessionListID = 71200;
	private String[] mSessions;
	private String[] mUsers;
	private String[] mXgateAddr;
	private ListView mListView;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_session_list);
		mListView = getListView();
		setSessionInfo();	
	}
	public void setSessionInfo() {
		SessionMgr aSessionMgr = SessionMgr.getInstance();
		String aSessionList = aSessionMgr.getSessionList();
		// An empty session list leaves the arrays null and sets an empty adapter.
		if (!"".equals(aSessionList)) {
			// Each type-1 record gives the address at value 0, the session at 1 and the user at 2.
			// For example, two records give arrays of length 2, and row 1 reads index 1 of each
			// array.
			ArrayList<XDetailData> aXSessionData = XDetailDataParser.parse(aSessionList, 1); 
			mSessions = new String[aXSessionData.size()];
			mUsers = new String[aXSessionData.size()];
			mXgateAddr = new String[aXSessionData.size()];
			for (int i = 0; i < aXSessionData.size(); i++) {
				String aXgateAddr = aXSessionData.get(i).getValue(0); 
				String aCurSession = aXSessionData.get(i).getValue(1);
				String aCurUser = aXSessionData.get(i).getValue(2);
				
				mXgateAddr[i] = aXgateAddr;
				mSessions[i] = aCurSession;
				mUsers[i] = aCurUser;
			}
			
			setListAdapter(new SessionListAdapter(this));
		} else {
			// An empty adapter shows no rows, so onListItemClick never runs with the null arrays.
			setListAdapter(new ArrayAdapter<String>(this, R.layout.session_data_row));
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The item comes from mSessions, since the adapter is backed by that array. A row whose
		// session text is empty is ignored.
		String aSelectedMenuItem = (String) l.getItemAtPosition(position);
		
		if (aSelectedMenuItem.length() != 0) {
			Intent aIntent = new Intent(this, XecureSmartSessionDetail.class);
			aIntent.putExtra(XecureSmartSessionDetail.mXgateKey, mXgateAddr[position]);
			startActivityForResult(aIntent, XecureSmartSessionDetail.mXecureSmartSessionDetailID);
		}
		
	}
	
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
         super.onActivityResult(requestCode, resultCode, data);
         boolean aIsDeleted = false;

         switch( requestCode ) {
         case XecureSmartSessionDetail.mXecureSmartSessionDetailID:
        	 if (RESULT_OK == resultCode) {
        		 // data is non-null here because the detail screen only sets RESULT_OK together
        		 // with an intent.
        		 aIsDeleted = data.getBooleanExtra(mIsDeleteSessionSucceedKey, false);
        		 if (aIsDeleted) {
        			 // The old row views are cleared before setSessionInfo installs a new adapter
        			 // built on the freshly sized arrays.
        			 mListView.removeAllViewsInLayout();
        			 setSessionInfo();
        		 }
        	 }
        	 
         break;
 		}
	 }
	 
	 public void onBackPressed() {
	  setResult(RESULT_CANCELED);
	  finish();
	}
	
	
	private class SessionListAdapter extends ArrayAdapter<String> {

		Activity mContext;
		
		public SessionListAdapter(Activity context) {
			// The adapter wraps mSessions as it is at construction time. Each refresh therefore
			// needs a new adapter, which setSessionInfo creates.
			super(context, R.layout.session_data_row, mSessions);
			mContext = context;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View aRowView = convertView;
			SessionsRowItemHolder aSessionsRowItemHolder = null;
			if (null == aRowView){
				LayoutInflater aInflater = mContext.getLayoutInflater();
				aRowView = aInflater.inflate(R.layout.session_data_row, null);
				aSessionsRowItemHolder = new SessionsRowItemHolder();
					// 각 항목값 설정
				aSessionsRowItemHolder.aDN = (TextView)aRowView.findViewById(R.id.dn_value);
				aSessionsRowItemHolder.aCN = (TextView)aRowView.findViewById(R.id.user_value);
				aRowView.setTag(aSessionsRowItemHolder);
			}
			else{
				aSessionsRowItemHolder = (SessionsRowItemHolder)aRowView.getTag();
			}
			aSessionsRowItemHolder.aDN.setText(mSessions[position]);
			// The anonymous label is shown only when the user is empty but a session exists. If
			// both are empty, the empty user text is shown as is.
			if (mUsers[position].length() == 0 && mSessions[position].length() != 0) {
				aSessionsRowItemHolder.aCN.setText(R.string.anonymous_user);
			} else {
				aSessionsRowItemHolder.aCN.setText(mUsers[position]);
			}
			
			return aRowView;
		}
		
		private class SessionsRowItemHolder {
			TextView aDN;
			TextView aCN;
		}
	}
}
