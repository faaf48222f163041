/*
 * Reads typed values out of org.json objects and arrays without letting JSONException escape. Each
 * getter first checks for a null container and a present key or an in-range index, then returns a
 * caller-supplied default (or null) when the value is absent or can't be converted. The
 * catchException flag on several overloads only decides whether the failure is logged at error
 * level; the return value is the same either way. Log text comes from the two getExceptionMsg
 * helpers. A few helpers build lists, arrays and maps from JSONArray contents.
 */
package com.syratec.foundation.utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONUtil {
	private static final Logger LOGGER = LoggerFactory.getLogger(JSONUtil.class);

	private JSONUtil() {
	}

	/**
	 * A missing key and an unreadable value both yield defaultValue; only the unreadable value is
	 * logged.
	 */
	public static boolean getBoolean(JSONObject jsonObject,String key,boolean defaultValue) {
		if(jsonObject != null && jsonObject.has(key)) {
			try {
				return jsonObject.getBoolean(key);
			}
			catch(JSONException ex) {
				LOGGER.error(getExceptionMsg(jsonObject,key), ex);
				return defaultValue;
			}
		}
		return defaultValue;
	}

	public static String getString(JSONObject jsonObject,String key,String defaultValue,boolean catchException) {
		if(jsonObject != null && jsonObject.has(key)) {
			try {
				return jsonObject.getString(key);
			}
			catch(JSONException ex) {
				if(!catchException) {
					LOGGER.error(getExceptionMsg(jsonObject,key), ex);
				}

				return defaultValue;
			}
		}
		return defaultValue;
	}

	public static String getString(JSONObject jsonObject,String key,String defaultValue) {
		return getString(jsonObject, key, defaultValue, false);
	}
	/**
	 * Unlike the other getString overloads, non-string values are turned into text instead of
	 * failing, e.g. a stored number 42 returns "42". Absent keys and lookup failures give null.
	 */
	public static String getString(JSONObject jsonObject,String key) {
		if(jsonObject != null && jsonObject.has(key)) {
			try {
				Object object = jsonObject.get(key);
				if(object instanceof String) {
					return (String)object;
				}

				if(object == null) {
					return null;
				}
				// in case of Long ane Integer return the string value
				return object.toString();
			}
			catch(JSONException ex) {
				LOGGER.error(getExceptionMsg(jsonObject,key), ex);
			}
		}
		return null;
	}

	/**
	 * Collects the string under key from each object in the array, skipping objects that lack it.
	 * An exception stops the loop and returns what was collected so far, e.g. if the third element
	 * is not an object the result holds at most two entries.
	 */
	public static List<String> getStringList(JSONArray array,String key){
		List<String> result = new ArrayList<>();
		JSONObject jsonObject = null;
		try {
			for(int i=0;i<array.length();i++){
				jsonObject = array.getJSONObject(i);
				if(jsonObject.has(key)) {
					result.add(jsonObject.getString(key));
				}
			}
		} catch (JSONException ex) {
			LOGGER.error(getExceptionMsg(jsonObject,key), ex);
		}
		return result;
	}

    /**
     * Accepts numbers of any JSON type, truncated by longValue so 3.9 gives 3, and numeric strings
     * such as "17". Any other value type, such as a boolean, falls through to defaultValue without
     * a log.
     */
    public static Long getLong(JSONObject jsonObject,String key, Long defaultValue, boolean catchException) {
        if(jsonObject != null && jsonObject.has(key)) {
        	try {
				Object object = jsonObject.get(key);
				if(object instanceof Number) {
					return ((Number)object).longValue();
				}
				if(object instanceof String) {
					return Long.parseLong((String)object);
				}
        	}
        	catch (NumberFormatException e) {
        		// A non-numeric string is logged only at trace level, whatever catchException
        		// says.
        		LOGGER.trace(getExceptionMsg(jsonObject,key), e);
			}
        	catch(Exception ex) {
				if(!catchException) {
					LOGGER.error(getExceptionMsg(jsonObject,key), ex);
				}
			}
        }
        return defaultValue;
    }
    
    /**
     * Passes catchException as true, so here only unparsable strings are logged, and only at
     * trace.
     */
    public static Long getLong(JSONObject jsonObject,String key, Long defaultValue) {
    	return getLong(jsonObject, key, defaultValue, true);
    }

    public static Long getLong(JSONObject jsonObject,String key) {
    	return getLong(jsonObject, key, null);
    }

	public static Integer getInteger(JSONObject jsonObject,String key,Integer defaultValue,boolean catchException) {
		if(jsonObject != null && jsonObject.has(key)) {
			try {
				return jsonObject.getInt(key);
			}
			catch(JSONException ex) {
				if(!catchException) {
					LOGGER.error(getExceptionMsg(jsonObject,key), ex);
				}
				return defaultValue;
			}
		}
		return defaultValue;
	}
	public static Integer getInteger(JSONObject jsonObject,String key,Integer defaultValue) {
		return getInteger(jsonObject,key,defaultValue,false);
	}
	public static Integer getInteger(JSONObject jsonObject,String key) {
		return getInteger(jsonObject,key,null,false);
	}

	public static int getInt(JSONObject jsonObject,String key,int defaultValue,boolean catchException) {
		if(jsonObject != null && jsonObject.has(key)) {
			try {
				return jsonObject.getInt(key);
			}
			catch(JSONException ex) {
				if(!catchException) {
					LOGGER.error(getExceptionMsg(jsonObject,key), ex);
				}
				return defaultValue;
			}
		}
		return defaultValue;
	}
	public static int getInt(JSONObject jsonObject,String key,int defaultValue) {
		return getInt(jsonObject,key,defaultValue,false);
	}
	/**
	 * Falls back to -1 when the key is absent or unreadable; getInteger(jsonObject, key) gives
	 * null in the same cases.
	 */
	public static int getInt(JSONObject jsonObject,String key) {
		return getInt(jsonObject,key,-1,false);
	}

	public static JSONObject getJSONObject(JSONObject jsonObject,String key) {
		return getJSONObject(jsonObject,key,false);
	}

	/**
	 * Returns null when the key is absent or its value can't be read as an object.
	 */
	public static JSONObject getJSONObject(JSONObject jsonObject,String key,boolean catchException) {
		if(jsonObject != null && jsonObject.has(key)) {
			try {
				return jsonObject.getJSONObject(key);
			}
			catch(JSONException ex) {
				if(!catchException) {
					LOGGER.error(getExceptionMsg(jsonObject,key), ex);
				}
				return null;
			}
		}
		return null;
	}

	public static JSONObject getJSONObjectByIndex(JSONArray jsonArray,int index) {
		// Negative or past-the-end indexes return null without logging.
		if(jsonArray != null && index < jsonArray.length() && index > -1) {
			try {
				return jsonArray.getJSONObject(index);
			}
			catch(JSONException ex) {
				LOGGER.error(getExceptionMsg(jsonArray,index), ex);
			}
		}
		return null;
	}

	/**
	 * Builds one Long per element in order; elements that are neither numbers nor numeric strings
	 * become -1L, e.g. [5, "7", "x"] gives [5, 7, -1].
	 */
	public static Long[] convertToLongsArray(JSONArray array){
		Long[] outValues = new Long[array.length()];
		for (int index = 0; index < outValues.length; index++) {
			outValues[index] = getLongByIndex(array, index, -1L);
		}
		return outValues;
	}

	/**
	 * Same conversion rules as getLong, but here a bad string is logged at error level, and
	 * out-of-range indexes return defaultValue.
	 */
	public static Long getLongByIndex(JSONArray jsonArray,int index,Long defaultValue) {
		if(jsonArray != null && index < jsonArray.length() && index > -1) {
			try {
				Object item = jsonArray.get(index);
				if(item instanceof Number) {
					return ((Number) item).longValue();
				}
				if(item instanceof String) {
					return Long.parseLong((String) item);
				}
			}
			catch (NumberFormatException e) {
				LOGGER.error(getExceptionMsg(jsonArray, index), e);
			}
			catch(JSONException ex) {
				LOGGER.error(getExceptionMsg(jsonArray,index), ex);
			}
		}
		return defaultValue;
	}

	/**
	 * First tries the value as a real JSON array. If that fails, it falls back to getJSONArray,
	 * which parses the stored string as array text, e.g. "[1,2]". The first failure is not logged;
	 * only the fallback's failure is.
	 */
	public static JSONArray getJSONArrayFromString(JSONObject jsonObject, String keyOrJson) {
		JSONArray array = null;
	   	if(jsonObject != null && jsonObject.has(keyOrJson)) {
	   		try {
                array = jsonObject.getJSONArray(keyOrJson);
            } catch (JSONException e) {
	   			// Ignore
            }
            if (array != null) {
                return array;
            }
            array = getJSONArray(jsonObject, keyOrJson);
        }
	   	return array;
	}


	/**
	 * Parses the string stored under key as JSON array text; any lookup or parse failure is logged
	 * and gives null.
	 */
	public static JSONArray getJSONArray(JSONObject jsonObject,String key) {
		if(jsonObject != null && jsonObject.has(key)) {
			try {
				return new JSONArray(jsonObject.getString(key));
			}
			catch(JSONException ex) {
				LOGGER.error(getExceptionMsg(jsonObject,key), ex);
			}
		}
		return null;
	}

	public static JSONArray getJSONArray(String jsonString){
		if(jsonString != null){
			try {
				return new JSONArray(jsonString);
			}
			catch(JSONException ex) {
				LOGGER.error("Failed to parse jsonString",ex);
			}
		}
		return null;
	}

	/**
	 * Stores each element as both key and value, so the map acts as a set of longs: [4, 4, 9]
	 * gives {4=4, 9=9}. On a bad element, the entries added before it are kept and returned.
	 */
	public static Map<Long,Long> getJSONArrayAsMapOfLong(JSONObject jsonObject,String key) {
		Map<Long,Long> map = new ConcurrentHashMap<>();
		if(jsonObject != null && jsonObject.has(key)) {
			try {
				JSONArray jsonList = jsonObject.getJSONArray(key);
				for(int i=0;i<jsonList.length();i++) {
					Long element = jsonList.getLong(i);
					map.put(element, element);
				}
			}
			catch(JSONException ex) {
				LOGGER.error(getExceptionMsg(jsonObject,key), ex);
			}
		}
		return map;
	}

	public static String convertToJSONString(Long value) {
		return value == null ? null : value.toString();
	}


	/**
	 * Embeds the key and the object's full JSON text in the message.
	 */
	private static String getExceptionMsg(JSONObject jsonObject,String key){
		return String.format("Exception in extracting key[%s] from json object:%s", key,jsonObject);
	}

	private static String getExceptionMsg(JSONArray jsonArray,int index){
		return String.format("Exception in extracting entry[%d] from jsonArray object:%s", index,jsonArray);
	}
}
