/*
 * Supplies the interface's string lookup for map-based sections: the value's toString, or null
 * when the key is absent or mapped to null.
 */
package it.sellatec.ellips.capi.util.ini;

import java.util.HashMap;

public abstract class IniHashMap<V> extends HashMap<String,V> implements IniSerializableObject{
	
	@SuppressWarnings("unchecked")
	public String getIniPropertyStringValue(String key)
	{
		Object obj= (Object)get(key);
		if(obj!=null)
			return obj.toString();
		return null;
	}
}
