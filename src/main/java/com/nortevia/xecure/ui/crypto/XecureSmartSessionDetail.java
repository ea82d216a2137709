/*
 * Shows one session, chosen by the xgate address in the launching intent, and lets the user delete
 * it or open certificate details. onCreate gets the SessionMgr instance before setDetailInfo uses
 * it. setDetailInfo fills the status fields and both parsed certificates, which the adapter and
 * click handler then read by list position. A successful delete is reported to the caller through
 * the boolean extra keyed by XecureSmartSessionList's constant.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.crypto.SessionMgr;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;

public class XecureSmartSessionDetail extends ListActivity {
	private XDetailData mXDetailData;
	private XDetailData mServerCertData;
	private XDetailData mClientCertData;
	private SessionMgr mSessionMgr; 
	public static final int mXecureSmartSessionDetailID = 71100;
	public static final String mXgateKey = "xgate_key"; 
	private String mCurXgateAddr;
	private TextView mSessionDetailView;
	private String[] mSessionDetailInfo;
	private static final String[] mMainMsg = { "\uc138\uc158 \uc0c1\ud0dc","\uc5f0\uacb0 \uc2dc\uac04","\uc11c\ubc84 \uc778\uc99d\uc11c", "\uc0ac\uc6a9\uc790 \uc778\uc99d\uc11c" };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mSessionMgr = SessionMgr.getInstance();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_session_detail);
		mSessionDetailView = (TextView)findViewById(R.id.xgate_addr);
		// This must run before the adapter is set, because getView reads mSessionDetailInfo and
		// would fail on a null array.
		setDetailInfo();
		setListAdapter(new SessionDetailInfoAdapter(this));
		final XecureSmartSessionDetail aContext = this;
		
		Button aImageButton = (Button)findViewById(R.id.top_right_button);
		aImageButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				aContext.onClickTopButton();
			}
		});
	}
	
	/**
	 * A return of 0 from deleteSession counts as success and is the only case that sets RESULT_OK
	 * with the flag. On failure the activity finishes without calling setResult, so the caller
	 * receives the Activity default, RESULT_CANCELED.
	 */
	protected void onClickTopButton() {
		Intent aIntent = new Intent();
		int aResult = 0;
		aResult= mSessionMgr.deleteSession(mCurXgateAddr);
		if (0 == aResult) {
			aIntent.putExtra(XecureSmartSessionList.mIsDeleteSessionSucceedKey, true);
			setResult(RESULT_OK, aIntent);
		}
		finish();
	}
	
	public void setDetailInfo () {
		Intent aIntent = getIntent();
		mCurXgateAddr = aIntent.getStringExtra(mXgateKey);
		
		String aDetailInfo = mSessionMgr.getSessionDetail(mCurXgateAddr);
		// Only the first parsed record is used. Its values 0 to 3 fill the four rows in the same
		// order as the labels in mMainMsg.
		mXDetailData = XDetailDataParser.parse(aDetailInfo, 2).get(0);
		
		mSessionDetailView.setText(mCurXgateAddr);
		
		mSessionDetailInfo = new String[4];
		mSessionDetailInfo[0] = mXDetailData.getValue(0);
		mSessionDetailInfo[1] = mXDetailData.getValue(1);
		mSessionDetailInfo[2] = mXDetailData.getValue(2);
		mSessionDetailInfo[3] = mXDetailData.getValue(3);
		
		String aServerCert = mSessionMgr.getSessionServerCert(mCurXgateAddr);
		String aClientCert = mSessionMgr.getSessionClientCert(mCurXgateAddr);
		// Both certificates are parsed with type 0. Their value arrays are handed whole to
		// XecureSmartCertDetailInfo when row 2 or 3 is tapped.
		mServerCertData = XDetailDataParser.parse(aServerCert, 0).get(0);
		mClientCertData = XDetailDataParser.parse(aClientCert, 0).get(0);
		
	}
	
	 public void onBackPressed() {
	  setResult(RESULT_CANCELED);
	  finish();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent aResultIntent = null;
		
		aResultIntent = new Intent(this, XecureSmartCertDetailInfo.class);
		// Rows 0 and 1 are display only. Row 3 opens the client certificate only when that session
		// field is non-empty, because a session without a user certificate has nothing to show.
		switch (position) {
		case 0:
			break;
		case 1:
			break;
		case 2:
			aResultIntent.putExtra("parsed_xdetail_data_key", mServerCertData.getValueArray());
			startActivity(aResultIntent);
			break;
		case 3:
			if (mSessionDetailInfo[3].length() != 0) {
				aResultIntent.putExtra("parsed_xdetail_data_key", mClientCertData.getValueArray());
				startActivity(aResultIntent);	
			}
			break;

		default:
			break;
		}
	
	}
	
	private class SessionDetailInfoAdapter extends ArrayAdapter<String>{

		Activity mContext;
		
		public SessionDetailInfoAdapter( Activity context ) {
			super(context, R.layout.session_detail_data_row, mMainMsg);
			mContext = context;
		}
		/**
		 * New rows are inflated once and their TextViews cached in the tag. Recycled rows reuse
		 * the holder and only get new text.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View aRowView = convertView;
			SessionsRowItemHolder aSessionsRowItemHolder = null;
			if (null == aRowView){
				LayoutInflater aInflater = mContext.getLayoutInflater();
				aRowView = aInflater.inflate(R.layout.session_detail_data_row, null);
				aSessionsRowItemHolder = new SessionsRowItemHolder();
				// 각 항목값 설정
				aSessionsRowItemHolder.aMainMsg = (TextView)aRowView.findViewById(R.id.main_msg);
				aSessionsRowItemHolder.aSubMsg = (TextView)aRowView.findViewById(R.id.sub_msg);
				aRowView.setTag(aSessionsRowItemHolder);
			}
			else{
				aSessionsRowItemHolder = (SessionsRowItemHolder)aRowView.getTag();
			}
			
			aSessionsRowItemHolder.aMainMsg.setText(mMainMsg[position]);
			
			// The status row shows a string resource instead of the raw value: "0" gives the
			// anonymous SSL text and any other value gives the user SSL text.
			if (position == 0) {
				if ("0".equals(mSessionDetailInfo[0])) {
					aSessionsRowItemHolder.aSubMsg.setText(R.string.annonymous_ssl);
				} else {
					aSessionsRowItemHolder.aSubMsg.setText(R.string.user_ssl);
				}
			} else {
				aSessionsRowItemHolder.aSubMsg.setText(mSessionDetailInfo[position]);
			}
			return aRowView;
		}
		
		private class SessionsRowItemHolder {
			TextView aMainMsg;
			TextView aSubMsg;
		}
		
	}	

}
