/*
 * Wraps a HashMap from names to values, which allows null values; subclasses reach the map field
 * directly.
 */
package com.torrazo.richclient.monitor;

import java.util.HashMap;

public class KeyedMap<TValue> {

    protected HashMap<String, TValue> map; //Can't use Hashtable, since it enforces not null TValue type

    public KeyedMap()
    {
        map = new HashMap<String, TValue>();
    }

    public TValue get(String name)
    {
        // get returns null both for a missing name and for a name stored with null.
        if (map.containsKey(name)) {
            return(map.get(name));    
        }
        return null;
    }

    public void put(String name, TValue value)
    {
        map.put(name, value);
    }
    
    public void remove(String name)
    {
        map.remove(name);
    }
}
