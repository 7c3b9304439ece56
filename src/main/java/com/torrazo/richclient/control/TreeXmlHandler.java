package com.torrazo.richclient.control;

import com.prirara.java.elemnts.NamedValuesList;
import com.torrazo.richclient.monitor.XmlDocumentReader;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.management.gui.ItemTree;

import java.util.Stack;

/**
 * Add item tree node to XML Parsing
 */
public class TreeXmlHandler extends XmlDocumentReader {
	private RecordTree recordTree;
	/**
	 * Holds the open node elements; the top is the parent of the next node element.
	 */
	private Stack nodeStack;
	
	public TreeXmlHandler() {
		super();
		nodeStack = new Stack();
	}

	/**
	 * Handles the start of a tree or node element.
	 */
	@Override
	public void pushElement(String name, NamedValuesList jInfo) {
		if (name.equals("tree")) {
			String taskId = jInfo.getJoinedValues("taskid");
			Task task = MGDataManager.getInstance().getTaskById(taskId);

			// Reuse existing Scroller or create one
		   	recordTree = (RecordTree) task.getForm().getScroller() != null ?  (RecordTree) task.getForm().getScroller() 
		    		: new Tree(task);

			// Save the current selected node
			ItemTree.Node node = recordTree.getSelected();
			// The selected node is pushed so top-level nodes in this element become its children.
			if (node != null)
				nodeStack.push(node);
		} else if (name.equals("node")) {
			ItemTree.Node parent = (nodeStack.size() == 0) ? null : (ItemTree.Node) nodeStack.peek();
			// The id attribute is stored as the node's record id; a missing attribute gives 0.
			int node_id = getIntAttribute(jInfo, "id"); // the node id
			String str = jInfo.getJoinedValues("children_retrieved");
			boolean children_retrieved = "1".equalsIgnoreCase(str);
			str = jInfo.getJoinedValues("expand");
			boolean expand = "1".equalsIgnoreCase(str);
			// -1 as predecessorId adds the node with no predecessor.
			ItemTree.Node node = recordTree.addNode(parent, node_id, expand, children_retrieved, -1);
			nodeStack.push(node);
		}
	}

	/**
	 * Handles the end of a tree or node element.
	 */
	@Override
	public void popElement(String name, String val) {
		if (name.equals("node")) {
			nodeStack.pop();
		} else if (name.equals("tree")) {
			// Pops the saved selected node, if one was pushed, so the stack is empty for the next
			// tree.
			if (nodeStack.size() != 0)
				nodeStack.pop();

			recordTree.ensureLoaded();
		}
	}

	private static int getIntAttribute(NamedValuesList jInfo, String attrName) {
		String valStr = jInfo.getJoinedValues(attrName);
		if (valStr != null)
			return Integer.parseInt(valStr);
		// A missing attribute reads as 0; a value that is not a number throws
		// NumberFormatException.
		return 0; // default
	}
}
