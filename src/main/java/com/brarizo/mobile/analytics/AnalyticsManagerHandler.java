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
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// The real call runs first, so any exception it throws is passed up, unwrapped, before any
		// name check.
		Object result;
		try {
			result = method.invoke(obj, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
		if("startActivity".equals(method.getName())) {
			
		}
		
		if("activityResumed".equals(method.getName())) {
			
		}
		
		if("activityPaused".equals(method.getName())) {
			
		}
		return result;
	}

}
