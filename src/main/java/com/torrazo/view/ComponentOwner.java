package com.torrazo.view;

/**
 * Marks the layout item that owns a managed component (the editor view placed for a table cell
 * or a hosted control). The component keeps its owner while it is bound, and drops it on release.
 */
public interface ComponentOwner {
}
