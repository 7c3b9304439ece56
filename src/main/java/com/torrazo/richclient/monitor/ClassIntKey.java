package com.torrazo.richclient.monitor;

/*
 * this objec has a role of a mixed key type that can serve both for storing
 * Pages and for Controls
 */
public class ClassIntKey {

	private Class type;
	private int id;
    
    public ClassIntKey(Class type, int id)
    {
        super();

        this.type = type;
        this.id = id;
    }
    
    /**
     * The key combines id and type. Equal keys compare the class by identity, so a subclass does
     * not match its superclass.
     */
    @Override
    public int hashCode()
    {
        int hashcode = 23;
        hashcode = hashcode * 37 + Integer.valueOf(id).hashCode();
        hashcode = hashcode * 37 + type.hashCode();

        return(hashcode);
    }

    @Override
    public boolean equals(Object obj)
    {
        // A null or a non-ClassIntKey object is never equal.
        ClassIntKey tk = obj instanceof ClassIntKey ? (ClassIntKey) obj : null;

        if (tk == null) {
            return false;    
        }
        
        return tk.type == type && tk.id == id;
    }

    @Override
    public String toString() {
        String s = "{" + type + "," + id + "}";
        return s;
    }
	
}
