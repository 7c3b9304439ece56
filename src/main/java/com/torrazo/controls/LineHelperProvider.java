/*
 * Gives access to a control's ControlBorder line settings through a single method.
 */
package com.torrazo.controls;

/**
 * Implemented by controls that are drawn as a line and keep their line settings (style, width,
 * ends) in a {@link ControlBorder}.
 */
public interface LineHelperProvider {

	ControlBorder getLineHelper();
}
