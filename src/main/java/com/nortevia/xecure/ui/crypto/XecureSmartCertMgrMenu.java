/*
 * Builds the slide panel of action buttons for one selected certificate and runs the action behind
 * each button. A caller activity gets the shared instance from getInstance, then calls one of the
 * three set...OperationMenu methods. These store the media ID, the certificate data, the menu type
 * and, for USIM or IC card lists, the position and device handle, then rebuild the button list and
 * hand it to the panel. Click handlers read those stored fields only when clicked, so every button
 * acts on whichever certificate was set most recently. Most actions start another activity with
 * the certificate data as extras, choosing the screen variant from the keypad flags in
 * EnvironmentConfig, while the two delete paths for stored and IC card certificates confirm
 * through a dialog first.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.consortium.smartusim.SmartUsim;
import com.nortevia.sample.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.keypad.CopyCertToUsimWithXK;
import com.nortevia.xecure.keypad.UsimCertDeleteWithXK;
import com.nortevia.xecure.keypad.UsimCertVerifyOwnerWithXK;
import com.nortevia.xecure.keypad.XecureSmartChangePasswordWithXK;
import com.nortevia.xecure.keypad.XecureSmartMoveCertificateToAppDataWithXK;
import com.nortevia.xecure.keypad.XecureSmartVerifyVidWithXK;
import com.nortevia.xecure.ui.menu.XSlideMenuPanel;
import com.nortevia.xecure.ui.transkey.CopyCertToICCardWithTranskey;
import com.nortevia.xecure.ui.transkey.CopyCertToUsimWithTranskey;
import com.nortevia.xecure.ui.transkey.UsimCertDeleteWithTranskey;
import com.nortevia.xecure.ui.transkey.UsimCertVerifyOwnerWithTranskey;
import com.nortevia.xecure.ui.transkey.XecureSmartChangePasswordWithTransKey;
import com.nortevia.xecure.ui.transkey.XecureSmartMoveCertificateToAppDataWithTransKey;
import com.nortevia.xecure.ui.transkey.XecureSmartVerifyVidWithTransKey;
import com.nortevia.xecure.usim.CopyCertToUsim;
import com.nortevia.xecure.usim.SmartUsimParcelable;
import com.nortevia.xecure.usim.UsimCertDelete;
import com.nortevia.xecure.usim.UsimCertSeeDetailInfo;
import com.nortevia.xecure.usim.UsimCertVerifyOwner;
import com.nortevia.xecure.util.CallBack;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XActivityIDs;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XSLog;

import java.util.ArrayList;

import kr.or.kftc.mobiletoken_lib.device_control.TokenControl;

/**
 * One instance serves every caller activity, so all fields below keep their values from one menu
 * setup to the next until a later setup overwrites them.
 */
public class XecureSmartCertMgrMenu {
	
	
    /**
     * Created lazily inside the synchronized getInstance; volatile makes the written reference
     * visible to other threads that read the field.
     */
    private static  volatile XecureSmartCertMgrMenu mUniqueXecureSmartCertMgrMenuInstance = null;
	
	/**
	 * Owner of every button, dialog and started activity; getInstance replaces it on each call, so
	 * the singleton always works against the activity that asked last.
	 */
	private Activity mCallerContext = null;
	
	/**
	 * Menu type codes passed in as certType. initializePanelMenus picks the button set from them,
	 * and deleteCert uses them to choose which activity class to cast the caller to for a list
	 * refresh.
	 */
	public static class CertMenuType {
		public static final int USER_SDCARD = 0;
		public static final int PUBLIC = 1;
		public static final int ROOT = 2;
		public static final int USER_APPDATA = 3;
		public static final int USER_USIM = 4;
		public static final int USER_ICCARD = 5;
	}
	
	/**
	 * Button type codes used only inside this class, telling addImageButton which icon,
	 * accessibility text and click action to give each button.
	 */
	private final int mSeeDetail = 1;
	private final int mDelete = 2;
	private final int mVerifyOwner = 3;
	private final int mChangePassword = 4;
	private final int mExport = 5;
	private final int mImport = 6;
	private final int mVerifyRoot = 7;	
	private final int mCertCopy = 8;
	private final int mMoveCert = 9 ;
	private final int mCopyCertToUsim = 10;
	private final int mSeeDetailUsim = 11;
	private final int mDeleteUsim = 12;
	private final int mVerifyOwnerUsim = 13;
	private final int mChangePasswordUsim = 14;
	private final int mCopyCertToICCard = 15;
	private final int mDeleteICCard = 99;
	
	/**
	 * Reused between setups: it is cleared and refilled rather than replaced, so the panel is
	 * handed the same list object each time.
	 */
	ArrayList<ImageButton> mPanelMenuList;
	
	/**
	 * The media ID, certificate data and menu type from the last set call; every click handler
	 * reads these at click time, not when the button is built.
	 */
	private int mMediaID;
	private XDetailData mPassedCertData;
	private int mCertType;
	
	/**
	 * Private so that instances come only from getInstance.
	 */
	private XecureSmartCertMgrMenu( Activity aContext ) {
		mCallerContext = aContext;
	}

	/**
	 * Synchronized so two threads cannot both see null and create separate instances. The context
	 * is refreshed on every call, including when the instance already exists.
	 */
	public static synchronized XecureSmartCertMgrMenu getInstance( Activity aContext ) {
		if( null == mUniqueXecureSmartCertMgrMenuInstance ) {
			mUniqueXecureSmartCertMgrMenuInstance = new XecureSmartCertMgrMenu( aContext );
		}
		// The instance outlives the activity that created it; without this line, new buttons and
		// dialogs would be built on an earlier, possibly finished, activity.
		mUniqueXecureSmartCertMgrMenuInstance.mCallerContext = aContext;
		return mUniqueXecureSmartCertMgrMenuInstance;
	}
	
	/**
	 * Used for the SD card, app data, public and root lists. It leaves mPosition, mSmartUsim and
	 * mToken untouched, so they keep the values from the last USIM or IC card setup.
	 */
	public void setCertOperationMenu( int aMediaID, XDetailData aCert, int certType, XSlideMenuPanel aXSlideMenuPanel ) {
		mMediaID = aMediaID;
		mPassedCertData = aCert;
		mCertType = certType;
		// The fields must be stored before the panel can show buttons, since each button's
		// listener reads them when tapped; the list is handed to the panel only after it is fully
		// rebuilt.
		initializePanelMenus( certType, aXSlideMenuPanel );
		
		aXSlideMenuPanel.setMenuItems( mPanelMenuList );
	}
	
	// ICCard
	private TokenControl mToken;
	/**
	 * mToken and the position of the certificate in the card's list are kept for deleteCertICCard.
	 * They must be set before the IC card delete button is pressed.
	 */
	public void setICCertOperationMenu( int aMediaID, XDetailData aCert, int certType, XSlideMenuPanel aXSlideMenuPanel, TokenControl pToken, int position) {
		mMediaID = aMediaID;
		mPassedCertData = aCert;
		mCertType = certType;
		mToken = pToken;
		// mPosition is shared with the USIM setup, so the later of the two calls decides the index
		// used by both.
		mPosition = position;
		initializePanelMenus( certType, aXSlideMenuPanel );
		
		aXSlideMenuPanel.setMenuItems( mPanelMenuList );
	}
	
	
	
	
	/**
	 * Handle for the USIM; each USIM delete or owner check wraps it in a SmartUsimParcelable so it
	 * can travel in an Intent.
	 */
	private SmartUsim mSmartUsim = null;
	/**
	 * Index of the selected certificate in the device list; USIM screens receive it as the
	 * Position extra, and the IC card delete turns it into a card slot.
	 */
	private int mPosition;
	/**
	 * Same pattern as setCertOperationMenu, with the USIM position and handle stored as well for
	 * the USIM delete and owner check buttons.
	 */
	public void setUsimCertOperationMenu( int aMediaID, XDetailData aCert, int certType, XSlideMenuPanel aXSlideMenuPanel, int position, SmartUsim smartUsim) {
		mMediaID = aMediaID;
		mPassedCertData = aCert;
		mCertType = certType;
		mPosition = position;
		mSmartUsim = smartUsim;
		
		initializePanelMenus( certType, aXSlideMenuPanel );
		aXSlideMenuPanel.setMenuItems( mPanelMenuList );
	}
	
	
	/**
	 * Rebuilds mPanelMenuList from the menu type; a type that matches no branch leaves the list
	 * empty. Example: USER_SDCARD with only mUsimUse set gives detail, delete, owner check,
	 * password change and copy-to-USIM, five buttons in that order.
	 */
	private void initializePanelMenus( int aCertType, final XSlideMenuPanel aXSlideMenuPanel ) {
		if( null == mPanelMenuList ) {
			mPanelMenuList = new ArrayList<ImageButton>();
		}
		else {
			mPanelMenuList.clear();
		}
		
		if( CertMenuType.USER_SDCARD == aCertType ) {
			mPanelMenuList.add( addImageButton( mSeeDetail, aXSlideMenuPanel ) );
			mPanelMenuList.add( addImageButton( mDelete, aXSlideMenuPanel) );
			mPanelMenuList.add( addImageButton( mVerifyOwner, aXSlideMenuPanel ) );
			mPanelMenuList.add( addImageButton( mChangePassword, aXSlideMenuPanel ) );
			
			// Optional buttons depend on static configuration flags, which are read on every
			// rebuild, so a changed flag takes effect on the next setup.
			if(EnvironmentConfig.mSDCardAppDataUse)
				mPanelMenuList.add( addImageButton( mMoveCert, aXSlideMenuPanel ) );
			if(EnvironmentConfig.mUsimUse)
				mPanelMenuList.add( addImageButton( mCopyCertToUsim, aXSlideMenuPanel) );
			if(EnvironmentConfig.mICCardUse)
				mPanelMenuList.add( addImageButton( mCopyCertToICCard, aXSlideMenuPanel) );
			if(EnvironmentConfig.mUsePKCS11)
				mPanelMenuList.add( addImageButton( mCertCopy, aXSlideMenuPanel) );
		}	
		else if( CertMenuType.USER_APPDATA == aCertType ) {
			mPanelMenuList.add( addImageButton( mSeeDetail, aXSlideMenuPanel ) );
			mPanelMenuList.add( addImageButton( mDelete, aXSlideMenuPanel) );
			mPanelMenuList.add( addImageButton( mVerifyOwner, aXSlideMenuPanel ) );
			mPanelMenuList.add( addImageButton( mChangePassword, aXSlideMenuPanel ) );
			if(EnvironmentConfig.mUsimUse)
				mPanelMenuList.add( addImageButton( mCopyCertToUsim, aXSlideMenuPanel) );
			if(EnvironmentConfig.mICCardUse)
				mPanelMenuList.add( addImageButton( mCopyCertToICCard, aXSlideMenuPanel) );
		}
		else if( CertMenuType.USER_ICCARD == aCertType ) {  
			mPanelMenuList.add( addImageButton( mSeeDetail, aXSlideMenuPanel ) );
			mPanelMenuList.add( addImageButton( mDeleteICCard, aXSlideMenuPanel) );
		} 
		else if( CertMenuType.USER_USIM == aCertType ) {  
			// USIM certificates use their own codes so clicks go to the USIM screens instead of
			// the file-based ones.
			mPanelMenuList.add( addImageButton( mSeeDetailUsim, aXSlideMenuPanel ) );
			mPanelMenuList.add( addImageButton( mDeleteUsim, aXSlideMenuPanel) );
			mPanelMenuList.add( addImageButton( mVerifyOwnerUsim, aXSlideMenuPanel ) );
			mPanelMenuList.add( addImageButton( mChangePasswordUsim, aXSlideMenuPanel ) );
		}
		else if( CertMenuType.PUBLIC == aCertType ) {
			mPanelMenuList.add( addImageButton( mSeeDetail, aXSlideMenuPanel ) );
			mPanelMenuList.add( addImageButton( mDelete, aXSlideMenuPanel) );
		}
		else if( CertMenuType.ROOT == aCertType ) {
			mPanelMenuList.add( addImageButton( mSeeDetail, aXSlideMenuPanel ) );
			mPanelMenuList.add( addImageButton( mVerifyRoot, aXSlideMenuPanel ) );
		}
	}
	
	/**
	 * Creates each button in the caller's context. A type code with no branch below yields a
	 * button with no image and no listener. Delete and IC card copy buttons hide the panel before
	 * acting; the other buttons leave it open.
	 */
	private ImageButton addImageButton( int aButtonType, final XSlideMenuPanel aXSlideMenuPanel ) {
		ImageButton aResult = new ImageButton( mCallerContext );
		if( mSeeDetail == aButtonType ) {
			aResult.setOnClickListener( new View.OnClickListener() {
				public void onClick( View v ) {
						seeDetailCert();
				}
			});
			aResult.setImageResource( R.drawable.cert_detail );
			// Text read by accessibility services in place of the icon.
			aResult.setContentDescription("자세히 보기");
		}
		else if( mDelete == aButtonType ) {
			aResult.setImageResource( R.drawable.cert_delete );
			aResult.setOnClickListener( new View.OnClickListener() {			
				public void onClick( View v ) {
					// The panel is hidden first so the confirm dialog that follows appears over
					// the list instead of over the open panel.
					aXSlideMenuPanel.hide();
					deleteCert();
				}
			});
			aResult.setContentDescription("삭제");
		}
		else if( mDeleteICCard == aButtonType ) {
			aResult.setImageResource( R.drawable.cert_delete );
			aResult.setOnClickListener( new View.OnClickListener() {			
				public void onClick( View v ) {
					aXSlideMenuPanel.hide();
					deleteCertICCard();
				}
			});
			aResult.setContentDescription("IC카드 인증서 삭제");
		}
		else if( mCopyCertToICCard == aButtonType ) {
			aResult.setImageResource( R.drawable.cert_copy );
			aResult.setOnClickListener( new View.OnClickListener() {			
				public void onClick( View v ) {
					aXSlideMenuPanel.hide();
					copyCertToICCard();
				}
			});
			aResult.setContentDescription("IC카드로 인증서 복사");
		}
		else if( mVerifyOwner == aButtonType ) {
			aResult.setImageResource( R.drawable.cert_verify_vid );
			aResult.setOnClickListener( new View.OnClickListener() {			
				public void onClick( View v ) {
					verifyOwnerCert();
				}
			});
			aResult.setContentDescription("소유자 검증");
		}
		else if( mChangePassword == aButtonType ) {
			aResult.setImageResource( R.drawable.cert_change_password );
			aResult.setOnClickListener( new View.OnClickListener() {			
				public void onClick( View v ) {
					changePasswordCert();
				}
			});
			aResult.setContentDescription("암호변경");
		}
		else if( mExport == aButtonType ) {
			aResult.setImageResource( R.drawable.cert_export );
			aResult.setOnClickListener( new View.OnClickListener() {			
				public void onClick( View v ) {
					alertNotSupport();
				}
			});
		}
		else if( mMoveCert == aButtonType ) {
			aResult.setImageResource( R.drawable.cert_move );
			aResult.setOnClickListener( new View.OnClickListener() {			
				public void onClick( View v ) {
					moveCert();
				}
			});
		}
		else if( mImport == aButtonType ) {
			aResult.setImageResource( R.drawable.icon );
			aResult.setOnClickListener( new View.OnClickListener() {			
				public void onClick( View v ) {
					alertNotSupport();
				}
			});
		}
		else if( mVerifyRoot == aButtonType ) {
			aResult.setImageResource( R.drawable.cert_verity_root );
			aResult.setOnClickListener( new View.OnClickListener() {			
				public void onClick( View v ) {
					verifyRoot();
				}
			});
			aResult.setContentDescription("루트인증기관검증");
		}
		else if( mCertCopy == aButtonType ) {
			aResult.setImageResource( R.drawable.cert_copy );
			aResult.setOnClickListener( new View.OnClickListener() {			
				public void onClick( View v ) {
					copyCert();
				}
			});
		}
		else if( mCopyCertToUsim == aButtonType ) {
			aResult.setImageResource( R.drawable.cert_copy );
			aResult.setOnClickListener( new View.OnClickListener() {			
				public void onClick( View v ) {
					copyCertToUsim();
				}
			});
			aResult.setContentDescription("USIM 으로 인증서 복사");
		}
		else if( mSeeDetailUsim == aButtonType ) {
			aResult.setOnClickListener( new View.OnClickListener() {
				public void onClick( View v ) {
						seeDetailUsimCert();
				}
			});
			aResult.setImageResource( R.drawable.cert_detail );
			aResult.setContentDescription("USIM 인증서 자세히 보기");
		}
		else if( mDeleteUsim == aButtonType ) {
			aResult.setImageResource( R.drawable.cert_delete );
			aResult.setOnClickListener( new View.OnClickListener() {			
				public void onClick( View v ) {
					aXSlideMenuPanel.hide();
					deleteUsimCert();
				}
			});
			aResult.setContentDescription("USIM 인증서 삭제");
		}
		else if( mVerifyOwnerUsim == aButtonType ) {
			aResult.setImageResource( R.drawable.cert_verify_vid );
			aResult.setOnClickListener( new View.OnClickListener() {			
				public void onClick( View v ) {
					verifyOwnerUsimCert();
				}
			});
			aResult.setContentDescription("USIM 인증서 소유자 검증");
		}
		else if( mChangePasswordUsim == aButtonType ) {
			aResult.setImageResource( R.drawable.cert_change_password );
			aResult.setOnClickListener( new View.OnClickListener() {			
				public void onClick( View v ) {
					changePasswordUsimCert();
				}
			});
			aResult.setContentDescription("USIM 인증서 암호변경");
		}
		return aResult;
	}
	
	/**
	 * Non-cancelable notice; the OK listener does nothing beyond the dialog closing itself.
	 */
	private void alertNotSupport() {
		AlertDialog.Builder aBuilder = new AlertDialog.Builder( mCallerContext );
		aBuilder.setTitle( R.string.xecure_smart_cert_mgr_confirm_caution )
		 .setMessage( R.string.not_supported_function )
		 .setCancelable(false )
		 .setPositiveButton( R.string.xecure_smart_cert_mgr_confirm_ok, new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int which ) {
			}
		}).show();
	}
	
	/**
	 * Opens the detail screen and expects no result; the media ID goes along with the parsed
	 * certificate values.
	 */
	private void seeDetailCert() {
		Intent aIntent = new Intent( mCallerContext, XecureSmartCertDetailInfo.class );
		aIntent.putExtra( "parsed_xdetail_data_key", mPassedCertData.getValueArray() );
		aIntent.putExtra( "cert_location_key", mMediaID );
		mCallerContext.startActivity( aIntent );
	}
	
	/**
	 * Static, so the last error message is shared by every instance and stays after the dialog
	 * closes.
	 */
	private static String errMsg;
	/**
	 * After confirmation with the card's PIN, runs the IC card delete right away on the click
	 * thread. The steps are listing, then PIN check, then delete. Each step runs only if the
	 * previous one returned "0000". Failures store ERROR_MESSAGE in the static errMsg and show it.
	 */
	private void deleteCertICCard() {
		
		// Numeric password field for the card PIN; its text is read only after OK is tapped,
		// inside the callback.
		final EditText aPinEditText = new EditText( mCallerContext );
		aPinEditText.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD );
		aPinEditText.setHint( "ICCard PIN" );
		AlertDialog.Builder aBuilder = new AlertDialog.Builder( mCallerContext );
		aBuilder.setTitle( R.string.xecure_smart_cert_mgr_confirm_caution )
		 .setMessage( R.string.xecure_smart_cert_mgr_confirm_window )
		 .setView( aPinEditText )
		 .setCancelable(false )
		 .setPositiveButton( R.string.xecure_smart_cert_mgr_confirm_ok, new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int which ) {
				// Wrapped in a CallBack to match deleteCert's shape, but it is invoked at once
				// below rather than handed to another screen.
				CallBack aCallBack = new CallBack() {
					@Override
					public void onCallBack() {
						String aPinValue = aPinEditText.getText().toString();
						Bundle requestBundle = new Bundle();
						requestBundle.putString("REQUEST_ACTION", "GET_CERTIFICATE_LIST");
						int aCertificateCount = 0;
						Bundle responseBundle = new Bundle();
						
						// Transmit fills responseBundle. The same request and response bundles are
						// reused for all three steps, with REQUEST_ACTION overwritten each time,
						// so keys added earlier stay in later requests.
						mToken.Transmit(requestBundle, responseBundle);
						// The literal "0000" is the only RESULT_CODE treated as success at each
						// step.
						if (responseBundle.getString("RESULT_CODE")
								.equals("0000")) {

							// CERT_COUNT is read only on success, so a failed list request leaves
							// the count at its initial 0.
							aCertificateCount = responseBundle
									.getInt("CERT_COUNT");
						} else {

							errMsg = responseBundle.getString("ERROR_MESSAGE");
							Toast.makeText( mCallerContext, errMsg, Toast.LENGTH_LONG ).show();
						}
						
						// A count of 0 covers both an empty card and a failed list request. Either
						// way nothing is deleted.
						if (aCertificateCount == 0) {
							return;
						} else {
							// The selected certificate is deleted: card slots are 1-based, in the
							// order of the list.
							int aDeleteLocate = mPosition + 1;
							
							// PIN 검증
							requestBundle.putString("REQUEST_ACTION", "VERIFY_PIN");
							// The PIN goes to the card as the string's bytes in the platform
							// default charset; the input type limits it to digits.
							requestBundle.putByteArray("PIN", aPinValue.getBytes());
							mToken.Transmit(requestBundle, responseBundle);

							if (responseBundle.getString("RESULT_CODE").equals("0000")) {
								requestBundle.putString("REQUEST_ACTION", "DELETE_CERTIFICATE");
								requestBundle.putInt("CERTIFICATE_INDEX", aDeleteLocate);
								mToken.Transmit(requestBundle, responseBundle);
								if (responseBundle.getString("RESULT_CODE").equals("0000")) {
									
									// The token is disconnected only after a successful delete,
									// and the refresh casts the caller to XecureSmartCertMgrUser,
									// so the IC card list must be hosted by that class.
									mToken.Disconnect();
									((XecureSmartCertMgrUser)mCallerContext).refreshCertList();
								} else {
									// A failed delete or PIN check leaves the token connected and
									// the list unchanged; only the message is shown.
									errMsg = responseBundle.getString("ERROR_MESSAGE");
									Toast.makeText( mCallerContext, errMsg, Toast.LENGTH_LONG ).show();
								}
							} else {
								errMsg = responseBundle.getString("ERROR_MESSAGE");
								Toast.makeText( mCallerContext, errMsg, Toast.LENGTH_LONG ).show();
							}

						}

					}
				};
				
				aCallBack.onCallBack();
			}
		}).setNegativeButton( R.string.xecure_smart_cert_mgr_confirm_cancel, new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int id ) {
				dialog.cancel();
			}
		}).show();
	}
	
	/**
	 * Asks for confirmation, then deletes the stored certificate matched by its subject DN and,
	 * when the result is 0, reloads the list shown by the caller.
	 */
	private void deleteCert() {
		AlertDialog.Builder aBuilder = new AlertDialog.Builder( mCallerContext );
		aBuilder.setTitle( R.string.xecure_smart_cert_mgr_confirm_caution )
		 .setMessage( R.string.xecure_smart_cert_mgr_confirm_window )
		 .setCancelable(false )
		 .setPositiveButton( R.string.xecure_smart_cert_mgr_confirm_ok, new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int which ) {
				CallBack aCallBack = new CallBack() {
					@Override
					public void onCallBack() {
						int aResult = 0;
						// Value index 7 of the detail data is passed as the subject DN; verifyRoot
						// reads the same index as the subject RDN.
						aResult = CertMgr.getInstance().deleteCertificateWithSubjectDN(mMediaID, 3, mPassedCertData.getValue( 7 ));
						XSLog.d(getClass().getName() + "::DeleteCert result : " + aResult );
						// A nonzero result is only logged; the user sees no message and the list
						// is not reloaded.
						if ( 0 == aResult ) {
							// The cast must match the caller's activity: USER_SDCARD and
							// USER_APPDATA expect XecureSmartCertMgrUser, PUBLIC expects
							// XecureSmartCertMgrPublic and ROOT expects XecureSmartCertMgrRoot.
							// USIM and IC card types reload nothing here.
							switch ( mCertType )
							{
							case CertMenuType.USER_SDCARD: ((XecureSmartCertMgrUser) mCallerContext).refreshCertList();  break;
							case CertMenuType.PUBLIC: ((XecureSmartCertMgrPublic) mCallerContext).refreshCertList();  break;
							case CertMenuType.ROOT: ((XecureSmartCertMgrRoot) mCallerContext).refreshCertList();  break;
							case CertMenuType.USER_APPDATA: ((XecureSmartCertMgrUser) mCallerContext).refreshCertList();  break; 
							case CertMenuType.USER_USIM:
							case CertMenuType.USER_ICCARD:  break;
							default: break;
							}
						}
					}
				};
				// For media ID 401, the callback is stored in ActivityData.parameters under its
				// hash code as a string, and PKCS11Password receives that key as the "callback"
				// extra, so running the delete is left to that screen. Every other media ID
				// deletes at once.
				if ( mMediaID == 401 ) {
					ActivityData.parameters.put( String.valueOf(aCallBack.hashCode()), aCallBack );
					Intent aIntent = new Intent( mCallerContext, PKCS11Password.class );
					aIntent.putExtra("callback", String.valueOf(aCallBack.hashCode()));
					mCallerContext.startActivityForResult( aIntent, XActivityIDs.mPKCS11PasswordID );
				}
				else
					aCallBack.onCallBack();
			}
		}).setNegativeButton( R.string.xecure_smart_cert_mgr_confirm_cancel, new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int id ) {
				dialog.cancel();
			}
		}).show();
	}
	
	
	
	
	/**
	 * Picks the owner check screen by keypad flag in the order basic, TransKey, then either Xecure
	 * keypad view; the first true flag wins. The outcome comes back to the caller under
	 * mVerifyVidDialogID.
	 */
	private void verifyOwnerCert() {
		Intent aIntent = null;

		if (EnvironmentConfig.mBasicKeyUsage) {
			aIntent = new Intent(mCallerContext, XecureSmartVerifyVid.class);
		}
		else if(EnvironmentConfig.mMTransKeyUsage){
			aIntent = new Intent(mCallerContext, XecureSmartVerifyVidWithTransKey.class);
		}
		else if(EnvironmentConfig.mXecureKeypadFullViewUsage || EnvironmentConfig.mXecureKeypadNormalViewUsage){
			aIntent = new Intent(mCallerContext, XecureSmartVerifyVidWithXK.class);
		}
		aIntent.putExtra("xecure_smart_verify_vid_media_id_key", mMediaID);
		aIntent.putExtra("xecure_smart_verify_vid_data_key", mPassedCertData.getValueArray());
		mCallerContext.startActivityForResult(aIntent, XActivityIDs.mVerifyVidDialogID);
	}

	/**
	 * Media ID 401 stops at the not-supported notice; any other media ID picks the password screen
	 * with the same flag order as verifyOwnerCert.
	 */
	private void changePasswordCert() {
		Intent aIntent = null;
		if(mMediaID == 401){
			alertNotSupport();
			return;
		} 
		if (EnvironmentConfig.mBasicKeyUsage) {
			aIntent = new Intent(mCallerContext, XecureSmartChangePassword.class);
		}
		else if(EnvironmentConfig.mMTransKeyUsage){
			aIntent = new Intent(mCallerContext, XecureSmartChangePasswordWithTransKey.class);
		}
		else if(EnvironmentConfig.mXecureKeypadFullViewUsage || EnvironmentConfig.mXecureKeypadNormalViewUsage){
			aIntent = new Intent(mCallerContext, XecureSmartChangePasswordWithXK.class);
		}
		aIntent.putExtra("xecure_smart_changepw_media_id_key", mMediaID);
		aIntent.putExtra("xecure_smart_changepw_data_key", mPassedCertData.getValueArray());
		mCallerContext.startActivityForResult(aIntent, XActivityIDs.mChangePasswordDialogID);
		
	}
	
	/**
	 * Hands only the subject value at index 7 to the root check screen, with no media ID and no
	 * result expected.
	 */
	private void verifyRoot() {
		String aSubjectRdn =  mPassedCertData.getValue(7);
		Intent aIntent =new Intent( mCallerContext, XecureSmartVerifyRoot.class );
		aIntent.putExtra( "verify_root_cert_subject_rdn_key", aSubjectRdn );
		mCallerContext.startActivity( aIntent );
	}
	/**
	 * Public, unlike the other actions. The source and destination media IDs are the fixed values
	 * 101 and 1401, whatever mMediaID holds.
	 */
	public void moveCert() {
		
		Intent aIntent = null;
		if (EnvironmentConfig.mBasicKeyUsage) {
			aIntent = new Intent(mCallerContext, XecureSmartMoveCertificateToAppData.class);
		}
		else if(EnvironmentConfig.mMTransKeyUsage){
			aIntent = new Intent(mCallerContext, XecureSmartMoveCertificateToAppDataWithTransKey.class);
		}
		else if(EnvironmentConfig.mXecureKeypadFullViewUsage || EnvironmentConfig.mXecureKeypadNormalViewUsage){
			aIntent = new Intent(mCallerContext, XecureSmartMoveCertificateToAppDataWithXK.class);
		}
		// These fixed IDs are passed as given; the selected certificate data travels alongside
		// them.
		aIntent.putExtra("mSrcMediaID", 101);
		aIntent.putExtra("mDstMediaID", 1401);
		aIntent.putExtra("sign_cert_password_selected_cert_data_key", mPassedCertData.getValueArray());
		mCallerContext.startActivityForResult(aIntent, XActivityIDs.mMoveCertificateToAppDataID);
	}
	
	
	/**
	 * Copies between the two media IDs 101 and 401. Example: mMediaID 101 gives destination 401,
	 * while mMediaID 1401 gives destination 101; 401 as source is stopped by the check above.
	 */
	private void copyCert() {
		if(mMediaID == 401){
			alertNotSupport();
			return;
		}
		
		Intent aIntent = new Intent(mCallerContext, CopyCertificate.class);
		aIntent.putExtra("copy_cert_src_media_id_key", mMediaID );
		aIntent.putExtra("copy_cert_dst_media_id_key", ( 101 == mMediaID ) ? 401 : 101 );
		aIntent.putExtra( "copy_cert_selected_cert_data_key", mPassedCertData.getValueArray() );
		mCallerContext.startActivityForResult(aIntent, XActivityIDs.mCopyCertificateID);
	}
	
	/**
	 * Only the basic and TransKey flags start a screen here; when neither is set, the click starts
	 * no activity.
	 */
	private void copyCertToICCard() {
		Intent aIntent = null;

		if ( EnvironmentConfig.mBasicKeyUsage ) {
			aIntent = new Intent( mCallerContext, CopyCertToICCard.class );
			aIntent.putExtra( "sign_cert_password_selected_cert_data_key", mPassedCertData.getValueArray() );
			aIntent.putExtra( "copy_cert_src_media_id_key", mMediaID );
			mCallerContext.startActivityForResult( aIntent, XActivityIDs.mCopyCertToICCardID );
		}
		else if(EnvironmentConfig.mMTransKeyUsage){
			aIntent = new Intent( mCallerContext, CopyCertToICCardWithTranskey.class );
			aIntent.putExtra("sign_cert_password_selected_cert_data_key", mPassedCertData.getValueArray());
			aIntent.putExtra("copy_cert_src_media_id_key", mMediaID);
			mCallerContext.startActivityForResult(aIntent, XActivityIDs.mCopyCertToICCardID);
		}
		
	}
	
	
	/**
	 * Three keypad variants, each given the same source media ID and certificate data and
	 * reporting back under mCopyCertToUsimID; with none of the flags set, nothing starts.
	 */
	private void copyCertToUsim() {
		Intent aIntent;
		if (EnvironmentConfig.mBasicKeyUsage) {
			aIntent = new Intent(mCallerContext, CopyCertToUsim.class);
			aIntent.putExtra("mSrcMediaID", mMediaID);
			aIntent.putExtra("sign_cert_password_selected_cert_data_key",mPassedCertData.getValueArray());
			mCallerContext.startActivityForResult(aIntent,XActivityIDs.mCopyCertToUsimID);
		} else if (EnvironmentConfig.mMTransKeyUsage) {
			aIntent = new Intent( mCallerContext, CopyCertToUsimWithTranskey.class);
			aIntent.putExtra("mSrcMediaID", mMediaID);
			aIntent.putExtra("sign_cert_password_selected_cert_data_key",mPassedCertData.getValueArray());
			mCallerContext.startActivityForResult(aIntent,
					XActivityIDs.mCopyCertToUsimID);
		} else if (EnvironmentConfig.mXecureKeypadFullViewUsage
				|| EnvironmentConfig.mXecureKeypadNormalViewUsage) {
			aIntent = new Intent(mCallerContext, CopyCertToUsimWithXK.class);
			aIntent.putExtra("mSrcMediaID", mMediaID);
			aIntent.putExtra("sign_cert_password_selected_cert_data_key",mPassedCertData.getValueArray());
			mCallerContext.startActivityForResult(aIntent,XActivityIDs.mCopyCertToUsimID);
		}
		
	}
	
	
	/**
	 * Unlike seeDetailCert, no media ID is passed, only the parsed certificate values.
	 */
	private void seeDetailUsimCert() {
		
		Intent aIntent = null;
		aIntent = new Intent( mCallerContext, UsimCertSeeDetailInfo.class );
		aIntent.putExtra( "parsed_xdetail_data_key", mPassedCertData.getValueArray() );
		mCallerContext.startActivity( aIntent );
	}
	
	/**
	 * The parcelable wrapper is built before the flag check, and each variant receives the same
	 * Position, SmartUsim and certificate extras, reporting back under mDeleteCertToUsimID.
	 */
	private void deleteUsimCert() {
		Intent aIntent = null;
		SmartUsimParcelable aSmartUsimParcelable = null;
		aSmartUsimParcelable = new SmartUsimParcelable(mSmartUsim);
		
		if (EnvironmentConfig.mBasicKeyUsage) {
			aIntent = new Intent(mCallerContext, UsimCertDelete.class);
			aIntent.putExtra("Position", mPosition);
			aIntent.putExtra("SmartUsim", aSmartUsimParcelable);
			aIntent.putExtra("parsed_xdetail_data_key", mPassedCertData.getValueArray());
			mCallerContext.startActivityForResult(aIntent, XActivityIDs.mDeleteCertToUsimID);
		} else if (EnvironmentConfig.mMTransKeyUsage) {
			aIntent = new Intent(mCallerContext, UsimCertDeleteWithTranskey.class);
			aIntent.putExtra("Position", mPosition);
			aIntent.putExtra("SmartUsim", aSmartUsimParcelable);
			aIntent.putExtra("parsed_xdetail_data_key",
					mPassedCertData.getValueArray());
			mCallerContext.startActivityForResult(aIntent,
					XActivityIDs.mDeleteCertToUsimID);
		} else if (EnvironmentConfig.mXecureKeypadFullViewUsage
				|| EnvironmentConfig.mXecureKeypadNormalViewUsage) {
			aIntent = new Intent(mCallerContext, UsimCertDeleteWithXK.class);
			aIntent.putExtra("Position", mPosition);
			aIntent.putExtra("SmartUsim", aSmartUsimParcelable);
			aIntent.putExtra("parsed_xdetail_data_key",
					mPassedCertData.getValueArray());
			mCallerContext.startActivityForResult(aIntent,
					XActivityIDs.mDeleteCertToUsimID);
		}
		
	}
	
	
	/**
	 * Same extras as the USIM delete, with the result returned under mVerifyOwnerCertToUsimID; the
	 * flag order is basic, TransKey, then Xecure keypad.
	 */
	private void verifyOwnerUsimCert() {
		Intent aIntent = null;
		SmartUsimParcelable aSmartUsimParcelable = null;
		aSmartUsimParcelable = new SmartUsimParcelable(mSmartUsim);
		if (EnvironmentConfig.mBasicKeyUsage) {
			aIntent = new Intent(mCallerContext, UsimCertVerifyOwner.class);
			aIntent.putExtra("Position", mPosition);
			aIntent.putExtra("SmartUsim", aSmartUsimParcelable);
			aIntent.putExtra("parsed_xdetail_data_key", mPassedCertData.getValueArray());
			mCallerContext.startActivityForResult(aIntent,XActivityIDs.mVerifyOwnerCertToUsimID);
		} else if (EnvironmentConfig.mMTransKeyUsage) {
			aIntent = new Intent(mCallerContext, UsimCertVerifyOwnerWithTranskey.class);
			aIntent.putExtra("Position", mPosition);
			aIntent.putExtra("SmartUsim", aSmartUsimParcelable);
			aIntent.putExtra("parsed_xdetail_data_key",mPassedCertData.getValueArray());
			mCallerContext.startActivityForResult(aIntent,XActivityIDs.mVerifyOwnerCertToUsimID);
		} else if (EnvironmentConfig.mXecureKeypadFullViewUsage
				|| EnvironmentConfig.mXecureKeypadNormalViewUsage) {
			aIntent = new Intent(mCallerContext, UsimCertVerifyOwnerWithXK.class);
			aIntent.putExtra("Position", mPosition);
			aIntent.putExtra("SmartUsim", aSmartUsimParcelable);
			aIntent.putExtra("parsed_xdetail_data_key",mPassedCertData.getValueArray());
			mCallerContext.startActivityForResult(aIntent,XActivityIDs.mVerifyOwnerCertToUsimID);
		}
	}
	
	
	/**
	 * Starts no screen itself: it hands the work to the caller, which must be an
	 * XecureSmartCertMgrUser for the cast to succeed.
	 */
	private void changePasswordUsimCert() {
		
		((XecureSmartCertMgrUser)mCallerContext).changePasswordUsimCert();
		
		
	}
	
	

}
