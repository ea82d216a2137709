package com.nortevia.xecure.util;

import java.lang.reflect.Method;

/**
 * A method call for XCoreWrapperAsyncCaller: the method, its object and its arguments.
 */
public class XCoreWrapperAsyncParam {
	final Method mMethod;
	final Object mTarget;
	final Object[] mArgs;

	public XCoreWrapperAsyncParam(Method pMethod, Object pTarget, Object[] pArgs) {
		mMethod = pMethod;
		mTarget = pTarget;
		mArgs = pArgs;
	}
}
