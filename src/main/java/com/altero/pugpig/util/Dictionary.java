package com.altero.pugpig.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A string-keyed map that UserDefaults can store. After a round trip through UserDefaults every
 * value reads back as an ArrayList of what was stored.
 */
public class Dictionary
{
    public final Map<String, Object> map = new LinkedHashMap<>();

    public Object objectForKey(String key)
    {
        return map.get(key);
    }

    public void setObject(Object value, String key)
    {
        map.put(key, value);
    }

    public void removeObjectForKey(String key)
    {
        map.remove(key);
    }

    public Set<String> allKeys()
    {
        return map.keySet();
    }
}
