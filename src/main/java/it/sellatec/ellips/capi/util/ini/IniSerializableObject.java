/*
 * IniFile relies on this contract: load fills a fresh instance with initAsStringHashMap and keys
 * it by getID, and store writes getAsStringHashMap's entries.
 */
package it.sellatec.ellips.capi.util.ini;

import java.util.HashMap;

public interface IniSerializableObject{
	public void initAsStringHashMap(HashMap<String,IniSerializableObject> objects, String id, HashMap<String,String> props);
	public void put(String key,Object value);
	public Object remove(String key);
	public HashMap<String,String> getAsStringHashMap();
	public String getIniPropertyStringValue(String key);
	public String getID();
}
