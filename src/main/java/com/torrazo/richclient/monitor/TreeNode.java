package com.torrazo.richclient.monitor;

/**
 * Node that keeps only a link to its parent. The root has a null parent.
 */
public abstract class TreeNode {

    private TreeNode parent;
    
    public TreeNode getParent()
    {
        return parent;
    }
    
    public TreeNode(TreeNode parent) 
    {
        this.parent = parent;
    }

    public TreeNode()
    {
        this.parent = null;
    }

    public abstract boolean isDefault();
    public abstract String getText();
    public abstract Object getKey();

    /**
     * A default node stands for a lookup that found nothing to report, that is, a success.
     */
    public boolean isSuccess()
    {
        return isDefault();
    }
}
