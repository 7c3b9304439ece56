package com.torrazo.unipaas.management.gui;

/**
 * An owner that a form gives to the same property of all its controls.
 */
public interface Owner extends ControlOwner {
}
