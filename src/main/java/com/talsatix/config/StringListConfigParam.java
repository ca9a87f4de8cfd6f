/*
 * List of strings stored as one comma-separated preference value: saving joins the elements and
 * reading splits them again.
 */
package com.talsatix.config;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.KandyApplication;
import com.talsatix.ui.settings.ParamViewType;
import com.talsatix.log.LogManager;

import java.util.ArrayList;
import java.util.StringTokenizer;

public final class StringListConfigParam extends StringConfigParam {

	public StringListConfigParam(String prefName) {
		super(prefName, true);
	}
	
	@Override
	public @NonNull int getType() {
		return ParamType.STRING_LIST;
	}

	@Override
	public @Nullable Object getValue() {
		if (!KandyApplication.getInstance().getStartPreferences().contains(key)) {
			if (!KandyApplication.getInstance().isPreferencesShadowed() || !KandyApplication.getInstance().getShadowPreferences().contains(key)) {
				FeatureConfig.logMissingParameter(key);
			}
		}	

		// The parent lookup supplies the shadow fallback; a missing value becomes null rather than
		// an empty list.
		final String str = (String)super.getValue();

		if (str == null) {
			return null;
		}

		final ArrayList<String> strArray =  new ArrayList<String>();
		// StringTokenizer drops empty tokens, so "a,,b" reads back as [a, b] and an empty stored
		// string as an empty list.
		final StringTokenizer st = new StringTokenizer(str, ",");
		if (st.countTokens()>0){
			while (st.hasMoreElements()){
				strArray.add((String)st.nextElement());
			}
		}

		return strArray;
	}
	
	@Override
	public void saveValue(Object value, boolean overwrite, @NonNull SharedPreferences.Editor editor) {
		// The configuration parser hands a JSON string array over as String[].
		if (value instanceof String[]) {
			// String arrays are turned into a list so they go through the joining path below.
			value = new ArrayList<String>(java.util.Arrays.asList((String[]) value));
		}
		if (value instanceof String){
			super.saveValue(value, overwrite, editor);
		} else {
			try {
				
				ArrayList<String> strArr = (ArrayList<String>)value;
				String str = "";
				// Elements are joined with commas and the trailing comma cut, so [a, b] becomes
				// "a,b"; a null or empty list saves an empty string. An element that itself
				// contains a comma comes back as two elements.
				if (strArr != null && strArr.size()!=0) {
					for (String temp : strArr) {
						str+=temp+",";
					}
					
					str = str.substring(0, str.length()-1);
				}
				
				super.saveValue(str, overwrite, editor);
			} catch (ClassCastException e){
				LogManager.error("StringArrayConfigParam:setConfigParam: " + e.getLocalizedMessage());
			}
		}	
	}

	@Override
	public @NonNull int getViewType() {
		return ParamViewType.LIST;
	}
}
