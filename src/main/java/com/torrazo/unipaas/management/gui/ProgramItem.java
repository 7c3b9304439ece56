/*
 * Holds what a program-type menu entry carries: ids of the program and its component, the texts
 * shown for it, its arguments and its flow mode. All are public fields, assigned after
 * construction.
 */
package com.torrazo.unipaas.management.gui;

import java.util.ArrayList;

/**
 * A menu entry that runs a program.
 */
public class ProgramItem extends MenuItem2 {
    public int helpId;
    public String prompt;
    public String description;
    /** where the program's context comes from */
    public char sourceContext;
    public char fieldId;
    /** the program object and its component as the menu gives them */
    public int objId;
    public int compId;
    public int objIsn;
    /** the component (control index) the program belongs to */
    public int ctlIndex;
    /** the index of the program in its component */
    public int prgIndex;
    public String publicName;
    public boolean copyGlobalParams;
    /** the arguments the program gets, as expressions (or "Skip") */
    public ArrayList<String> argNames;
    /** how the program runs (its flow mode) */
    public char flow;

    public ProgramItem(MgMenu menu) {
        // Passes MenuItemType.PROGRAM to the base constructor, so a program entry cannot be built
        // with another type.
        super(MenuItemType.PROGRAM, menu);
    }
}
