package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.nortevia.sample.R;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.IsoDepParcelable;

/**
 * Waits for the user to tap an IC card and answers its IsoDep under mIsoDepKey through the blocker
 * result (canceled when left without a tap).
 */
public class TouchICCardWindow extends Activity {
	public static final String mIsoDepKey = "iccard_isodep_key";

	private BlockerActivityResult mBlockerParam;
	private NfcAdapter mNfcAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cmp_progress_dialog);
		// The PIN is asked afterwards, with the certificate.
		findViewById(R.id.iccard_pin_edittext).setVisibility(View.GONE);
		mBlockerParam = BlockerActivityUtil.getParam(this, getIntent());
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		startDispatch(this, mNfcAdapter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopDispatch(this, mNfcAdapter);
	}

	/**
	 * Sends tapped IsoDep tags to pActivity's onNewIntent while it is in front; opens the NFC
	 * settings when NFC is off.
	 */
	static void startDispatch(Activity pActivity, NfcAdapter pNfcAdapter) {
		if (pNfcAdapter == null) {
			return;
		}
		if (pNfcAdapter.isEnabled()) {
			// SINGLE_TOP delivers the tag to this instance through onNewIntent.
			PendingIntent aPendingIntent = PendingIntent.getActivity(pActivity, 0,
					new Intent(pActivity, pActivity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
			pNfcAdapter.enableForegroundDispatch(pActivity, aPendingIntent, null, new String[][] { new String[] { IsoDep.class.getName() } });
		} else {
			pActivity.startActivity(new Intent(Build.VERSION.SDK_INT > 16 ? android.provider.Settings.ACTION_NFC_SETTINGS
					: android.provider.Settings.ACTION_WIRELESS_SETTINGS));
		}
	}

	static void stopDispatch(Activity pActivity, NfcAdapter pNfcAdapter) {
		if (pNfcAdapter != null && pNfcAdapter.isEnabled()) {
			pNfcAdapter.disableForegroundDispatch(pActivity);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Tag aTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (aTag != null) {
			mBlockerParam.setBlockerResult(RESULT_OK, new Intent().putExtra(mIsoDepKey, new IsoDepParcelable(IsoDep.get(aTag))));
			finish();
		}
	}

	@Override
	public void finish() {
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}
}
