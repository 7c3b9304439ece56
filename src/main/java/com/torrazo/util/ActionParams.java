package com.torrazo.util;

/**
 * The parameters that come with a user action to its event (such as the text an input method
 * composed); the events pass it on to the key handling.
 */
public class ActionParams {
}
