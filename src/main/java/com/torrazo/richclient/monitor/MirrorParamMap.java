/*
 * Holds named MirrorValue entries and keeps a list of names changed since the last toXml call, so
 * toXml sends only that delta: each changed name becomes a param element with the value's own
 * attributes, or removed="Y". put and remove record the change, while putParam lets the caller
 * store without recording it. Parsing reads the tokenizer's current tags: a root tag leads into
 * parseParams, which stores values without recording them, and the closing root tag clears the
 * change list. Subclasses set rootTag and supply newValue.
 */
package com.torrazo.richclient.monitor;

import com.torrazo.richclient.ClientContext;
import com.torrazo.util.Logger;
import com.torrazo.xml.XmlTokenizer;

import java.util.ArrayList;

public abstract class MirrorParamMap<TValue extends MirrorValue> extends KeyedMap<TValue> {

    protected String rootTag; //the name of the elemet (the root of the state)
    protected ArrayList<String> changedNames;

    public MirrorParamMap()
    {
        changedNames = new ArrayList<String>();
    }

    public final void putParam(String name, TValue value, boolean trackChange)    
    {
        // The contains check keeps each name once, so a name changed twice is sent once with its
        // latest value.
        if (trackChange && !changedNames.contains(name)) {
            changedNames.add(name);
        }   
        super.put(name, value);
    }
    
    @Override
    public void put(String name, TValue value)
    {
        if (!changedNames.contains(name)) {
            changedNames.add(name);
        }   
        super.put(name, value);
    }
    
    @Override
    public void remove(String name)
    {
        if (!changedNames.contains(name)) {
            changedNames.add(name);
        }   
        super.remove(name);
    }

    /**
     * creates a string representation of this object's state by including only the delta since the last call to this method
     */
    public Object getValue(String name)
    {
        return get(name);
    }

    public final String toXml()
    {
        StringBuilder sb = new StringBuilder();

        // When nothing changed the result is an empty string, not an empty root element.
        if (changedNames.size() > 0)
        {
            sb.append("<" + rootTag + ">");
            for (String name: changedNames)
            {
                sb.append("<param name=\"" + XmlTokenizer.escape(name) + "\" ");
                // A name missing from the map was removed since the last call, so it is written
                // with removed="Y".
                if (map.containsKey(name)) {
                    sb.append(map.get(name).mirrorToXml());    
                }
                else
                {
                    sb.append("removed=\"Y\"");
                }
                sb.append("/>");
            }
            sb.append("</" + rootTag + ">");
        }

        // Clearing here makes the next call start a fresh delta, whether or not anything was
        // written.
        changedNames.clear();

        return sb.toString();
    }

    public final void parseAll()
    {
        while (parseTag(ClientContext.getInstance().getTokenizer().getTagName(), ClientContext.getInstance().getTokenizer()));
    }

    public final boolean parseTag(String tag, XmlTokenizer tokenizer)
    {
        if (tag == null) {
            return false;    
        }

        if (tag.equals(rootTag))
        { 
            tokenizer.skipTag();
            parseParams(tokenizer);
            return true;                         
        }                
        
        if (tag.equals("/" + rootTag))
        {
            // Clears every pending change, including ones recorded before parsing began.
            changedNames.clear();
            tokenizer.skipTag();
            return false;
        }

        Logger.getInstance().write("There is no such tag in MirrorPrmMap.mirrorFromXML(): " + tag);
        return false;
    }

    public final void parseParams(XmlTokenizer tokenizer)
    {
        String tag = tokenizer.getTagName();

        while (tag.equals("param"))
        {
            // indexOf finds the attribute and adding 4 + 2 steps over name, the equals sign and
            // the opening quote, so the position lands on the first character of the name.
            int nameFound = tokenizer.getXml().indexOf("name=\"", tokenizer.getPosition()) + "name".length() + 2;
            tokenizer.setPosition(nameFound);
            int nameEndPos = tokenizer.getXml().indexOf("\"", nameFound);
            String paramName = tokenizer.readChars(nameEndPos).trim();
            tokenizer.setPosition(nameEndPos);

            TValue value = newValue();
            // initFromXml reads the value's attributes and reports what to do: OK stores under the
            // parsed name, TOUPPER under its upper-case form, DELETE removes it, and FAILED leaves
            // the map unchanged.
            switch (value.initFromXml(paramName, tokenizer))
            {
            case OK:
                map.put(paramName, value);
                break;
            case TOUPPER:
                map.put(paramName.toUpperCase(), value);
                break;
            case DELETE:
                map.remove(paramName);
                break;
            default:
                break;
            }

            tokenizer.skipTag();
            tag = tokenizer.getTagName();
        }
    }

    protected abstract TValue newValue();
}
