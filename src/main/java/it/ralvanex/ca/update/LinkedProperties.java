package it.ralvanex.ca.update;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Properties;

/**
 * This class preserves the key order when storing the configuration
 */
public class LinkedProperties extends Properties
{

    /**
     * Keeps keys in their first-insertion order. Properties.store enumerates the keys through
     * keys(), so the saved file follows this order.
     */
    private final LinkedHashSet<Object> orderedKeys = new LinkedHashSet<Object>();

    @Override
    public Enumeration<Object> keys()
    {
        return Collections.enumeration(orderedKeys);
    }

    @Override
    public Object put(Object key, Object value)
    {
        // Adding a key again keeps its original position. Only the value is replaced.
        orderedKeys.add(key);// if any will be overrode
        return super.put(key, value);
    }

}
