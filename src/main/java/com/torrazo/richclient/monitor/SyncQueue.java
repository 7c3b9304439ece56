/*
 * First-in, first-out list whose add and poll lock on this object; poll removes from the front and
 * returns null when the list is empty.
 */
package com.torrazo.richclient.monitor;

import java.util.ArrayList;

public class SyncQueue<T> {
    private ArrayList<T> data;

    public SyncQueue()
    {
        data = new ArrayList<T>();
    }

    public final Object poll()
    {
        Object res = null;
        synchronized (this)
        {
            if (data.size() > 0)
            {
                res = data.get(0);
                data.remove(0);
            }
        }
        return(res);
    }
    
    public final void add(T t)
    {
        synchronized (this)
        {
            data.add(t);
        }
    }
    
    public final boolean isEmpty()
    {
        // isEmpty and size read the list without taking the lock.
        return data.isEmpty();
    }

    public final int size()
    {
        return data.size();
    }
}
