/*
 * Base for objects that own a view and create child views for runtime controls. The constructor
 * makes sure the view has a ViewTag and stores itself as the tag's handler, so the tag leads back
 * to this object. Subclasses supply the record wrapper that clearSelection releases from the
 * parent group's tag.
 */
package com.torrazo.unipaas.gui.low;

import android.view.View;
import android.view.ViewGroup;

import com.torrazo.view.ViewWrapper;
import com.torrazo.richclient.control.Control;
import com.torrazo.unipaas.gui.GuiEnums;

public abstract class ControlHandler
{
    protected ControlDataStore registry;
    protected long itemId;

    public View view;
    public ViewGroup parentGroup;
    public ControlKey binding;


    public ControlHandler(View view)
    {
        this.registry = ControlDataStore.getInstance();

        this.view = view;
        // A view without a tag gets one from ViewUtils.initTag before the handler is stored; the
        // cast then requires the tag to be a ViewTag.
        if (view.getTag() == null)
            ViewUtils.initTag(view);
        ((ViewTag)view.getTag()).setHandler(this);
    }


    public View createChild(Control model)
    {
        return createChildView(model, model.getCreateType());
    }

    public View createChildView(Control model, GuiEnums.UiCommand command)
    {
        //create control
        View child = (View) ViewUtils.createControl(command, view, model);
        // A null from ViewUtils.createControl is returned as is, before any tag is touched.
        if (child == null)
            return null;

        // mark child as pending for paint
        ((ViewTag) child.getTag()).pendingPaint = true;
        return child;
    }


    public void clearSelection()
    {
        if(parentGroup == null)
            return;
        ViewTag tag = (ViewTag)parentGroup.getTag();
        // The wrapper is released and unset only while the parent group's tag still holds this
        // handler's record wrapper, compared by identity. Without a parent group nothing happens.
        if(getRecordHandler() != null && tag.getWrapper() == getRecordHandler())
        {
            recycle(getRecordHandler());
            tag.setWrapper((ViewWrapper)null);
        }
    }

    public abstract ViewWrapper getRecordHandler();

    // releases the given handler
    public void recycle(ViewWrapper handler)
    {
        if(handler != null)
            handler.release();
    }

    public static void initGroup(ViewGroup container)
    {
    }

}
