/*
 * Keeps a list of values per key: add appends to the key's Vector, creating it on first use, get
 * copies that list into a new array or returns null for an unknown key, and remove drops every
 * value for the key at once.
 */
package com.caltarex.sms.toolkit;

import java.util.Hashtable;
import java.util.Vector;

public class Multimap
{
    private Hashtable hashtable;

    public Multimap()
    {
        hashtable = new Hashtable();
    }

    public void clear()
    {
        hashtable.clear();
    }

    public void add(Object key, Object data)
    {
        if (hashtable.containsKey(key))
            ((Vector)hashtable.get(key)).addElement(data);
        else
        {
            Vector v = new Vector();
            v.addElement(data);
            hashtable.put(key, v);
        }
    }

    public Object[] get(Object key)
    {
        if (hashtable.containsKey(key))
        {
            Vector v = (Vector)hashtable.get(key);
            return v.toArray();
        }
        else
            return null;
    }

    public boolean remove(Object key)
    {
        if(hashtable.remove(key)!=null)
         return true;
        else
         return false;
    }
}
