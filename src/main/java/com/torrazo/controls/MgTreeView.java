/*
 * Builds a tree from nested vertical layouts: every node adds a text line and, straight after it,
 * a hidden layout for its children, which is placed at the node's own level. Nodes are found by id
 * in a map. A click does not expand anything by itself: it tells the listener which state is
 * wanted, and the listener is expected to call setExpanded.
 */
package com.torrazo.controls;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * A tree control: its nodes one under another, each a line with its text, indented by its depth;
 * a node's children are in a list under its line, shown while the node is expanded. A click on a
 * node's line asks for the node to be expanded, or collapsed when it is.
 */
public class MgTreeView extends LinearLayout implements IMagicControl {

	/** what a click on a node's line asks for */
	public interface OnToggleListener {
		void onToggle(MgTreeView tree, int nodeId, boolean expand);
	}

	/**
	 * Left padding in pixels per tree level: a node at depth 2 is indented 48 pixels.
	 */
	private static final int INDENT = 24;

	/** a node: its line, and the list of its children */
	private class NodeView {
		final TextView line;
		final LinearLayout children;
		final int depth;
		/**
		 * Mirrors the last setExpanded call; a click asks for the opposite of this value.
		 */
		boolean expanded;

		NodeView(int id, int depth) {
			this.depth = depth;
			line = new TextView(getContext());
			line.setPadding(depth * INDENT, 0, 0, 0);
			line.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without a listener a click changes nothing, because only setExpanded shows
					// or hides the children.
					if (listener != null)
						listener.onToggle(MgTreeView.this, id, !expanded);
				}
			});
			children = new LinearLayout(getContext());
			children.setOrientation(VERTICAL);
			// Children start hidden, so a new node shows up collapsed until setExpanded(id, true).
			children.setVisibility(GONE);
		}
	}

	private final Map<Integer, NodeView> nodes = new HashMap<Integer, NodeView>();
	private OnToggleListener listener;
	private String accessibilityText;

	public MgTreeView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public void setOnToggleListener(OnToggleListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows a node with its text under its parent (0: at the top level), after the node given
	 * (0: first); a node shown already gets the text.
	 */
	public void addNode(int id, int parentId, int afterId, String text) {
		NodeView node = nodes.get(id);
		if (node == null) {
			NodeView parent = nodes.get(parentId);
			// An unknown parent id, 0 included, puts the node at the top level with depth 0.
			LinearLayout list = parent != null ? parent.children : this;
			node = new NodeView(id, parent != null ? parent.depth + 1 : 0);
			NodeView after = nodes.get(afterId);
			// The new node goes right after the previous node's children layout, so it follows
			// that node's whole subtree. If that layout is at index 3, the line goes to 4 and the
			// children to 5. An unknown afterId makes the node the first one.
			int index = after != null ? list.indexOfChild(after.children) + 1 : 0;
			list.addView(node.line, index);
			list.addView(node.children, index + 1);
			nodes.put(id, node);
		}
		// For a node that already exists only the text changes; it is not moved, even if the
		// parent or position given is different.
		node.line.setText(text);
	}

	/** Shows or hides the children of a node. */
	public void setExpanded(int id, boolean expanded) {
		NodeView node = nodes.get(id);
		// Unknown ids are ignored.
		if (node == null)
			return;
		node.expanded = expanded;
		node.children.setVisibility(expanded ? VISIBLE : GONE);
	}

	@Override
	public void setAccessibilityText(String text) {
		accessibilityText = text;
		setContentDescription(text);
	}

	@Override
	public String getAccessibilityText() {
		return accessibilityText;
	}
}
