package com.brarizo.mobile.analytics;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Proxy handler that passes every call through to the wrapped object and returns its result
 * unchanged.
 */
public class AnalyticsManagerHandler implements InvocationHandler {
     Object obj;
	public AnalyticsManagerHandler(Object obj) {
		super();
		this.obj = obj;
	}

	@Override
	public Object invoke(Object paramObject, Method paramMethod, Object[] paramArrayOfObject) throws Throwable {
		// The real call runs first, so any exception it throws is passed up, unwrapped, before any
		// name check.
		Object method;
		try {
			method = paramMethod.invoke(obj, paramArrayOfObject);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
		if("startActivity".equals(paramMethod.getName())) {
			
		}
		
		if("activityResumed".equals(paramMethod.getName())) {
			
		}
		
		if("activityPaused".equals(paramMethod.getName())) {
			
		}
		return method;
	}

}
