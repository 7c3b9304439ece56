/*
 * Node of a lookup tree carrying display text, a key and a default flag; DEFAULT is a shared
 * default node with an empty key and no text.
 */
package com.torrazo.richclient.monitor;

import com.torrazo.richclient.ClientContext;

/**
 * Lookup Node
 */
public class LookupNode extends TreeNode  {

    public static LookupNode DEFAULT = new LookupNode();

    private String text = null;
    private boolean isDefault;
    private String key; 
    
    public LookupNode()
    {
        this.isDefault = true;
        this.key = "";
    }

    public LookupNode(TreeNode parent)
    {
        super(parent);
        // A child takes the parent's default flag and text; its key stays null.
        this.isDefault = parent.isDefault();
        text = parent.getText();
    }
    
    public LookupNode(String key)
    {
        this.isDefault = false;
        this.key = key;
        // The text is the ClientContext property named by the key.
        text = ClientContext.getInstance().getProperty(key);
    }

    public LookupNode(String str, TreeNode parent)
    {
        super(parent);
        this.isDefault = false;
        this.text = str;
    }

    @Override
    public boolean isDefault()
    {
        return (isDefault);
    }

    @Override
    public String getText()
    {
        return text;
    }

    @Override
    public Object getKey()
    {
        return key;
    }
}
