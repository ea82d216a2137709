/*
 * Lists a user's certificates from one chosen storage medium and opens an operation menu for the
 * tapped certificate. setSpinner builds a media spinner from EnvironmentConfig flags and maps each
 * row position to a media ID kept in the static mMediaID. Each selection calls setUserCertItems,
 * which takes one of three paths: it reads file-backed media through CertMgr at once; it binds a
 * SmartUsim service whose listener later fills the list through setInit; or it arms NFC foreground
 * dispatch so that a tapped card arrives in onNewIntent and is read or written over TokenControl.
 * onListItemClick re-reads the same medium to find the tapped entry. Results from sub-screens
 * return through onActivityResult, which shows a message and may reload the list.
 * UsimUtil.mSamrtUsimBindSwitch gates binding: a bind is issued only while it is true and sets it
 * false, and endUnBind sets it back to true.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.consortium.smartusim.SmartUsim;
import com.consortium.smartusim.SmartUsimListener;
import com.consortium.smartusim.SmartUsimResultCode;
import com.nortevia.sample.R;
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.crypto.ICCardMgr;
import com.nortevia.xecure.ui.menu.XSlideMenuPanel;
import com.nortevia.xecure.usim.UsimUtil;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.ImageTextSpinnerAdapter;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecure.util.XDetailDataRowAdapter;
import com.nortevia.xecure.util.XDetailDataRowAdapterUSIM;
import com.nortevia.xecure.util.XSLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import com.nortevia.xecure.util.Base64;
import kr.or.kftc.mobiletoken_lib.device_control.TokenControl;
import kr.or.kftc.smartcard.SecurityToken;

/**
 * ListActivity whose list adapter is replaced whenever a medium is loaded or cleared;
 * mXSlideMenuPanel acts on the row last tapped.
 */
public class XecureSmartCertMgrUser extends ListActivity {
	
	public final static int 	mXecureSmartCertMgrUserID =  72100;
	/**
	 * Extra key under which sub-screens return an int result code; onActivityResult reads it with
	 * -1 as the default when it is absent.
	 */
	public final static String 	mOperationResultKey = "xecure_smart_cert_mgr_result_key";

	/**
	 * Static, so the chosen medium outlives this instance and is where a new instance starts,
	 * unless a single-storage flag overrides it in onCreate. onNewIntent also decides by this
	 * value.
	 */
	private static int mMediaID = XecureSmart.mDefaultMediaID;
	private XSlideMenuPanel mXSlideMenuPanel;

	/**
	 * Spinner row positions, filled by setSpinner for each flag combination. Positions left
	 * unassigned stay 0, which does no harm because every selection listener tests its storage
	 * position before the others.
	 */
	private int MEDIA_SDCARD;
	private int MEDIA_APPDATA;
	private int MEDIA_DREAMSECURITY_USIM;
	private int MEDIA_RAONSECURE_USIM;
	
	/**
	 * Log tag taken from SecurityToken's simple class name.
	 */
	static final String TAG = SecurityToken.class.getSimpleName();

	/**
	 * IsoDep handle of the last tag delivered to onNewIntent; mToken wraps it and stays null until
	 * a card has been tapped.
	 */
	private IsoDep isoDep;
	private TokenControl mToken = null;

	private int MEDIA_ICCARD;
	private int MEDIA_ICCARD_COPY;
	/**
	 * -1 keeps PKCS#11 unmatched by any row until setSpinner appends that row and records its
	 * index.
	 */
	private int MEDIA_PKCS11 = -1;
	/**
	 * Its bytes are sent in the VERIFY_PIN request before a certificate is pushed to the card.
	 */
	private String mPinValue = "11111111";

	
	/**
	 * Set only in setUserCertItems for the USIM media and cleared by endUnBind; every method that
	 * reaches the USIM relies on a USIM selection having set it first.
	 */
	private SmartUsim mSmartUsim = null;
	/**
	 * Request codes matched in onActivityResult. flag_JOIN is passed to joinService in setInit, so
	 * the join screen's result runs setInit again.
	 */
	private final int END_BIND 	= 101;
	private final int flag_JOIN = 102;
	
	/**
	 * Position of the row last tapped, or -1 before any tap; a tap on a different row closes the
	 * panel before it is toggled.
	 */
	private int mSelectedPostion = -1;

	/**
	 * Created on the thread that constructs the activity, so showToast runs its toasts on that
	 * thread.
	 */
	public Handler mHandler = new Handler();

	/**
	 * Endpoint passed to SmartUsim.bindService, both when a USIM medium is selected and after the
	 * listener reports that request 3 succeeded.
	 */
	private final String serverAddress = "203.0.113.45";
	private final int    serverPort    = 25189;

	/**
	 * Turns raw certificate bytes read from the card into listing text for XDetailDataParser.
	 */
	private ICCardMgr mICCardMgr = null;
	
	/**
	 * Inflates the layout and fixes mMediaID before setSpinner when only one storage is
	 * configured; otherwise the spinner's selection callback loads the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_cert_mgr_user);

		mICCardMgr = new ICCardMgr();
		mXSlideMenuPanel = (XSlideMenuPanel)findViewById(R.id.xslide_panel_menu);

		// 101 and 1401 are the IDs that every spinner listener assigns to the SD card row and the
		// app-data row, so these values match what a selection would set.
		if(EnvironmentConfig.mSDCardOnlyUse) {
			mMediaID = 101;
		} else if(EnvironmentConfig.mAppDataOnlyUse) {
			mMediaID = 1401;
		}
		
		// iccard 사용 시 nfcadapter 가져옴
		if (EnvironmentConfig.mICCardUse) {
			// Stored in a static field shared by all instances; it is null on a device without
			// NFC.
			mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		}
		setSpinner();

		// With a single storage medium and neither USIM nor IC card there is no spinner callback, so
		// the list is loaded directly and the media picker row is collapsed.
		if ((EnvironmentConfig.mSDCardOnlyUse || EnvironmentConfig.mAppDataOnlyUse) && !EnvironmentConfig.mUsimUse && !EnvironmentConfig.mICCardUse) {
			setUserCertItems(mMediaID);
			View aView = findViewById(R.id.media_and_copy_layout);
			aView.setLayoutParams(new LinearLayout.LayoutParams(0,0));
			aView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Adds the spinner rows and records each row's position in the MEDIA_ fields in the order the
	 * rows are added, so a listener can map a position back to a media ID. If mSDCardAppDataUse is
	 * false and neither single-storage flag is set, no spinner is configured at all.
	 */
	private void setSpinner() {
		// Both-storage path: the SD card and app data take rows 0 and 1, and the USIM and IC card
		// rows follow. For example, with both USIM and IC card on, the rows are 0 SD card, 1 app
		// data, 2 USIM, 3 IC card and 4 copy.
		if (!EnvironmentConfig.mSDCardOnlyUse && !EnvironmentConfig.mAppDataOnlyUse) {
			if (EnvironmentConfig.mSDCardAppDataUse) {
				MEDIA_SDCARD = 0;
				MEDIA_APPDATA = 1;

				if (EnvironmentConfig.mICCardUse && !EnvironmentConfig.mUsimUse) {
					MEDIA_ICCARD = 2;
					MEDIA_ICCARD_COPY = 3;
				}
				else if (!EnvironmentConfig.mICCardUse && EnvironmentConfig.mUsimUse) {
					MEDIA_DREAMSECURITY_USIM = 2;
					MEDIA_RAONSECURE_USIM = 3;
				}
				else if (EnvironmentConfig.mICCardUse && EnvironmentConfig.mUsimUse) {
					// Only the Dream USIM row is listed, so the IC card rows follow it and the Raon
					// USIM has no row.
					MEDIA_DREAMSECURITY_USIM = 2;
					MEDIA_RAONSECURE_USIM = -1;

					MEDIA_ICCARD = 3;
					MEDIA_ICCARD_COPY = 4;
				}

				Spinner aSelectStorage = (Spinner) findViewById(R.id.select_media);
				ArrayList<HashMap<String, Object>> aItemList = new ArrayList<HashMap<String, Object>>();

				HashMap<String, Object> aItem = new HashMap<String, Object>();

				// Each row is a map holding an "image" drawable id and a "text" label, and the
				// list of maps is handed to ImageTextSpinnerAdapter.
				aItem.put("image", R.drawable.sdcard); // sdcard
				aItem.put("text", "SDCard");
				aItemList.add(aItem);

				aItem = new HashMap<String, Object>();
				aItem.put("image", R.drawable.icon); // app data
				aItem.put("text", "앱데이터");
				aItemList.add(aItem);

				if (EnvironmentConfig.mUsimUse) {
					aItem = new HashMap<String, Object>();
					aItem.put("image", R.drawable.usim_dream); // USIM
					aItem.put("text", "유심(드림)");
					aItemList.add(aItem);
				}

				if (EnvironmentConfig.mICCardUse){ // ic card 추가
					aItem = new HashMap<String, Object>();
					aItem.put("image", R.drawable.usim_dream);
					aItem.put("text", "ICCARD");
					aItemList.add(aItem);
					
					aItem = new HashMap<String, Object>();
					aItem.put("image", R.drawable.usim_dream);
					aItem.put("text", "ICCARD에 테스트 인증서 복사");
					aItemList.add(aItem);
				}

				if (EnvironmentConfig.mUsePKCS11) {
					// The index is taken from the list size before the add, so PKCS#11 always
					// takes the last row; for example, with 4 rows before it, its index is 4.
					MEDIA_PKCS11 = aItemList.size();
					aItem = new HashMap<String, Object>();
					aItem.put("image", R.drawable.icon);
					aItem.put("text", "PKCS#11");
					aItemList.add(aItem);
				}

				SpinnerAdapter aAdapter = new ImageTextSpinnerAdapter(this,
						aItemList);
				aSelectStorage.setAdapter(aAdapter);

				final XecureSmartCertMgrUser aContext = this;

				aSelectStorage
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {

								
								// Positions are tested in this order and the first match wins. A
								// position that matches nothing leaves mMediaID at its previous
								// value, and the list is reloaded anyway.
								if (position == MEDIA_SDCARD) {
									mMediaID = 101;
								} else if (position == MEDIA_APPDATA) {
									mMediaID = 1401;
								} else if (position == MEDIA_DREAMSECURITY_USIM) {
									mMediaID = 901;
								} else if (position == MEDIA_RAONSECURE_USIM) {
									mMediaID = 902;
								} else if (position == MEDIA_ICCARD) {
									mMediaID = 903;
								} else if (position == MEDIA_ICCARD_COPY) {
									mMediaID = 904;
								} else if (position == MEDIA_PKCS11) {
									// 401 takes the same CertMgr path in setUserCertItems as the
									// two file-backed media.
									mMediaID = 401;
								}
								aContext.setUserCertItems(mMediaID);
								
							}

							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
			}
		} else { // sdcard, appdata 둘 중 하나의 그릇만 쓰는 경우
			// With a single storage and neither USIM nor IC card, the spinner view is also
			// collapsed, and onCreate loads the list itself.
			if (!EnvironmentConfig.mUsimUse && !EnvironmentConfig.mICCardUse) { // usim, ic card 미사용 시 매체 선택 숨김
				View aView = findViewById(R.id.select_media);
				aView.setLayoutParams(new LinearLayout.LayoutParams(0,0));
				aView.setVisibility(View.INVISIBLE);
			}
			else if (EnvironmentConfig.mUsimUse){ // usim 인식 할 시 sdcard 선택을 위해
				// Single storage plus USIM: row 0 is the storage and row 1 is the USIM.
				if (EnvironmentConfig.mSDCardOnlyUse) {
					MEDIA_SDCARD = 0;
	
					if (EnvironmentConfig.mUsimUse) {
						MEDIA_DREAMSECURITY_USIM = 1;
						MEDIA_RAONSECURE_USIM = 2;
					}
	
					Spinner aSelectStorage = (Spinner) findViewById(R.id.select_media);
					ArrayList<HashMap<String, Object>> aItemList = new ArrayList<HashMap<String, Object>>();
	
					HashMap<String, Object> aItem = new HashMap<String, Object>();
					aItem.put("image", R.drawable.sdcard);
					aItem.put("text", "SDCard");
					aItemList.add(aItem);
	
					if (EnvironmentConfig.mUsimUse) {
						aItem = new HashMap<String, Object>();
						aItem.put("image", R.drawable.usim_dream);
						aItem.put("text", "유심(드림)");
						aItemList.add(aItem);
					}
	
					SpinnerAdapter aAdapter = new ImageTextSpinnerAdapter(this, aItemList);
					aSelectStorage.setAdapter(aAdapter);
	
					final XecureSmartCertMgrUser aContext = this;
	
					aSelectStorage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	
									if (position == MEDIA_SDCARD) {
										mMediaID = 101;
									} else if (position == MEDIA_DREAMSECURITY_USIM) {
										mMediaID = 901;
									} else if (position == MEDIA_RAONSECURE_USIM) {
										mMediaID = 902;
									}
	
									aContext.setUserCertItems(mMediaID);
								}
	
								public void onNothingSelected(AdapterView<?> parent) {
								}
							});
				} else if (EnvironmentConfig.mAppDataOnlyUse) {
					MEDIA_APPDATA = 0;
	
					if (EnvironmentConfig.mUsimUse) {
						MEDIA_DREAMSECURITY_USIM = 1;
						MEDIA_RAONSECURE_USIM = 2;
					}
	
					Spinner aSelectStorage = (Spinner) findViewById(R.id.select_media);
					ArrayList<HashMap<String, Object>> aItemList = new ArrayList<HashMap<String, Object>>();
	
					HashMap<String, Object> aItem = new HashMap<String, Object>();
					aItem.put("image", R.drawable.icon); // app data
					aItem.put("text", "앱데이터");
					aItemList.add(aItem);
	
					if (EnvironmentConfig.mUsimUse) {
						aItem = new HashMap<String, Object>();
						aItem.put("image", R.drawable.usim_dream);
						aItem.put("text", "유심(드림)");
						aItemList.add(aItem);
					}
	
					SpinnerAdapter aAdapter = new ImageTextSpinnerAdapter(this, aItemList);
					aSelectStorage.setAdapter(aAdapter);
	
					final XecureSmartCertMgrUser aContext = this;
	
					aSelectStorage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	
									if (position == MEDIA_APPDATA) {
										mMediaID = 1401;
									} else if (position == MEDIA_DREAMSECURITY_USIM) {
										mMediaID = 901;
									} else if (position == MEDIA_RAONSECURE_USIM) {
										mMediaID = 902;
									}
	
									aContext.setUserCertItems(mMediaID);
								}
	
								public void onNothingSelected(AdapterView<?> parent) {
								}
							});
				}
			}
			else if (EnvironmentConfig.mICCardUse) { // ic card 지원 시
				// Single storage plus IC card, taken only when USIM is off: row 0 is the storage,
				// row 1 reads the card and row 2 copies the test certificate to it.
				if (EnvironmentConfig.mSDCardOnlyUse) {
					MEDIA_SDCARD = 0;
					
					MEDIA_ICCARD = 1;
					MEDIA_ICCARD_COPY = 2;

					Spinner aSelectStorage = (Spinner) findViewById(R.id.select_media);
					ArrayList<HashMap<String, Object>> aItemList = new ArrayList<HashMap<String, Object>>();

					HashMap<String, Object> aItem = new HashMap<String, Object>();

					aItem.put("image", R.drawable.sdcard);
					aItem.put("text", "SDCard");
					aItemList.add(aItem);
					
					aItem = new HashMap<String, Object>();
					aItem.put("image", R.drawable.usim_dream);
					aItem.put("text", "ICCARD");
					aItemList.add(aItem);
					
					aItem = new HashMap<String, Object>();
					aItem.put("image", R.drawable.usim_dream);
					aItem.put("text", "ICCARD에 테스트 인증서 복사");
					aItemList.add(aItem);

					SpinnerAdapter aAdapter = new ImageTextSpinnerAdapter(this, aItemList);
					aSelectStorage.setAdapter(aAdapter);

					final XecureSmartCertMgrUser aContext = this;

					aSelectStorage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

							if (position == MEDIA_SDCARD) {
								mMediaID = 101;
							} else if (position == MEDIA_ICCARD) {
								mMediaID = 903;
							} else if (position == MEDIA_ICCARD_COPY) {
								mMediaID = 904;
							}

							aContext.setUserCertItems(mMediaID);
						}

						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
				} else if (EnvironmentConfig.mAppDataOnlyUse) {
					MEDIA_APPDATA = 0;
					
					MEDIA_ICCARD = 1;
					MEDIA_ICCARD_COPY = 2;

					Spinner aSelectStorage = (Spinner) findViewById(R.id.select_media);
					ArrayList<HashMap<String, Object>> aItemList = new ArrayList<HashMap<String, Object>>();

					HashMap<String, Object> aItem = new HashMap<String, Object>();
					aItem.put("image", R.drawable.icon); // app data
					aItem.put("text", "앱데이터");
					aItemList.add(aItem);
					
					aItem = new HashMap<String, Object>();
					aItem.put("image", R.drawable.usim_dream);
					aItem.put("text", "ICCARD");
					aItemList.add(aItem);
					
					aItem = new HashMap<String, Object>();
					aItem.put("image", R.drawable.usim_dream);
					aItem.put("text", "ICCARD에 테스트 인증서 복사");
					aItemList.add(aItem);

					SpinnerAdapter aAdapter = new ImageTextSpinnerAdapter(this, aItemList);
					aSelectStorage.setAdapter(aAdapter);

					final XecureSmartCertMgrUser aContext = this;

					aSelectStorage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

									if (position == MEDIA_APPDATA) {
										mMediaID = 1401;
									} else if (position == MEDIA_ICCARD) {
										mMediaID = 903;
									} else if (position == MEDIA_ICCARD_COPY) {
										mMediaID = 904;
									}

									aContext.setUserCertItems(mMediaID);
								}

								public void onNothingSelected(AdapterView<?> parent) {
								}
							});
				}
			}
		}
	}

	/**
	 * Loads or prepares the list for one media ID. 901 and 902 set up the SmartUsim service and
	 * return before any list is shown; the list appears later through the listener and setInit.
	 * 101, 1401 and 401 are read synchronously through CertMgr. 903 and 904 only arm NFC dispatch,
	 * and the card is read or written in onNewIntent. Any other ID does nothing.
	 */
	private void setUserCertItems(int pMediaID) {
		int aMediaID = 0;
		String aCertList = null;
		String aMediaList = null;
		
		StringTokenizer aMediaListTokenizer = null;
		
		ArrayList<XDetailData> aXCertDataList = new ArrayList<XDetailData>();
		int aSearchCondition = 0;
		boolean isMember = false;
		
		aMediaID = pMediaID;
		

		if (aMediaID == 901 ||
			aMediaID == 902) {
			// A false switch means an earlier bind is still held, so it is released before a new
			// instance is taken; endUnBind sets the switch back to true.
			if ( !UsimUtil.mSamrtUsimBindSwitch )
				endUnBind();

			if (aMediaID == 901) {
				// The last argument is the only difference between the two USIM media: 2 for 901
				// and 1 for 902.
				mSmartUsim = SmartUsim.getInstance(this, smartUsimListener, "www.vendor.example", "cpCode", 2);
			}else if (aMediaID == 902) {
				mSmartUsim = SmartUsim.getInstance(this, smartUsimListener, "www.vendor.example", "cpCode", 1);
			}
			
			// When NoClassDefFoundError is caught, the last error code decides whether to go on.
			// isMember then stays false, so the check below runs again.
			try {
				isMember = mSmartUsim.isMember();
			} catch(NoClassDefFoundError e) {
				SmartUsimResultCode userResult = mSmartUsim.getLastError();
				
				if (userResult.getResultCode() != 2001) {
					showToast("서비스 불가능 사용자" + userResult.getResultCode() + "/" + userResult.getResultCodeVendor());
					emptyCertList(aMediaID);
					return ;
				}
			}
			
			// Result code 2001 is let through. Any other code shows both codes, clears the list
			// and stops.
			if(!isMember) {
				SmartUsimResultCode userResult = mSmartUsim.getLastError();
				

				if (userResult.getResultCode() != 2001) {
					showToast("서비스 불가능 사용자" + userResult.getResultCode() + "/" + userResult.getResultCodeVendor());
					emptyCertList(aMediaID);
					return ;
				}
			}

			// When the service app is absent, install() is started and the list is cleared; the
			// method returns without binding.
			boolean isInstall = mSmartUsim.isInstalled();
			if (!isInstall) {
				mSmartUsim.install();
				emptyCertList(aMediaID);
				return ;
		 	}

			// The bind result arrives in smartUsimListener, which calls setInit on success to fill
			// the list.
			if ( UsimUtil.mSamrtUsimBindSwitch ) {
				mSmartUsim.bindService(serverAddress, serverPort);
				UsimUtil.mSamrtUsimBindSwitch = false;
			}

		}
		else if (aMediaID == 101 ||
				aMediaID == 1401 || aMediaID == 401) {

			if ( !UsimUtil.mSamrtUsimBindSwitch )
				endUnBind();

			CertMgr aCertMgr = CertMgr.getInstance();

			// The media ID minus one is passed, so 101 becomes 100 and 1401 becomes 1400. The
			// reply is text holding media IDs separated by tabs or newlines, and each ID is read
			// in turn.
			aMediaList = aCertMgr.getMediaList(aMediaID - 1, 1, 1);
			aMediaListTokenizer = new StringTokenizer(aMediaList, "\t\n");

			aSearchCondition = 0;
			if (EnvironmentConfig.mExcludeExpiredCert) {
				// A non-zero condition is passed when expired certificates are to be left out; the
				// value is used as given.
				aSearchCondition = 25;
			}

			while (aMediaListTokenizer.hasMoreTokens()) {
				// Integer.parseInt throws on a non-numeric token, and this method does not catch
				// it.
				aMediaID = Integer.parseInt(aMediaListTokenizer.nextToken());
				aCertList = aCertMgr.getCertTree(aMediaID,
						2, aSearchCondition,
						5, "", null);
				// Certificates from every listed medium are joined into one list, in the order
				// CertMgr listed the media.
				aXCertDataList
						.addAll(XDetailDataParser.parse(aCertList,
								3, aMediaID));
			}

			setListAdapter(new XDetailDataRowAdapter(this, aXCertDataList));
			
		} else if (aMediaID == 903 ||
				   aMediaID == 904) {
			// Without NFC hardware there is no adapter and nothing to wait for.
			if (mNfcAdapter == null || mNfcAdapter.isEnabled()) {
				if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
					// Dispatch is limited to IsoDep tags. FLAG_ACTIVITY_SINGLE_TOP delivers the
					// tag to this running instance through onNewIntent instead of starting a new
					// activity.
					String[][] techList = new String[][] { new String[] {IsoDep.class.getName() } };
				    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
				    mNfcAdapter.enableForegroundDispatch(this, pendingIntent, null, techList);
				    Toast.makeText(this,  "스마트폰에 보안토큰을 터치하세요.", Toast.LENGTH_LONG).show();
				}
			} else {
				// SDK levels above 16 open the NFC settings screen directly; 16 and below open the
				// wireless settings screen.
				if (Build.VERSION.SDK_INT > 16) {
					startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
				} else {
					startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
				}
			}
		}
	} // end setUserCertItems()
	
	
	/**
	 * Receives asynchronous SmartUsim results. Request 1 with result 0 loads the list through
	 * setInit, and request 3 with result 0 binds if no bind is held. Any other request code is
	 * ignored.
	 */
	public SmartUsimListener smartUsimListener = new SmartUsimListener() {
		public void onSmartUsimResult(int requestCode, SmartUsimResultCode resultCode) {
			
			switch(requestCode) {
			case 1:
				if (resultCode.getResultCode() == 0) {
					setInit();
				} else {
					showToast("바인드 실패공통 /Vendor 코드 : " + resultCode.getResultCode() + "(" + resultCode.getResultCodeVendor() + ")");
				}
				break;
				
			case 3:
				if (resultCode.getResultCode() == 0) {
					if ( UsimUtil.mSamrtUsimBindSwitch ) {
						mSmartUsim.bindService(serverAddress, serverPort);
						UsimUtil.mSamrtUsimBindSwitch = false;
					}
					
				} else {
					showToast("스마트인증앱이 설치되지 않았습니다.\n확인 후 이용해 주시기 바랍니다.\n[" + resultCode.getResultCode() + "]");
				}
				break;
			} // switch
		} // onSmartUsimResult
	};
	
	
	
	/**
	 * Finds the tapped row by re-reading the current medium and indexing the fresh list with
	 * position, so the re-read must return entries in the same order as the list on screen. The
	 * menu type follows the medium, and the panel is then toggled.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int aMediaID = 0;
		String aCertList = null;
		String aMediaList = null;
		
		StringTokenizer aMediaListTokenizer = null;
		XDetailData aSelectedCert = null;
		ArrayList<XDetailData> aXCertDataList = new ArrayList<XDetailData>();
		int aSearchCondition = 0;

		super.onListItemClick(l, v, position, id);

		aMediaID = mMediaID;

		aSearchCondition = 0;
		if (EnvironmentConfig.mExcludeExpiredCert) {
			aSearchCondition = 25;
		}
		
		if (aMediaID == 901||
			aMediaID == 902	) {
			// Reads through mSmartUsim, which exists only after a USIM selection.
			int certCount = mSmartUsim.getCertCount();
			if (certCount > 0) {
				aCertList = UsimUtil.ConvertDreamCertToXS(certCount);
				aXCertDataList
						.addAll(XDetailDataParser.parse(aCertList,
								4, aMediaID));
			}
		} else if(aMediaID == 903) {
			// Uses the token kept from the last tap and leaves it connected for the IC card menu,
			// which receives mToken below.
			mToken.Connect();
			
			Bundle requestBundle = new Bundle();

    		requestBundle.putString("REQUEST_ACTION", "GET_CERTIFICATE_LIST");

			int aCertificateCount = 0;

    		Bundle responseBundle = new Bundle();
    		mToken.Transmit(requestBundle, responseBundle);

    		// A RESULT_CODE other than "0000" shows the card's error text and leaves the count at
    		// 0, so no entries are fetched.
    		if (responseBundle.getString("RESULT_CODE").equals("0000")) {
    			aCertificateCount = responseBundle.getInt("CERT_COUNT");
    		}else{
    			String errMsg = responseBundle.getString("ERROR_MESSAGE");
    			Toast toast = Toast.makeText(this,  errMsg, Toast.LENGTH_LONG);
    			toast.show();
    		}

			if (aCertificateCount > 0) {
				for (int index=1;index<=aCertificateCount;index++) {

					// The same request bundle is reused, so its action and index are overwritten
					// for each certificate, starting at index 1. The loop stops at the first
					// failed read and keeps the entries already appended.
					requestBundle.putString("REQUEST_ACTION", "GET_CERTIFICATE");
		    		requestBundle.putInt("CERTIFICATE_INDEX", index);

		    		mToken.Transmit(requestBundle, responseBundle);

		    		if (responseBundle.getString("RESULT_CODE").equals("0000")) {
		    			byte[] certificateBytes = responseBundle.getByteArray("CERTIFICATE");
		    			// aCertList starts as null, so the first entry is appended to an empty
		    			// string.
		    			aCertList = (aCertList == null ? "" : aCertList) + mICCardMgr.makeCertificateListFromByteArray(certificateBytes, 0);
		    		}else{
		    			String errMsg = responseBundle.getString("ERROR_MESSAGE");
		    			Toast toast = Toast.makeText(this,  errMsg, Toast.LENGTH_LONG);
		    			toast.show();
		    			break;
		    		}
				}
			}
			
			aXCertDataList.addAll(XDetailDataParser.parse(aCertList,
					0, mMediaID));
		} else {
			CertMgr aCertMgr = CertMgr.getInstance();

			// Unlike setUserCertItems, this passes 0 as the third argument here and to
			// getCertTree. The loop leaves aMediaID holding the last listed medium, which is why
			// the menu choice below tests mMediaID.
			aMediaList = aCertMgr.getMediaList(aMediaID - 1, 1, 0);
			aMediaListTokenizer = new StringTokenizer(aMediaList, "\t\n");

			while (aMediaListTokenizer.hasMoreTokens()) {
				aMediaID = Integer.parseInt(aMediaListTokenizer.nextToken());
				aCertList = aCertMgr.getCertTree(aMediaID, 2, aSearchCondition, 0, "", null);
				aXCertDataList.addAll(XDetailDataParser.parse(aCertList, 0, aMediaID));
			}
		}

		// A position beyond the end of the re-read list throws IndexOutOfBoundsException.
		aSelectedCert = aXCertDataList.get(position);

		// In the USIM branch aMediaID still equals mMediaID; in the storage branch the token loop
		// has overwritten it, so the later tests use mMediaID.
		if(aMediaID == 901||
		   aMediaID == 902	){
			

			XecureSmartCertMgrMenu.getInstance(this).setUsimCertOperationMenu(aSelectedCert.getMediaID(),aSelectedCert,XecureSmartCertMgrMenu.CertMenuType.USER_USIM,mXSlideMenuPanel, position,mSmartUsim);

		} else if(mMediaID == 1401){
			XecureSmartCertMgrMenu.getInstance(this).setCertOperationMenu(aSelectedCert.getMediaID(),aSelectedCert,XecureSmartCertMgrMenu.CertMenuType.USER_APPDATA,mXSlideMenuPanel);
		} else if(mMediaID == 903){
			XecureSmartCertMgrMenu.getInstance(this).setICCertOperationMenu(aSelectedCert.getMediaID(),aSelectedCert,XecureSmartCertMgrMenu.CertMenuType.USER_ICCARD,mXSlideMenuPanel,mToken,position);

		} else {
			// Every other medium, including SD card and PKCS#11, gets the SD card menu.
			XecureSmartCertMgrMenu.getInstance(this).setCertOperationMenu(aSelectedCert.getMediaID(),aSelectedCert,XecureSmartCertMgrMenu.CertMenuType.USER_SDCARD,mXSlideMenuPanel);
		}

		// Tapping a new row hides the panel first, so the toggle below opens it for that row;
		// tapping the same row again toggles it closed or open.
		if (mSelectedPostion != position) {
			
			mXSlideMenuPanel.hide();
		}
		mXSlideMenuPanel.toggle();
		mSelectedPostion = position;
	} // end onListItemClick()

	/**
	 * Clears the list, disconnects any card token, then reloads the current medium. For the IC
	 * card media the reload only re-arms NFC, so the list stays empty until the next tap.
	 */
	public void refreshCertList() {
		emptyCertList(mMediaID);
		if(mToken != null) {
			mToken.Disconnect();
		}
		setUserCertItems(mMediaID);
	}

	/**
	 * Starts a USIM PIN change through mSmartUsim with argument 4, so a USIM selection must have
	 * set mSmartUsim first.
	 */
	public void changePasswordUsimCert(){
		 mSmartUsim.changePIN(4);
	}



/**
 * 요청 코드별 처리 후 결과 코드에 따라 알림 메시지를 표시하고 필요 시 리스트를 갱신한다.
 * */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// END_BIND releases the USIM bind, and flag_JOIN reloads through setInit only on
		// RESULT_OK. Both cases then continue to the message handling below.
		switch(requestCode) {
			case END_BIND:
				endUnBind();
				break;
			case flag_JOIN:
				if(resultCode == RESULT_OK) {
					setInit();
				}
				break;
		}
		String aMessage = "";
		int aResultFromThat = -1;

		// If data is absent or lacks the extra, the code stays -1, which matches none of the codes
		// below.
		if (data != null) {
			aResultFromThat = data.getIntExtra(mOperationResultKey, -1);
		}
		// resultCode is tested before the extra, so 2 and 0 (RESULT_CANCELED) win over any code in
		// data. Codes 1, 3 and 8 also reload the list. For example, RESULT_OK with extra 1 shows
		// the password message and reloads; RESULT_OK with no extra shows the generic success text
		// and reloads.
		if (2 == resultCode) {
			aMessage = getString(R.string.requested_task_fail);
		} else if (0 == resultCode) {
			aMessage = getString(R.string.requested_task_canceled);
		} else if (aResultFromThat == 0){
			aMessage = getString(R.string.xecure_smart_cert_mgr_verify_vid_success);
		} else if (aResultFromThat == 1){
			aMessage = getString(R.string.xecure_smart_cert_mgr_change_password_success);
			refreshCertList();
		} else if (aResultFromThat == 3){
			aMessage = getString(R.string.xecure_smart_cert_mgr_movetoappdata_certificate_success);
			refreshCertList();
		} else if (aResultFromThat == 4){
			aMessage = getString(R.string.message_password_pin_lock);
		} else if (aResultFromThat == 5){
			aMessage = getString(R.string.message_password_pin_init_state);
		} else if (aResultFromThat == 6){
			aMessage = getString(R.string.message_copy_to_usim_success);
		} else if (aResultFromThat == 7){ 
			aMessage = "USIM에 동일한 인증서가 이미 존재합니다.";				
		} else if (aResultFromThat == 8){
			aMessage = getString(R.string.message_delete_usim_cert_success);
			refreshCertList();//deleteComplete
		} else if (aResultFromThat == 9){
			aMessage = getString(R.string.message_delete_usim_cert_fail);
		} else if (aResultFromThat == 11){
			aMessage = getString(R.string.message_verify_owner_usim_cert_fail);
		} else if (aResultFromThat == 10){
			aMessage = getString(R.string.message_verify_owner_usim_cert_success);
		} else if (RESULT_OK == resultCode){
			aMessage = "요청하신 작업이 정상적으로 처리되었습니다.";
			refreshCertList();
		} else {
			// Any other combination returns without a dialog.
			return;
		}

		if (aMessage.length() > 0) {
			new AlertDialog.Builder(this).setTitle("알림")
					.setPositiveButton("확인", null).setMessage(aMessage).show();
		}

	}

	@Override
	protected void onPause() {
		// The panel is hidden before pausing, so it is closed when the activity comes back.
		mXSlideMenuPanel.hide();
		
		super.onPause();
		
		// Dispatch is disabled only once a card has been tapped and mToken is set, not merely
		// because it was enabled.
		if (EnvironmentConfig.mICCardUse) {
			if(mToken != null) {
				if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
					mNfcAdapter.disableForegroundDispatch(this);
				}
			}
		}
	}



	/**
	 * Back first closes an open panel and consumes the key; only when the panel is hidden does the
	 * key reach onBackPressed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			XSlideMenuPanel aPanel = (XSlideMenuPanel) findViewById(R.id.xslide_panel_menu);
			if (!aPanel.isHide()) {
				aPanel.untoggle();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 
	 * SmartUsim 서비스 가능 여부를 확인하고 인증서 목록을 갱신한다.
	 */
	private void setInit() {
		// Runs from the listener after a successful bind and from onActivityResult after a join.
		// It reads the certificate count and lists USIM entries through XDetailDataRowAdapterUSIM.
		boolean isPossible = false;

		isPossible = mSmartUsim.isPossibleService();
		SmartUsimResultCode countResult = mSmartUsim.getLastError();
		String aCertList = null;
		ArrayList<XDetailData> aXCertDataList = new ArrayList<XDetailData>();
		int aMediaID = mMediaID;

		if (isPossible) {
			// 서비스가 가능하면 인증서 개수를 조회한다.

			int certCount = mSmartUsim.getCertCount();

			// A negative count is reported with the last error codes; a count of zero just empties
			// the list.
			if (certCount < 0) {
				countResult = mSmartUsim.getLastError();
				showToast("인증서 갯수에 오류가 발생하였습니다."+"("+countResult.getResultCode()+"/"+countResult.getResultCodeVendor() +")");
				emptyCertList(aMediaID);
			} else if (certCount == 0) {
				emptyCertList(aMediaID);
			} else {
				// UsimUtil receives the bound instance before the conversion is asked for
				// certCount entries.
				UsimUtil.setUsim(mSmartUsim);

				aCertList = UsimUtil.ConvertDreamCertToXS(certCount);
				aXCertDataList.addAll(XDetailDataParser.parse(aCertList, 4, aMediaID));
				setListAdapter(new XDetailDataRowAdapterUSIM(this, aXCertDataList));
			}
		} else { // 서비스 불가능한 사용자
			SmartUsimResultCode suResult  = mSmartUsim.getLastError();
			
			// Vendor code 3001 is tested before the common codes and starts the join flow, whose
			// result returns under flag_JOIN. Common code 3002 starts an update install and
			// unbinds. Any other failure shows the codes, clears the list and unbinds.
			if (suResult.getResultCodeVendor() == 3001) { 
				mSmartUsim.joinService(flag_JOIN);
			}
			else if (suResult.getResultCode() == 3002){
				emptyCertList(aMediaID);
				mSmartUsim.install();
				endUnBind();
				showToast("스마트공인인증 앱 업데이트가 필요합니다."+"("+suResult.getResultCodeVendor() +")");
				return ;
			}
			else if(suResult.getResultCode() == 3001){

				showToast("허가되지 않은 앱이 접근하였습니다."+suResult.getResultCode()+"("+suResult.getResultCodeVendor() +")");

				emptyCertList(aMediaID);
				endUnBind();
			}
			else{
				showToast(suResult.getResultCode()+"("+suResult.getResultCodeVendor() +")");

				emptyCertList(aMediaID);
				endUnBind();
			}
		}
	}
	
	/**
	 * Replaces the adapter with one over whatever the parser yields for an empty listing, so rows
	 * from the previous medium disappear. It runs before card reads and on the failure paths.
	 */
	private void emptyCertList(int pMediaID){
		String aCertList = "";
		ArrayList<XDetailData> aXCertDataList = new ArrayList<XDetailData>();

		aXCertDataList.addAll(XDetailDataParser.parse(aCertList,3, pMediaID));
		setListAdapter(new XDetailDataRowAdapter(this, aXCertDataList));
	}
	

	/**
	 * The switch is reset first, so it returns to true even if unbindService throws, such as a
	 * NullPointerException when no instance is held. In that case mSmartUsim keeps its value, and
	 * the exception is logged, not rethrown.
	 */
	private void endUnBind(){
		try {
			UsimUtil.mSamrtUsimBindSwitch = true;
			mSmartUsim.unbindService();
			mSmartUsim = null;
		} catch (Exception e) {
			XSLog.e(e.getMessage());
		}
	}

	/**
	 * May be called from any thread, because the toast is posted to mHandler's thread.
	 */
	public void showToast(final String message) {
        mHandler.post(new Runnable() {
          @Override
          public void run() {
              Toast.makeText(XecureSmartCertMgrUser.this, message, Toast.LENGTH_LONG).show();
          }
        });
    }
	
	@Override
	public void onBackPressed() {
	
		// Releases a held USIM bind and any card connection, then calls finish() directly instead
		// of super.onBackPressed().
		if ( !UsimUtil.mSamrtUsimBindSwitch )
			endUnBind();
		
		if (EnvironmentConfig.mICCardUse && mToken != null) {
			mToken.Disconnect();
		}

		finish();
	}
	
	/**
	 * Runs from onNewIntent while the token is connected. It counts the card's certificates,
	 * verifies the PIN, pushes the embedded test certificate into the next slot, then switches the
	 * medium to 903 and refreshes. The same two bundles carry every request, so keys from earlier
	 * requests remain in them.
	 */
	public void copyCertificateToICCard() {
		int aSaveLocate;
		byte aCertificateType = -1;
		int aCertificateLength = 0;
		byte[] aCertificate = null;
		int aCertificateCount = 0;
		
		Bundle requestBundle = new Bundle();
		
		requestBundle.putString("REQUEST_ACTION", "GET_CERTIFICATE_LIST");
		
		Bundle responseBundle = new Bundle();
		mToken.Transmit(requestBundle, responseBundle);
		
		if (responseBundle.getString("RESULT_CODE").equals("0000")) {
			aCertificateCount = responseBundle.getInt("CERT_COUNT");
		} else{
			String errMsg = responseBundle.getString("ERROR_MESSAGE");
			Toast toast = Toast.makeText(this,  errMsg, Toast.LENGTH_LONG);
			toast.show();
		}
		
		// The slot is the count plus one, so a count of 0 gives slot 1 and a count of 2 gives slot
		// 3. A failed list request leaves the count at 0 and targets slot 1.
		if (aCertificateCount == 0) {
			aSaveLocate = 1;
		}
		else {
			aSaveLocate = aCertificateCount + 1;
		}
		
		String base64Cert = "MIIFxTCCBK2gAwIBAgIDPw2yMA0GCSqGSIb3DQEBCwUAMFcxCzAJBgNVBAYTAmtyMRAwDgYDVQQKDAd5ZXNzaWduMRUwEwYDVQQLDAxBY2NyZWRpdGVkQ0ExHzAdBgNVBAMMFnllc3NpZ25DQS1UZXN0IENsYXNzIDIwHhcNMTQwNjI2MTUwMDAwWhcNMTQwODI4MTQ1OTU5WjB9MQswCQYDVQQGEwJrcjEQMA4GA1UECgwHeWVzc2lnbjEUMBIGA1UECwwLcGVyc29uYWw0SUIxEjAQBgNVBAsMCVNPRlRGT1JVTTEyMDAGA1UEAwwpWGVjdXJlQ2VydFNoYXJlVGVzdCgpMDA5MDA0MjAxNDA1MjcxMTA3MzAwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCbhJ1RcVAlEqDVF+DtGV+fJ92gXMI40qHQtKQMSWkel8uWPCXMA0o31zncLgp9ZF84QzNPcszMALivaGZer68FF3RtxruO1V8Xn0ClqAW6ldQTNMx/rn1E1uOxa7f41jS/T/2HfDgEmsusXRS8f9uAsy6lW7Vm2m+o6bM4PqX9KIuoWIBtvQZtumgS4TOjmU3hgdtjlYxoSB8sA7DbOUEMuuZg8+C6WS10xBw7DfpoKc1UymJTORk9j92f4j00UhJxAISLV9c6ON/Kq6BMPGwesKFktDboxv6vKttKoloD5wFf2WWGD3nY99VV/5EXX2Mgakc0naL2MDPOoCopWXuNAgMBAAGjggJyMIICbjCBkwYDVR0jBIGLMIGIgBQUj6BKC6Xz5vfMJkaxkNJdgJzS9KFtpGswaTELMAkGA1UEBhMCS1IxDTALBgNVBAoMBEtJU0ExLjAsBgNVBAsMJUtvcmVhIENlcnRpZmljYXRpb24gQXV0aG9yaXR5IENlbnRyYWwxGzAZBgNVBAMMEktpc2EgVGVzdCBSb290Q0EgNYIBJTAdBgNVHQ4EFgQUY8bAzJDORnQVHjf3IQ3Hs+I9FRIwDgYDVR0PAQH/BAQDAgbAMH4GA1UdIAEB/wR0MHIwcAYJKoMajJpFAQEEMGMwMAYIKwYBBQUHAgIwJB4ix3QAIMd4yZ3BHLKUACDC3NXYxqkAIMd4yZ3BHMeFssiy5DAvBggrBgEFBQcCARYjaHR0cDovL3Nub29weS55ZXNzaWduLm9yLmtyL2Nwcy5odG0wcgYDVR0RBGswaaBnBgkqgxqMmkQKAQGgWjBYDBNYZWN1cmVDZXJ0U2hhcmVUZXN0MEEwPwYKKoMajJpECgEBATAxMAsGCWCGSAFlAwQCAaAiBCD3KoVOr3amqJOqPv1CDIfMSKjKFEREEAFi4Uau2kiwNTB1BgNVHR8EbjBsMGqgaKBmhmRsZGFwOi8vc25vb3B5Lnllc3NpZ24ub3Iua3I6NjAyMC9vdT1kcDE2cDE3LG91PUFjY3JlZGl0ZWRDQSxvPXllc3NpZ24sYz1rcj9jZXJ0aWZpY2F0ZVJldm9jYXRpb25MaXN0MDwGCCsGAQUFBwEBBDAwLjAsBggrBgEFBQcwAYYgaHR0cDovL3Nub29weS55ZXNzaWduLm9yLmtyOjQ2MTIwDQYJKoZIhvcNAQELBQADggEBAFe/4ePuStI4BvNxitxQF0f7W1sATV8reBvZAaVg+AzwZooPGr1niqdxCKF4V6EzMWzmFNXbe4I1i0mdwkIN5mGRMqQFowu3jdZzAc2S4W0xeZR4AEtzTHdXMHVKBkQTkX/MDCguvr7+9u8GvhDjj0o/5+zJPza5t8/lHe69TP8jLOIJRwae4M4vizD+dDzjgRJlRDeRX4BfmyHsWMIEgPUwM7QXMXo1W8lc1G0RrrDsmPSozAtRNRYnJ4uXKxo9q5pq0kB1rLsOo/N1icYXEzLr1umuHdZ5eIrJPbtHv+tMcUi2Fs4AIJ5e9IzQW9u2Jamjbn8ma1xEetSzVZYsErQ=";

		
		// A decode failure is only logged, and the method continues.
		try {
			aCertificate = Base64.decode(base64Cert);
			aCertificateLength = aCertificate.length;
		} catch (Exception e) {
			XSLog.i("[Fail to decode Base64.]");
		}
		

		
		requestBundle.putString("REQUEST_ACTION", "VERIFY_PIN");

		// getBytes() encodes with the platform default charset.
		requestBundle.putByteArray("PIN", mPinValue.getBytes());
			
		mToken.Transmit(requestBundle, responseBundle);
			
		if (responseBundle.getString("RESULT_CODE").equals("0000")) {
			Toast toast = Toast.makeText(this, "PIN인증 성공", Toast.LENGTH_LONG);
			toast.show();
		} else{
			String errMsg = responseBundle.getString("ERROR_MESSAGE");
			Toast toast = Toast.makeText(this,  errMsg, Toast.LENGTH_LONG);
			toast.show();
			
			// A rejected PIN stops the method before the push, so nothing is written.
			return ;
		}

	    requestBundle.putString("REQUEST_ACTION", "PUSH_CERTIFICATE");
	    requestBundle.putInt("CERTIFICATE_INDEX", aSaveLocate);
	    // The type stays at its initial value of -1.
	    requestBundle.putByte("CERTIFICATE_TYPE", aCertificateType);
	    requestBundle.putInt("CERTIFICATE_LENGTH", aCertificateLength);
	    requestBundle.putByteArray("CERTIFICATE", aCertificate);
		
	    mToken.Transmit(requestBundle, responseBundle);
	    
	    if (responseBundle.getString("RESULT_CODE").equals("0000")) {
	    	Toast toast = Toast.makeText(this, "테스트 인증서 IC카드에 저장 성공", Toast.LENGTH_LONG);
			toast.show();
		} else{
			String errMsg = responseBundle.getString("ERROR_MESSAGE");
			Toast toast = Toast.makeText(this,  errMsg, Toast.LENGTH_LONG);
			toast.show();
			
			return ;
		}
	    
		// After a successful push the medium becomes 903. refreshCertList then disconnects and
		// re-arms NFC, so the new list appears on the next tap.
		mMediaID = 903;
		refreshCertList();
	}
	
	
	/**
	 * Reads each certificate on the connected card in slot order from 1 to count and shows them. A
	 * failed read stops the loop and shows only the earlier entries; for example, with a count of
	 * 3 and slot 2 failing, one entry is listed.
	 */
	public void getICCardCertificateList() {
		Bundle requestBundle = new Bundle();
	    requestBundle.putString("REQUEST_ACTION", "GET_CERTIFICATE_LIST");
		int aCertificateCount = 0;
		
		String aCertList = "";
		ArrayList<XDetailData> aXCertDataList = new ArrayList<XDetailData>();
					
		Bundle responseBundle = new Bundle();
		mToken.Transmit(requestBundle, responseBundle);
		
		if (responseBundle.getString("RESULT_CODE").equals("0000")) {
			aCertificateCount = responseBundle.getInt("CERT_COUNT");
		} else{
			String errMsg = responseBundle.getString("ERROR_MESSAGE");
			Toast toast = Toast.makeText(this,  errMsg, Toast.LENGTH_LONG);
			toast.show();
		}
		
		if (aCertificateCount > 0) {
			for (int index=1;index<=aCertificateCount;index++) {
				requestBundle.putString("REQUEST_ACTION", "GET_CERTIFICATE");
	    		requestBundle.putInt("CERTIFICATE_INDEX", index);
				
				mToken.Transmit(requestBundle, responseBundle);
			
				if (responseBundle.getString("RESULT_CODE").equals("0000")) {
					byte[] certificateBytes = responseBundle.getByteArray("CERTIFICATE");
					aCertList = aCertList + mICCardMgr.makeCertificateListFromByteArray(certificateBytes, 5);
				}else{
					String errMsg = responseBundle.getString("ERROR_MESSAGE");
					Toast toast = Toast.makeText(this,  errMsg, Toast.LENGTH_LONG);
					toast.show();
					break;
				}
			}
		}
		aXCertDataList.addAll(XDetailDataParser.parse(aCertList, 3, mMediaID));
		setListAdapter(new XDetailDataRowAdapter(this, aXCertDataList));

	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Receives tags through foreground dispatch. The list is cleared first; a tag is then
		// connected, read (903) or written (904) according to mMediaID, and disconnected. An
		// intent without a tag returns right after the clear.
		super.onNewIntent(intent);

		try {
			emptyCertList(mMediaID);

			Tag aTag;
			aTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			if (aTag == null) {
				return ;
			}
			
			isoDep = IsoDep.get(aTag);
			mToken = new TokenControl(isoDep);
			
			// mToken cannot be null right after construction. If Connect fails, a toast is shown
			// and no card request is sent.
			if(mToken != null){
				if (mToken.Connect()) {
					mToken.SetDebug(true);
					
					Toast.makeText(this, "NFC 보안토큰 연결 성공", Toast.LENGTH_SHORT).show();
					
					if (mMediaID == 903) { // 인증서 가져오기
						getICCardCertificateList();
					} else if (mMediaID == 904) { // 테스트 인증서 IC카드에 복사
						copyCertificateToICCard();
					}
					
					mToken.Disconnect();
				} else {
					Toast.makeText(this, "NFC 보안토큰 연결 실패", Toast.LENGTH_LONG).show();
				}
			}
		} catch(Exception e) {
			// Any exception during tag handling is logged and leaves the cleared list as it is; the
			// card is let go.
			XSLog.i("[Fail to connect ICCard.]");
			if (mToken != null) {
				mToken.Disconnect();
			}
		}
	}
	
    /**
     * Static and shared across instances; onCreate sets it only when IC card use is on.
     */
    private static NfcAdapter mNfcAdapter; 
}
