/*
 * Keeps a process-wide map of named objects behind a lazily created singleton, so separate parts
 * of the app can hand values to each other by key.
 */
package com.talsatix.session;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;

public final class ParamStore {

	@Nullable
	private static ParamStore  instance = null;
	@NonNull
	private HashMap<String, Object> values;
	
	private ParamStore() {
		super();
		values = new HashMap<String, Object>();
	}
	
	@Nullable
	public static synchronized ParamStore getInstance()
	{		
		if (ParamStore.instance == null)
		{
			ParamStore.instance = new ParamStore();
		}
		
		return ParamStore.instance;
	}

	/**
	 * Only getInstance is synchronized; put, get and remove are not, and get returns null for a
	 * missing key.
	 */
	public final void put(String key, Object object)
	{
		values.put(key, object);	
	}
	
	public final Object get(String key)
	{
		return values.get(key);
	}
	
	public final Object remove(String key){
		return values.remove(key);
	}
	
}
