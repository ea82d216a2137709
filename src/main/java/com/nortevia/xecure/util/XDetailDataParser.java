package com.nortevia.xecure.util;

import java.util.ArrayList;

/**
 * Splits a core list into records ("\t\n" ends each one, "$" separates values). Null and "" give
 * an empty list.
 */
public class XDetailDataParser {
	public static ArrayList<XDetailData> parse(String pList, int pType) {
		return parse(pList, pType, -1);
	}

	public static ArrayList<XDetailData> parse(String pList, int pType, int pMediaID) {
		ArrayList<XDetailData> aResult = new ArrayList<XDetailData>();
		if (pList == null) {
			return aResult;
		}
		for (String aRecord : pList.split("\t\n")) {
			if (aRecord.length() > 0) {
				aResult.add(new XDetailData(aRecord.split("\\$", -1), pType, pMediaID));
			}
		}
		return aResult;
	}
}
