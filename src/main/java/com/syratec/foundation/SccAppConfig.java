package com.syratec.foundation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * Provides access to application configuration settings.  The settings
 * are held as key/value pairs and can be read back as typed values.
 */
public class SccAppConfig extends HashMap<String, Object> {
	private static final long serialVersionUID = 6251765662280285153L;

	/**
	 * Gets the {@link Double} representation of the property using the specified key.
	 * 
	 * @param key The property key that provides a dereferencing mechanism for property elements
	 * @return The double representation of the property value; 0 if empty or not found
	 */
	public double getDouble(String key) throws NumberFormatException {
		// Null and "" both count as empty. Any other value must be a String, or the cast throws
		// ClassCastException; a nested map is one such value.
		Object obj = get(key);
		return StringUtils.isEmpty(obj) ? 0.0 : Double.parseDouble((String)obj);
	}
	
	/**
	 * Gets the {@link Double} representation of the property using the specified key
	 * 
	 * @param key The property key that provides a dereferencing mechanism for property elements
	 * @param defValue The default value, if the property could not be found
	 * @return The double representation of the property value; 0 empty but the property exists
	 */
	public double getDouble(String key, double defValue) throws NumberFormatException {
		// A key that is present with an empty value yields 0, not defValue. defValue applies only
		// when the key is absent.
		if (containsKey(key)) {
			Object obj = get(key);
			return StringUtils.isEmpty(obj) ? 0.0 : Double.parseDouble((String)obj);
		}
		return defValue;
	}
	
	/**
	 * Gets the {@link String} representation of the property using the specified key.
	 * 
	 * @param key The property key that provides a dereferencing mechanism for property elements
	 * @return The string representation of the property value; empty string if empty or not found
	 */
	public String getString(String key) {
		Object obj = get(key);
		return StringUtils.isEmpty(obj) ? "" : (String)obj;
	}
	
	/**
	 * Gets the {@link String} representation of the property using the specified key.
	 * 
	 * @param key The property key that provides a dereferencing mechanism for property elements
	 * @param defValue The default value, if the property could not be found
	 * @return The string representation of the property value; empty string if empty but the property exists
	 */
	public String getString(String key, String defValue) {
		// As with the numeric getters, an empty value that is present returns "", not defValue.
		if (containsKey(key)) {
			Object obj = get(key);
			return StringUtils.isEmpty(obj) ? "" : (String)obj;
		}
		return defValue;
	}
	
	/**
	 * Gets the {@link Integer} representation of the property using the specified key.
	 * 
	 * @param key The property key that provides a dereferencing mechanism for property elements
	 * @return The integer representation of the property value; 0 if empty or not found
	 * @throws NumberFormatException The property is not convertible to an integer
	 */
	public int getInt(String key) throws NumberFormatException {
		Object obj = get(key);
		// Unlike parseDouble, parseInt does not trim, so " 5" throws NumberFormatException.
		// "2147483648" overflows int and also throws.
		return StringUtils.isEmpty(obj) ? 0 : Integer.parseInt((String)obj);
	}
	
	/**
	 * Gets the {@link Integer} representation of the property using the specified key.
	 * 
	 * @param key The property key that provides a dereferencing mechanism for property elements
	 * @param defValue The default value, if the property could not be found
	 * @return The integer representation of the property value; 0 if empty but the property exists
	 * @throws NumberFormatException The property is not convertible to an integer
	 */
	public int getInt(String key, int defValue) throws NumberFormatException {
		if (containsKey(key)) {
			Object obj = get(key);
			return StringUtils.isEmpty(obj) ? 0 : Integer.parseInt((String)obj);
		}
		return defValue;
	}
	
	/**
	 * Gets the {@link Long} representation of the property using the specified key.
	 * 
	 * @param key  The property key that provides a dereferencing mechanism for property elements
	 * @return The long representation of the property value; 0 if empty or not found
	 * @throws NumberFormatException The property is not convertible to a long
	 */
	public long getLong(String key) throws NumberFormatException {
		Object obj = get(key);
		// Values outside the long range, such as "9223372036854775808", throw
		// NumberFormatException.
		return StringUtils.isEmpty(obj) ? 0 : Long.parseLong((String)obj);
	}
	
	/**
	 * Gets the {@link Long} representation of the property using the specified key.
	 * 
	 * @param key  The property key that provides a dereferencing mechanism for property elements
	 * @param defValue The default value, if the property could not be found
	 * @return The long representation of the property value; 0 if empty but the property exists
	 * @throws NumberFormatException The property is not convertible to a long
	 */
	public long getLong(String key, long defValue) throws NumberFormatException {
		if (containsKey(key)) {
			Object obj = get(key);
			return StringUtils.isEmpty(obj) ? 0 : Long.parseLong((String)obj);
		}
		return defValue;
	}
	
	/**
	 * Gets the {@link Boolean} representation of the property using the specified key.
	 * 
	 * @param key  The property key that provides a dereferencing mechanism for property elements
	 * @return The boolean representation of the property value; false if empty or not found
	 */
	public boolean getBoolean(String key) {
		Object obj = get(key);
		// parseBoolean never throws. Only "true", in any case, gives true, so "yes" or "1" read as
		// false.
		return StringUtils.isEmpty(obj) ? false : Boolean.parseBoolean((String)obj);
	}
	
	/**
	 * Gets the {@link Boolean} representation of the property using the specified key.
	 * 
	 * @param key  The property key that provides a dereferencing mechanism for property elements
	 * @param defValue The default value, if the property could not be found
	 * @return The boolean representation of the property value; false if empty but the property exists
	 */
	public boolean getBoolean(String key, boolean defValue) {
		if (containsKey(key)) {
			Object obj = get(key);
			return StringUtils.isEmpty(obj) ? false : Boolean.parseBoolean((String)obj);
		}
		return defValue;
	}
	
	/**
	 * Gets the {@link List} of integer values using the specified key.  The
	 * comma-delimited list of property values will be converted to the corresponding 
	 * integer values.
	 * 
	 * @param key The property key that provides a dereferencing mechanism for property elements
	 * @param defValue The default value, if the property could not be found
	 * @return The list of integer values if found; an empty list if property exist but value is empty
	 * @throws NumberFormatException The property is not convertible to a list of integers
	 */
	public List<Integer> getIntList(String key, List<Integer> defValue) {
		if (containsKey(key))  {
			Object obj = get(key);
			if (StringUtils.isEmpty(obj)) {
				// This empty list is immutable, unlike the list built below.
				return Collections.emptyList();
			}
			
			List<Integer> list = new ArrayList<Integer>();
			String   values    = (String)obj;
			// Only space characters are removed, not tabs: "1, 2 ,3" gives [1, 2, 3]. split drops
			// a trailing comma, but a leading or doubled comma leaves "", and parseInt throws.
			String[] valuesArray = values.replaceAll(" ", "").split(",");
			for (String i : valuesArray) {
				list.add(Integer.parseInt(i));
			}
			return list;
		}
		return defValue;
	}
	
	/**
	 * Gets the {@link List} of string values using the specified key.  The
	 * comma-delimited property value is split into its values with spaces removed.
	 * 
	 * @param key The property key that provides a dereferencing mechanism for property elements
	 * @param defValue The default value, if the property could not be found
	 * @return The list of string values if found; an empty list if property exist but value is empty
	 */
	public List<String> getStringList(String key, List<String> defValue) {
		if (containsKey(key))  {
			Object obj = get(key);
			if (StringUtils.isEmpty(obj)) {
				return Collections.emptyList();
			}
			
			List<String> list = new ArrayList<String>();
			String   values    = (String)obj;
			// Spaces inside a value are removed too: "a b, c" gives ["ab", "c"]. Trailing empty
			// entries are dropped, so "a,," gives ["a"], while ",a" gives ["", "a"].
			String[] valuesArray = values.replaceAll(" ", "").split(",");
			for (String i : valuesArray) {
				list.add(i);
			}
			return list;
		}
		return defValue;
	}
	
	/**
	 * Gets the {@link Object} using the specified key.
	 * 
	 * @param key  The property key that provides a dereferencing mechanism for property elements
	 * @return The object for the given key if the property exists; null otherwise
	 */
	public Object getObject(String key) {
		return get(key);
	}
	
	/**
	 * Gets the {@link Object} using the specified key.
	 * 
	 * @param key  The property key that provides a dereferencing mechanism for property elements
	 * @param defValue The default value, if the property could not be found
	 * @return The object for the given key if the property exists; the default value otherwise
	 */
	public Object getObject(String key, Object defValue) {
		// A key mapped to null returns null here, not defValue.
		return getOrDefault(key, defValue);
	}
	
	 /**
	  * Gets a child element as a HashMap using the specified property key.
	  * @param key The property key used to find the associated value.  The value must be a child node that can be
	  * represented as in a {@link HashMap}.
	  * @return  The primitive values associated with the child elements
	  */
	 public SccAppConfig getHMObject(String key) {
		  // Returns a shallow copy. Top-level entries are copied, but nested maps and lists are
		  // shared with the original configuration.
		  Object object = get(key);
		  if (object == null)
			   return null;
		  
		  // Any HashMap subclass is accepted. Another Map type, or any non-map value, ends in the
		  // RuntimeException below.
		  if (object instanceof HashMap) {
			  @SuppressWarnings("unchecked")
			  Map<String, Object> hmObj = (HashMap<String, Object>)object;
			  SccAppConfig sccAppCfg = new SccAppConfig();
			  // The read-only view does not carry over, so the returned copy is mutable.
			  sccAppCfg.putAll(Collections.unmodifiableMap(hmObj));
			  return sccAppCfg;
		  }
		  throw new RuntimeException(String.format("SccAppConfig[%s] is not an object", key));
	 }	
}
