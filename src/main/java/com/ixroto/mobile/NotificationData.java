/*
 * Wraps a notification JSON payload as nested HashMaps. The constructor takes the object under
 * "notificationMessage", and parseJSON copies it recursively, turning JSON objects into maps and
 * arrays into lists of maps. The getters read values by key, or by key and sub-key, and cast them
 * to the expected type. Equality and hash code delegate to the parsed map.
 */
package com.ixroto.mobile;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationData implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String TAG = "NotificationData";
    
    private static final String NOTIFICATION_MAIN_KEY = "notificationMessage";

    private HashMap<String,Object> dataMap;
    
    public NotificationData(JSONObject json) throws JSONException {
        LogManager.log(Constants.LogLevel.TRACE,TAG,"Notification data will be creating for JSON:" + json);
 
        // getJSONObject throws JSONException when the key is missing or not an object, so
        // construction fails instead of producing empty data.
        JSONObject jsonData = json.getJSONObject(NOTIFICATION_MAIN_KEY);
        dataMap = new HashMap<String,Object>();
        parseJSON(jsonData, dataMap);
    }

    @SuppressWarnings("unchecked")
    private void parseJSON(JSONObject data, HashMap<String,Object> map) throws JSONException {
        Iterator<String> keys = data.keys();
        
        while(keys.hasNext()) {
            String key = keys.next(); 
            Object obj = data.get(key);
            
            if(obj instanceof JSONObject) {
                HashMap<String,Object> sub_map = new HashMap<String,Object>();
                parseJSON((JSONObject)obj,sub_map);
                map.put(key, sub_map);
            } else if(obj instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray)obj;
                
                int l = jsonArray.length();
                ArrayList<HashMap<String,Object>> array = new ArrayList<HashMap<String,Object>>(l);
                
                for (int i = 0; i < l; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    HashMap<String,Object> sub_map = new HashMap<String,Object>();
                    parseJSON(jsonObject, sub_map);
                    array.add(sub_map);
                }
                
                map.put(key, array);
            } else {
                // Scalars are stored as org.json returns them, for example String, Integer or
                // Boolean, and JSONObject.NULL is stored as that object, not as null.
                map.put(key, obj);
            }
        }
        
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object object) {
        // Two instances are equal when their parsed maps hold equal keys and values.
        if (object instanceof NotificationData) {
            NotificationData notifcationData = (NotificationData) object;
        
            return dataMap.equals(notifcationData.dataMap);
        }
        
        return false;
    }

    @Override
    public int hashCode() {
        return dataMap.hashCode();
    }

    public boolean existsData(String key){
    	if(dataMap.containsKey(key)){
    		return true;
    	} else {
    		LogManager.log(Constants.LogLevel.TRACE, TAG, "existsData false for key : " + key);
    		return false;
    	} 
    }
    
    @SuppressWarnings("unchecked")
    public boolean existsSubData(String key, String subkey){
    	// The && returns false for a missing key without casting; a value that is present but is
    	// not a map throws ClassCastException.
    	if(dataMap.containsKey(key) && (((HashMap<String,Object>)dataMap.get(key))).containsKey(subkey)) {
    		return true;
    	} else{
    		LogManager.log(Constants.LogLevel.TRACE, TAG, "existsSubData false for keys : {" + key + "}{" + subkey + "}");
    		return false;
    	} 
    }
    
    public Object getData(String key) {
        return dataMap.get(key);
    }
    
    @SuppressWarnings("unchecked")
    public Object getSubData(String key, String subkey) {  
        // A missing key gives a null sub-map and the method returns null; a list or scalar under
        // the key throws ClassCastException.
        HashMap<String,Object> subMap = ((HashMap<String,Object>)dataMap.get(key));

        if(subMap != null) {
            return subMap.get(subkey);    
        } else {
            return null;
        }
    }


    public String getDataString(String key) {
        return (String)getData(key);
    }

    public String getSubDataString(String key,String subkey) {
        return (String)getSubData(key,subkey);
    }

    /**
     * Any Number works, for example Integer 3 gives 3.0f; a missing key throws
     * NullPointerException.
     */
    public float getDataFloat(String key) {
        return ((Number)getData(key)).floatValue();
    }

    public boolean getDataBool(String key) {
        // Only String values are accepted: a JSON boolean stored as Boolean fails the String cast,
        // "TRUE" gives true, and a missing key gives null and therefore false.
        String boolString = getDataString(key);
        return Boolean.parseBoolean(boolString);
    }

    public boolean getSubDataBool(String key,String subkey) {
    	String boolString = getSubDataString(key,subkey);
    	return Boolean.parseBoolean(boolString);
    }

    public int getDataInt(String key) {
        // An Integer is returned directly, and a String such as "42" is parsed to 42. A Long or
        // Double value fails the String cast, and a non-numeric string throws
        // NumberFormatException.
        if ( dataMap.get(key) instanceof Integer ) {
            return (Integer)getData(key);
        } else {
            return Integer.parseInt((String)dataMap.get(key));
        }
    }

    public int getSubDataInt(String key,String subkey) { 
        // Unlike getDataInt, there is no string fallback: a String value throws ClassCastException
        // and a missing value throws NullPointerException on unboxing.
        return (Integer)getSubData(key,subkey);
    }
         
}
