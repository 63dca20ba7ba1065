package it.sellatec.ellips.capi.util.ini;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;

/**
 * Holds named sections, each held as an IniSerializableObject, and writes them back as text lines
 * ending in CR LF.
 */
public class IniFile {

	// The loggger
	private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	
	/**
	 * Maps section name to object. As a HashMap it keeps no order, so store() and the list methods
	 * emit sections in no fixed order.
	 */
	HashMap<String, IniSerializableObject> objects = new HashMap<String, IniSerializableObject>();


	/**
	 * Parses the bytes as ISO-8859-1 lines. Lines before the first "[" header are ignored, and
	 * lines without "=" are dropped. Each section comes from objClass.newInstance(), so objClass
	 * needs an accessible no-arg constructor. A repeated section name replaces the earlier one.
	 */
	public void load(byte[] in, Class<? extends IniSerializableObject> objClass) throws UnsupportedEncodingException, InstantiationException, IllegalAccessException {

		// File is empty return
		if (in.length == 0)
			return;

		HashMap<String, String> currProperties = new HashMap<String,String>(); 
		boolean inObject = false;
		String currObject = null;
		int eolIdx = 0;
		int startIdx = 0;
		String currContBuf = null; 

		// indexOfLineEnd stops at either CR or LF, so "\r\n" gives one line ending at the CR, then
		// a zero-length step at the LF.
		while ((eolIdx = indexOfLineEnd(in, startIdx)) != -1)
		// For each line 
		{
			String currLine;

			// A zero-length span at an LF is the tail of CR LF (or a blank LF line) and is
			// skipped. A zero-length span at a CR becomes an empty line, which also ends a pending
			// continuation.
			if (eolIdx != startIdx)
				currLine = new String(in, startIdx, eolIdx - startIdx, "ISO8859_1"); 
			else
				if (in[startIdx] != '\n')
					currLine = "";
				else
				{
					startIdx = eolIdx + 1;
					continue;
				}

			// If line ends with \, it is a \ and a \n char
			// We will append the char in the contBuf
			if (currLine.endsWith("\\")) {
				String tmpLine= currLine.substring(0, currLine.length() - 1);
				// contBuf is null, it is initialized
				if (currContBuf == null)
					currContBuf = "";
				currContBuf += tmpLine  + '\r' + '\n';
				startIdx = eolIdx + 1;
				continue;
			}
			else
				// If there is a value in the buf, merge with the current line 
				// and reset the buffer
				if (currContBuf != null) {
					currLine = currContBuf + currLine;
					currContBuf= null;
				}

			// Pass comments
			if (currLine.length() == 0 || currLine.startsWith("#") ||
					currLine.startsWith(";")) {
				startIdx = eolIdx + 1;
				continue;
			}
			// If we found a new section
			else if (currLine.startsWith("[")) { 				
				// This is not the first section, store current
				if (currObject != null) {
					IniSerializableObject obj = (IniSerializableObject)objClass.newInstance();
					obj.initAsStringHashMap(objects, currObject, currProperties);
					// The map key is the object's own getID(), not necessarily the header text.
					if(currObject!=obj.getID())
						currObject=obj.getID();
					objects.put(currObject, obj);
				}

				// Drops the first and last character, so the header is assumed to end with "]":
				// "[ab]" gives "ab".
				currObject = currLine.substring(1, currLine.length() - 1);
				currProperties = new HashMap<String, String>(); 

				// This is a new section
				inObject = true;
			}
			else if (inObject) {
				// Constains a '=' char
				int eqIdx = currLine.indexOf("=");
				if (eqIdx != -1) {
					// If nothing is at the right of the '=' char 
					// RHS value is "";
					String value;
					// "key=" gives an empty value. Only the first "=" splits, so values may
					// contain "=".
					if (currLine.length() <= eqIdx + 1)
						value = "";
					else
						// if something follows equal is put in value
						value = currLine.substring(eqIdx + 1, currLine.length());
					// Nothing is trimmed: "a = b" stores key "a " with value " b".
					currProperties.put(currLine.substring(0, eqIdx), value);
				}
			}
			startIdx = eolIdx + 1;
		}

		// We are at the end of the config file and curr object is not null,
		// store it sinche there isn't another section.
		if (currObject != null) {
			IniSerializableObject obj = (IniSerializableObject)objClass.newInstance();
			obj.initAsStringHashMap(objects, currObject, currProperties);
			if(currObject!=obj.getID())
				currObject=obj.getID();
			objects.put(currObject, obj);
		}
	}

	/**
	 * Replaces the contents of out with every section. Only CR LF pairs inside values are escaped.
	 */
	public void store(ByteArrayOutputStream out) throws IOException {

		// Clears anything already in out, so the result holds exactly this file.
		out.reset();

		// Line separator
		char[] endOfLineChars = { '\r', '\n' };
		String separator = new String(endOfLineChars);

		// Write all strings
		for(Map.Entry<String, IniSerializableObject> entry : objects.entrySet()) {

			writeLine(out, '[' + entry.getKey() + ']');	
			
			HashMap<String,String> obj=entry.getValue().getAsStringHashMap();
			// For each object property
			for (Map.Entry<String, String> property : obj.entrySet())
			{
				
				String currStringValue= property.getValue();
				// Escape string if contains line breaks.
				if ( currStringValue.indexOf(separator) != -1) 	
					currStringValue = escapeLineBreaks(currStringValue);

				writeLine(out, property.getKey() + '=' + currStringValue);
			}
		}
		// Closing a ByteArrayOutputStream has no effect; callers still read it with toByteArray().
		out.close();
	}
	
	/**
	 * Set an iniSerializable Object replacing the previous one if exists 
	 * @param objectName and object 
	 */
	public void setObject(String objectName,IniSerializableObject object)
	{
		objects.put(objectName,object);
	}

	/**
	 * Set a String Property value replacing an existing one or adding the HashMap with property key value pair and objectName
	 * @param objectName,key,value
	 */
	public void setProperty(String objectName,String key, String value)
	{
		// A missing section is always created as IniStringHashMap, whatever class load() used.
		IniSerializableObject obj;
		// if objectName exist gets object 
		if (objects.containsKey(objectName)) {
			obj= objects.get(objectName);
			obj.put(key, value);
			objects.put(objectName,obj);	
		}
		else //creates a new IniStringHashMap with objectName and a property value
		{
			obj=new IniStringHashMap();
			obj.put(key, value);
			objects.put(objectName, obj);	 
		}
	}

	/**
	 * Get the list of objects
	 * @return
	 */
	public String[] getObjectList2()
	{
		// Names come out in HashMap order.
		if (objects.size() <= 0)
			return new String[0];

		int i = 0;
		String[] list = new String[objects.size()];
		for(Map.Entry<String, IniSerializableObject> entry : objects.entrySet())
			list[i++] = entry.getKey();

		return list;
	}

	/**
	 * Get the list of objects with a certain property
	 * @param key 
	 * @param value
	 * @return
	 */
	public String[] getObjectList2(String key,String value)
	{
		if (objects.size() <= 0)
			return new String[0];

		Vector<String> objList=new Vector<String>();
		for(Map.Entry<String, IniSerializableObject> entry : objects.entrySet()) {
			String currProp=this.getProperty(entry.getKey(),key);
			// value must be non-null. Sections without the key never match.
			if((value).equals(currProp))
				objList.addElement(entry.getKey());
		}

		String[] list = new String[objList.size()];
		for(int i=0;i<objList.size();i++) {
			list[i] = objList.elementAt(i);
		}
		return list;
	}

	/**
	 * Get the object
	 * @param objectName 
	 * @return
	 */
	public IniSerializableObject getObject(String objectName)
	{
		return objects.get(objectName);
	}

	/**
	 * Get the property value
	 * @param objectName 
	 * @param key
	 * @return
	 */
	public String getProperty(String objectName, String key)
	{
		IniSerializableObject obj= objects.get(objectName);
		if(obj==null)
			return null;
		else
			return obj.getIniPropertyStringValue(key);
	}

	/**
	 * Get Keys property
	 * @param objectName
	 * @return
	 */
	public Enumeration getPropertyKeyList(String objectName)
	{
		Hashtable obj= (Hashtable) objects.get(objectName);
		if(obj==null)
			return null;
		else
			return obj.keys();
	}

	/**
	 * Get Elements property
	 * @param objectName
	 * @return
	 */
	public Enumeration getPropertyList(String objectName)
	{
		Hashtable obj= (Hashtable) objects.get(objectName);
		if(obj==null)
			return null;
		else
			return obj.elements();
	}

	/**
	 * Remove the property
	 * @param objectName
	 * @param key
	 * @return removed value
	 */
	public String removeProperty(String objectName,String key)
	{
		IniSerializableObject obj= objects.get(objectName);	
		Object propertyRemoved=null;

		if(obj==null)
			return null;
		else
			if ((propertyRemoved=obj.remove(key))==null) {
				return null;
			}
			else {
				objects.put(objectName,obj);
				return propertyRemoved.toString();
			}
			
					
	}

	/**
	 * Remove the object
	 * @param objectName
	 * @return true if removed successfully
	 */
	public boolean removeObject(String objectName)
	{
		if ((objects.remove(objectName))==null)
			return false;
		else
			return true;
	}
	
	/**
	 * Rename the iniSerializableObject
	 * @param oldObjectName,newObjectName
	 * @return
	 */
	public boolean renameObject(String oldObjectName,String newObjectName)
	{
		IniSerializableObject obj= objects.get(oldObjectName);
		if(obj==null)
			return false;
		else
		// set the new object name and removing the old one
		{
			// Overwrites any section already named newObjectName.
			if (oldObjectName == null ? newObjectName == null : oldObjectName.equals(newObjectName))
				return true;
			objects.put(newObjectName, obj);
			if(removeObject(oldObjectName))
				return true;
			else return false;	
		}
	}

	/**
	 * return true if the object Exists else false
	 * @param objectName
	 * @return
	 */
	public boolean containsObject(String objectName)
	{
		return objects.containsKey(objectName);
	}

	
	/**
	 * return true if the property Exists else false
	 * @param key
	 * @return
	 */
	public boolean containsProperty(String key,String value)
	{
		if (objects.size() <= 0)
			return false;

		String currProp;
		for(Map.Entry<String, IniSerializableObject> entry : objects.entrySet()) {
			currProp=entry.getValue().getIniPropertyStringValue(key);
			// value must be non-null.
			if(currProp!=null&&value.equals(currProp))
				return true;
		}
		
		return false;
	}
	
	
	/**
	 * Puts a backslash before each CR that starts a CR LF pair: "a\r\nb" becomes "a\" CR LF "b",
	 * which load() reads back as a continuation. temp is twice the input length because at most
	 * one char is added per input char.
	 */
	private static String escapeLineBreaks(String str) {

		int curr_pos = 0;
		char[] strChar = str.toCharArray();
		char[] temp = new char[2 * strChar.length];

		for (int i=0; i < strChar.length; i++, curr_pos++) {
			if (strChar[i] == '\r' && strChar[i+1] == '\n') {
				temp[curr_pos] = '\\';
				curr_pos ++;
				temp[curr_pos] = strChar[i];
			} else {
				temp[curr_pos] = strChar[i];
			}
		}
		return new String(temp,0,curr_pos);
	}

	/**
	 * Returns the index of the next CR or LF from position. If the last line has no terminator it
	 * returns data.length, and once position reaches the end it returns -1.
	 */
	private static int indexOfLineEnd(byte[] data, int position) {

		for (int i=position; i < data.length; i++) {
			if (data[i]=='\r' || data[i]=='\n')
				return i;
		}
		if (position >= data.length)
			return -1;
		else
			return data.length;
	}


	/**
	 * The encoding is whatever Util.getBytes uses. A CapiException is rethrown as an IOException.
	 */
	private static void writeLine(ByteArrayOutputStream  out, String line) throws IOException {
		byte[] bytes;
		try {
			bytes = Util.getBytes(line);
		} catch (CapiException e) {
			logger.debug(e.getMessage(), e);
			throw new IOException(e.getMessage());
		}
		out.write(bytes,0,bytes.length);
		out.write('\r');
		out.write('\n');
	}
}
