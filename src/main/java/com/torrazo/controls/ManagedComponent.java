package com.torrazo.controls;

import com.torrazo.view.ComponentOwner;
import com.torrazo.view.ViewWrapper;

public class ManagedComponent extends ViewWrapper {
    public int stateFlags;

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

    protected ManagedComponent()
    {
        super(null);
    }
}
