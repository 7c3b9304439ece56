/*
 * Lets callers set and read the spoken description of a control without knowing its view type.
 */
package com.torrazo.controls;

/**
 * Implemented by every view (and view model) that shows a Magic control. The accessibility text
 * is what screen readers announce for the control.
 */
public interface IMagicControl {

	void setAccessibilityText(String text);

	String getAccessibilityText();
}
