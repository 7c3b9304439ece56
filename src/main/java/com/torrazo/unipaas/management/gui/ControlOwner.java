package com.torrazo.unipaas.management.gui;

/**
 * What a property belongs to when it is not its control: the object that keeps the value for a
 * whole form (a window property) or row.
 */
public interface ControlOwner {
}
