package com.nortevia.xecure.usim;

import android.annotation.SuppressLint;

import com.consortium.smartusim.SmartUsim;
import com.nortevia.xecure.util.XSLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UsimUtil
{

	/**
	 * Must be set through setUsim before ConvertDreamCertToXS, which calls it without a null
	 * check.
	 */
	private static SmartUsim mSmartUsim = null;

	public static boolean mSamrtUsimBindSwitch = true;
	// 인증서 상태
	private static final String mCertVALID = "0"; //인증서 VALID 유효기간이 1개월 이상 남은 경우 
	private static final String mCertUPDATE = "1"; //인증서 UPDATE 유효기간이 1개월이내 남은 경우
	private static final String mCertEXPIRED = "2"; //인증서 EXPIRED 유효기간이 지난 경우
	
	// VID 이용
	public final static int USIM_FVIEW_USE_VID = 0x00000004; 
	// 비전자 서명
	public final static int USIM_FVIEW_USE_PKCS1 = 0x00800000; 
	
	public final static int Type_SIGN = 0; 
	
	public final static int Type_Save_Cert = 1; 

	
	public final static int Type_Del_Cert = 2; 
	
	
	public final static int Type_Verify_VID = 3; 
	public final static int Type_Change_Smart_Password = 4; 
	
	public static void setUsim(SmartUsim pSmartUsim)
	{
		mSmartUsim = pSmartUsim;
	}

	// 인증서 만료날짜로 인증서 상태(VALID, UPDATE, EXPIRED)를 구한다.
	@SuppressLint("SimpleDateFormat")
	private static String getCertStatus(int pCertIndex)
	{
		// Status from the expiry attribute: "2" if expiry is before now, "0" if it is after one
		// month from now, otherwise "1". The expiry parses to midnight, so on the expiry day
		// itself the status is already "2"; "" when there is no readable expiry.
		String aCertStatus = null;
		SimpleDateFormat aTimeFormat = null;
		Date aCertValidToDate = null; 
		Date aCurrentDate = null;   
		Date aCompareDate  = null;  

		if (mSmartUsim != null)
		{
			aCertStatus = mSmartUsim.getCertAttributes(pCertIndex, 4);// 인증서의만료날짜
		}

		if (aCertStatus != null)
		{
			// Turns "YYYY년 MM월 DD일" into "YYYY-MM-DD" to match the parser pattern below.
			aCertStatus = aCertStatus.replace("년", "-");
			aCertStatus = aCertStatus.replace("일", "");
			aCertStatus = aCertStatus.replace("월", "-");
			aCertStatus = aCertStatus.replaceAll(" ", "");// 공백제거 

		}

		aTimeFormat = new SimpleDateFormat("yyyy-MM-dd");
		try
		{
			aCertValidToDate = aTimeFormat.parse(aCertStatus);
		}
		catch (Exception e)
		{
			XSLog.e(e.getMessage());
		}
		// A missing or unreadable expiry gives no state.
		if (aCertValidToDate == null)
		{
			return "";
		}
		aCurrentDate = new Date();

		int aDateCompare = aCertValidToDate.compareTo(aCurrentDate); // 인증서 만료날짜를 현재날짜와 비교한다.

		if (aDateCompare < 0) // 만료기간인 경우 
		{
			aCertStatus = mCertEXPIRED; 
		}
		else // 만료기간이 아닌 경우
		{
			aCompareDate = getNextMonth(aCurrentDate);// 인증서 만료날짜를 현재날짜 한달후와 비교한다
			aDateCompare = aCertValidToDate.compareTo(aCompareDate);
			
			if (aDateCompare > 0) // 한달이상 차이가 있는 경우 
			{
				aCertStatus = mCertVALID;
			}
			else
			{
				aCertStatus = mCertUPDATE; // 한달이내 남은경우 
			}
		}
		
		return aCertStatus;

	}

	private static Date getNextMonth(Date pCurrentDate)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(pCurrentDate);

		// Calendar clamps to the month's last day, so one month after the 31st, when the next
		// month has 30 days, lands on the 30th.
		cal.add(Calendar.MONTH, 1); // 1개월이후 날짜를 계산한다.

		return cal.getTime();
	}

	// USIM에 저장된 인증서의 목록을 단말용 형식으로 변환한다
	// 필드 구분자 "$", 레코드 구분자 "\t\n"
	public static String ConvertDreamCertToXS(int pCertCount)
	{
		// Each record has eight "$"-separated fields: status, serial, alias, management number,
		// valid-from, valid-to, issuer, subject. Returns null when pCertCount is 0.
		String aCertList = null;
		String FIELD_DELIMETER = "$";
		String RECORD_DELIMETER ="\t\n";

		for ( int i = 0; i < pCertCount; i++)
		{

			String aDateTemp = null;

			aCertList += getCertStatus(i);//인증서 상태

			aCertList += FIELD_DELIMETER;//  구분자
			aCertList += mSmartUsim.getCertAttributes(i, 9);//인증서 일련번호 (임시로 사용)
			// Appending to the initial null String writes the text "null"; this strips it, along
			// with any "null" already appended.
			aCertList = aCertList.replaceAll("null", "");
			aCertList += FIELD_DELIMETER;

			aCertList += mSmartUsim.getCertAttributes(i, 5);//인증서 별칭
			aCertList += FIELD_DELIMETER;

			aCertList += mSmartUsim.getCertAttributes(i, 7);//인증관리번호
			aCertList += FIELD_DELIMETER;

			aDateTemp = mSmartUsim.getCertAttributes(i, 3);
			aDateTemp = aDateTemp.replace("년", "-");
			aDateTemp = aDateTemp.replace("일", "");
			aDateTemp = aDateTemp.replace("월", "-");
			aDateTemp = aDateTemp.replaceAll(" ", "");// 공백제거 
			aCertList += aDateTemp;
			aCertList += FIELD_DELIMETER;

			aDateTemp = null;

			aDateTemp = mSmartUsim.getCertAttributes(i, 4);
			aDateTemp = aDateTemp.replace("년", "-");
			aDateTemp = aDateTemp.replace("월", "-");
			aDateTemp = aDateTemp.replace("일", "");
			aDateTemp = aDateTemp.replaceAll(" ", "");// 공백제거 
			aCertList += aDateTemp;
			aCertList += FIELD_DELIMETER;

			aCertList += mSmartUsim.getCertAttributes(i, 2);//인증서 발급자
			aCertList += FIELD_DELIMETER;

			aCertList += mSmartUsim.getCertAttributes(i, 1);//인증서 사용자
			aCertList += RECORD_DELIMETER;

		}
		return aCertList;
	}
}
