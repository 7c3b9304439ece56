package com.torrazo.controls;

import android.view.View;
import android.view.ViewGroup;

import com.torrazo.view.ComponentOwner;
import com.torrazo.view.ViewWrapper;

public class ManagedComponent extends ViewWrapper implements EditableComponent {
    public int stateFlags;

    private Callback columnInfo;

    public ComponentOwner owner;

    // Life cycle methods
    @Override
    public void release() {
      super.release();
      setCallback(null);
      owner = null;
    }

    public void setCallback(Callback object) {
    }    

    /**
     * The header item of the column the component edits a cell of.
     */
    public Callback getColumnInfo() {
        return columnInfo;
    }

    public void setColumnInfo(Callback columnInfo) {
        this.columnInfo = columnInfo;
    }

    /**
     * Takes the component's view out of its parent (the row it was bound in).
     */
    @Override
    public void detach() {
        View v = getView();
        if (v != null && v.getParent() instanceof ViewGroup)
            ((ViewGroup) v.getParent()).removeView(v);
    }

    protected ManagedComponent()
    {
        super(null);
    }
}
