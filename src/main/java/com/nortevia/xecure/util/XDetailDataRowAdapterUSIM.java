package com.nortevia.xecure.util;

import android.app.Activity;

import java.util.ArrayList;

/**
 * XDetailDataRowAdapter for USIM records (type 4): the alias as the name, then issuer and valid
 * to.
 */
public class XDetailDataRowAdapterUSIM extends XDetailDataRowAdapter {
	public XDetailDataRowAdapterUSIM(Activity pContext, ArrayList<XDetailData> pItems) {
		super(pContext, pItems, 2, 6, 5);
	}
}
