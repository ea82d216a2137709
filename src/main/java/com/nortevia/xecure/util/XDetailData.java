package com.nortevia.xecure.util;

/**
 * One record of a certificate or session list: its "$"-separated values, and the type that names
 * them (0 certificate detail, 1 session list, 2 session detail, 3 certificate summary, 4 USIM
 * certificate).
 */
public class XDetailData {
	private static final String[][] mKeyTexts = {
		{ "상태", "버전", "일련번호", "서명 알고리즘", "발급자", "유효기간 시작", "유효기간 만료", "주체", "공개키", "키 사용", "인증서 정책" },
		{ "XGate 주소", "세션", "사용자" },
		{ "세션 상태", "연결 시간", "서버 인증서", "사용자 인증서" },
		{ "상태", "인증서 정책", "주체", "발급자", "만료일" },
		{ "상태", "일련번호", "별칭", "인증관리번호", "유효기간 시작", "유효기간 만료", "발급자", "주체" } };

	private String[] mValues;
	private int mType;
	private int mMediaID;

	public XDetailData(String[] pValues, int pType) {
		this(pValues, pType, -1);
	}

	/**
	 * One record as the core lists it, with or without its "\t\n" end.
	 */
	public XDetailData(String pRecord, int pType) {
		this(pRecord.replace("\t\n", "").split("\\$", -1), pType, -1);
	}

	XDetailData(String[] pValues, int pType, int pMediaID) {
		mValues = pValues;
		mType = pType;
		mMediaID = pMediaID;
	}

	/**
	 * Null for an index the record does not have.
	 */
	public String getValue(int pIndex) {
		return (mValues != null && pIndex >= 0 && pIndex < mValues.length) ? mValues[pIndex] : null;
	}

	public String getKeyText(int pIndex) {
		String[] aTexts = (mType >= 0 && mType < mKeyTexts.length) ? mKeyTexts[mType] : new String[0];
		return (pIndex >= 0 && pIndex < aTexts.length) ? aTexts[pIndex] : "";
	}

	public String[] getValueArray() {
		return mValues;
	}

	/**
	 * The medium the record was listed from, -1 when not known.
	 */
	public int getMediaID() {
		return mMediaID;
	}
}
