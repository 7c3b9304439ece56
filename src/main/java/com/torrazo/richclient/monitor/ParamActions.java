/*
 * Outcome codes from a value's XML read that MirrorParamMap.parseParams acts on.
 */
package com.torrazo.richclient.monitor;

public class ParamActions {
    
    public static enum ParamAction
    {
        OK,
        TOUPPER,
        DELETE,
        FAILED
    }  

}
