/*
 * Holds one INI section as a map of String values, whose id is set only by initAsStringHashMap.
 */
package it.sellatec.ellips.capi.util.ini;

import java.util.HashMap;
import java.util.Map;

public class IniStringHashMap extends IniHashMap<String> {
	private String id;
	
	public IniStringHashMap() {
		super();
	}
	
	/**
	 * Clears the map first, so a reused instance keeps no old keys; the objects argument is not
	 * used.
	 */
	@SuppressWarnings("unchecked")
	public void initAsStringHashMap(HashMap<String,IniSerializableObject> objects, String id, HashMap<String,String> props) {
		clear();
		
		for (Map.Entry<String,String> el : props.entrySet())
			put(el.getKey(), el.getValue());		
		
		this.id=id;
	}
	
	public void put(String key, Object value) {
		super.put(key, value.toString());
	}
	
	public Object remove(String key) {
		return ((HashMap<String, String>) this).remove(key);
	}
	
	/**
	 * Returning this means IniFile.store writes the live entries, not a snapshot.
	 */
	public HashMap<String, String> getAsStringHashMap() {
		// the object is already an string hashmap
		return this;
	}

	public String getID() {
		return id;
	}
}
