package com.nortevia.xecure.ui.crypto;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Hand-over store for objects that cannot travel in an Intent; the Intent carries their key.
 */
public class ActivityData {
	public static Map<String, Object> parameters = Collections.synchronizedMap(new HashMap<String, Object>());
}
