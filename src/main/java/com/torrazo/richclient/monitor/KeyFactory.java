/*
 * Builds ClassIntKey values: pages use DcValues.class with the row index and controls use
 * Argument.class with the id, so ofControl(ctrl) and ofControlId(ctrl.getId()) give equal keys.
 */
package com.torrazo.richclient.monitor;

import com.torrazo.richclient.argument.Argument;
import com.torrazo.unipaas.management.data.DcValues;
import com.torrazo.unipaas.management.gui.ControlBase;

public final class KeyFactory {
    
    public static ClassIntKey of(Class type, int n) {
        return new ClassIntKey(type, n);
    }

    
    public static ClassIntKey ofPage(ControlBase page) {
        return new ClassIntKey(DcValues.class, page.getRowIndex());    
    }

    
    public static ClassIntKey ofControl(Argument ctrl) {
        return new ClassIntKey(Argument.class, ctrl.getId());    
    }
    

    public static ClassIntKey ofControlId(int id) {
        return new ClassIntKey(Argument.class, id);    
    }
}
