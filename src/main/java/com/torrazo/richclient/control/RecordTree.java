package com.torrazo.richclient.control;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.cache2.Field;
import com.torrazo.richclient.events.ActionHandler;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.GuiCommands;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.GuiEnums.UiCommand;
import com.torrazo.unipaas.management.data.DataException;
import com.torrazo.unipaas.management.gui.ItemTree;
import com.torrazo.unipaas.management.task.AbstractTask;
import com.torrazo.unipaas.management.task.TaskInfo;
import com.torrazo.util.ErrorCodes;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.DataTypes.FieldType;
import com.torrazo.util.Logger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Stack;

/**
 * Tree with knowledge of records
 */
public class RecordTree extends ItemTree {

	/**
	 * Node that also remembers the record it shows, so the tree can map records back to nodes.
	 */
	public class TreeNode extends Node {

		private int recordId;

		public TreeNode(ItemTree tree, Node parent, Node next) {
			super(tree, parent, next);
		}

		/**
		 * The node shows in the tree control with the text of its record, under its parent and
		 * after its previous sibling.
		 */
		@Override
		public void onUpdate() {
			FormControl treeControl = (FormControl) context.getForm().getFallbackControlOf();
			String text = treeControl.getRecordText(((DataView) context.getDataView()).getPositionOf(recordId));
			GuiCommands.add(UiCommand.CREATE_TREE_NODE, treeControl, id, parent != null ? parent.id : 0,
					prevSibling != null ? prevSibling.id : 0, text);
		}

		/**
		 * The tree control shows the node's children while it is expanded, and hides them.
		 */
		@Override
		public void onActivate() {
			GuiCommands.add(UiCommand.SET_EXPANDED, context.getForm().getFallbackControlOf(), id, active);
		}

		/**
		 * Unregisters the node and removes it from the record map.
		 */
		@Override
		public void unregister() {
			super.unregister();
			// Unregister recordID to [tree recordID] map

			int nodeRecordId = recordId;
			// Assumes the node was registered under its recordId; an unregistered node makes list
			// null here.
			ArrayList<Integer> list = nodesByRecord.get(nodeRecordId);
			// The cast to Integer makes this remove by value (the node id), not by position in the
			// list.
			list.remove((Integer) id);
			// Empty lists are dropped so a lookup by record returns null, not an empty list, once
			// no node shows that record.
			if (list.size() == 0)
				nodesByRecord.remove(nodeRecordId);
		}
	}


	/**
	 * Record id to the ids of every node that shows that record; one record can appear under
	 * several nodes.
	 */
	private Hashtable<Integer, ArrayList<Integer>> nodesByRecord;  


	public RecordTree(AbstractTask scope) {
		super(scope);
		nodesByRecord = new Hashtable<Integer, ArrayList<Integer>>();
	}

	/**
	 * Map record to node
	 * 
	 * @param id
	 * @param recordID
	 */
	public void registerNode(int id, int recordID) {
		// Registering the same node id twice adds it twice, and unregister then removes only one
		// copy.
		ArrayList<Integer> list = nodesByRecord.get(recordID);
		if (list == null) {
			list = new ArrayList<Integer>();
			nodesByRecord.put(recordID, list);
		}
		list.add(id);
	}

	/**
	 * Add node to tree
	 * 
	 * @param parent
	 * @param recordID
	 * @param expand
	 * @param children_retrieved
	 * @param predecessorId
	 */
	public Node addNode(Node parent, int recordID, boolean expand, boolean children_retrieved, int predecessorId) {
		// The tree builds the node through createNode, so it is always a TreeNode and the cast
		// below holds.
		Node node = super.addNode(parent, expand, children_retrieved, predecessorId);
		// Bond to DataView record
		(( RecordTree.TreeNode) node).recordId = recordID;

		registerNode(node.id, recordID);
		node.onUpdate();

		return node;
	}

	/**
	 * Makes the node (identified by its ID) active and selected.
	 * 
	 * @param nodeId
	 */
	public void indexOf(int nodeId) {
		// State notifications are off while nodes are activated and the row is restored, and are
		// turned back on at the end.
		onStateChanged(false);
		// Activating moves the form to the node's row, so the current row is saved here and
		// restored quietly afterwards.
		int currentRow = context.getForm().getCurrentRowIndex();
		updateCount();

		Node node = getNode(nodeId);
		if (node != null) {
			node.accept(new NodeActivator(this));
		}
		((GridForm) context.getForm()).moveRowQuietly(currentRow);
		onStateChanged(true);
	}

	/**
	 * If the provided node has any children, makes the first one active and selected.
	 * 
	 * @param id
	 */
	public void activateNode(int id) {
		Node node = getNode(id);
		if (node != null)
			if (node.firstChild != null) {
				indexOf(node.firstChild.id);
				setNodeFlags(id, true, true);
			}
		selected = null;
	}

	/**
	 * find the position of the given node (identified by its ID) on the tree. If the node cannot be found, SearchResult.NOT_FOUND is returned.
	 * 
	 * @param id
	 */
	public int getNodeIndex(int id) {
		TreeNode node = (RecordTree.TreeNode) getNode(id);
		if (node == null)
			return GuiEnums.SearchResult.NOT_FOUND .getValue();

		// The node id is not a position; the position comes from the node's record in the data
		// view.
		return ((DataView) context.getDataView()).getPositionOf(node.recordId);
	}

	/**
	 * Returns the first occurrence of node on the tree associated with the given record, or 0 if there are no occurrences
	 * 
	 * @param index
	 */
	public int getFirstNodeForRecord(int index) {
		// The argument is the record's index in the data view; the lookup is by its record id.
		index = ((DataView) context.getDataView()).getRecByIdx(index).getId();
		ArrayList<Integer> list = nodesByRecord.get(index);
		if (list != null)
			if (list.size() > 0)
				return list.get(0);
		// 0 stands for no node, so node id 0 cannot be told apart from a miss.
		return 0;
	}

	/**
	 * Add child record to existing node
	 * 
	 * @param parentId
	 * @param afterId
	 * @param recordID
	 */
	public int addChildNode(int parentId, int afterId, int recordID) {
		Node node = insertAfter(parentId, afterId, true);
		(( RecordTree.TreeNode) node).recordId = recordID;

		// Register its recordID
		registerNode(node.id, recordID);

		return node.id;
	}

	/**
	 * Moves to the nearest ancestor of the node that has a record and detaches the branch below it.
	 * Returns true if such an ancestor was found.
	 */
	public boolean handleNoRecord(int nodeId) {

		// Climbs from the node toward the root, remembering the child just left so that branch can
		// be detached.
		int nodePredeccessor = -1;
		int node = nodeId;
		int parentNode = getParentId(node);

		while (true) {

			nodePredeccessor = node;
			node = parentNode;
			// -1 from getParentId means the root was passed without finding an ancestor that has a
			// row.
			if (node == -1)
				break;
			// Only an ancestor that maps to a form row can be moved to.
			if (((GridForm) context.getForm()).mapToSource(node) != GuiEnums.SearchResult.NOT_FOUND .getValue()) {
				try {
					((GridForm) context.getForm()).moveToRow(node, true, true);
					context.setFormType('F');
					context.refreshLayout();
					detachNode(nodePredeccessor);
					return true;
				} catch (DataException e) {
					Logger.getInstance().logException(e);
					// The DataException is logged and then rethrown unchecked, with no throws
					// clause needed.
					throw sneakyThrow(new Exception("in handleNoRecordException() invalid exception"));
				}
			}
			parentNode = getParentId(node);
		}
		// Always true once the loop ends, since the only break is on -1.
		if (node == -1)
			handleRootNoRecord();
			
		return false;
	}

	private void handleRootNoRecord() {
		// With pending records the branch under node 1 is dropped; otherwise property 463 decides
		// between marking records pending and sending NO_RECORD.
		if (((DataView) context.getDataView())
				.hasPendingRecords()) detachNode(1);
		else{  		
			
				if(context.getBooleanProp(463, true)) 
						((DataView) context.getDataView()).setPendingRecords(true);
			else 
				((ActionHandler) ClientContext.getInstance().getEventsManager()).sendAction((TaskInfo)context, // send NOREC
						ErrorCodes.NO_RECORD);
		
		}		
	}

	/**
	 * Returns the record ids of the node's ancestors, from the root level down to the node itself,
	 * separated with commas and preceded by Integer.MIN_VALUE. Returns an empty string if the node is missing.
	 * 
	 * @param nodeId
	 */
	public String getNodePath(int nodeId) {
		TreeNode node = (RecordTree.TreeNode) getNode(nodeId);
		String path = "";
		if (node != null) {
			// get the stack of all ancestors from top to bottom
			Stack<Node> stack = buildAncestorStack(node);
			// Integer.MIN_VALUE opens the path. Example: root record 5 over child record 9 gives
			// "-2147483648,5,9".
			path = "-2147483648";

			// walk the stack and append each record id
			while (stack.size() != 0) {
				path += ",";
				path += (( RecordTree.TreeNode) stack.pop()).recordId;
			}
		}
		return path;
	}

	private Stack<Node> buildAncestorStack(Node node) {
		Stack<Node> stack = new Stack<Node>();
		while (node != null) {
			stack.push(node);
			node = node.parent;
		}
		return stack;
	}

	/**
	 * Returns the record text of the first node followed by the record texts of the given node and all its ancestors.
	 * Values are separated with commas.
	 */
	public String getNodeValues(int nodeId) {
		TreeNode node = (RecordTree.TreeNode) getNode(nodeId);
		String values = "";
		if (node != null) {
			Stack<Node> stack = buildAncestorStack(node);
			// The text of the tree's first node comes first, before the path from the root down.
			values = ((FormControl) context.getForm().getFallbackControlOf()).getRecordText(((DataView) context.getDataView()).getPositionOf( (( RecordTree.TreeNode) first).recordId));
			while (stack.size() != 0) {
				values += ",";
				values += ((FormControl) context.getForm().getFallbackControlOf()).getRecordTextAt(((DataView) context.getDataView()).getPositionOf(( (RecordTree.TreeNode) stack.pop()).recordId));
			}
		}
		return values;
	}

	/**
	 * Returns the flags of the given node and its ancestors as a list of 0/1 characters with no separator between them.
	 * The first character is the expanded flag, the rest are the selected flags of the nodes from the root down.
	 */
	public String getNodeFlags(int nodeId) {
		Node node = getNode(nodeId);
		String flags = "";
		if (node != null) {
			Stack<Node> stack = buildAncestorStack(node);
			// The leading flag is always read from position 1, whatever node is asked for.
			flags += "" + (((FormControl) context.getForm().getFallbackControlOf()).isExpandedAt(1) ? "1" : "0");
			while (stack.size() != 0) {
				node = stack.pop();
				flags += (((FormControl) context.getForm().getFallbackControlOf()).isSelectedAt(node.id) ? "1" : "0");
			}
		}
		return flags;
	}

	/*
	 * Creates a copy of the tree, cloning all of its nodes.
	 */
	public ItemTree findLastVisible() {

		RecordTree copy;
		try {
			// If clone fails, a new empty tree on the same task is used; all state is reset below
			// either way.
			copy = (RecordTree) clone();
		} catch (CloneNotSupportedException ce) {
			copy = new RecordTree(context);
		}

		// The clone shares the maps of this tree, so fresh maps are needed before nodes are added,
		// or this tree's maps would change too.
		copy.first = null;
		copy.nodesById = new Hashtable<Integer, Node>();
		copy.nodesByRecord = new Hashtable<Integer, ArrayList<Integer>>();
		copy.size = 0;
		copy.selected = selected;
		copy.range = range;
		copy.last = null;
		// The copy starts empty; NodeCloner's addNode calls build its own nodes.
		copy.first = null;

		if (first != null) {
			NodeCloner fullTree = new NodeCloner(copy);
			first.accept(fullTree);
		}
		return copy;
	}

	private class NodeCloner extends NodeVisitor {
		private RecordTree owner;
		/**
		 * Holds the copies of the nodes being entered; the top is the parent of the next node
		 * entered.
		 */
		private Stack parents;//  To know the parent of current record-node

		public NodeCloner(RecordTree owner) {
			this.owner = owner;
			this.parents = new Stack();
		}

		@Override
		public void enter(Node node, int hierarchyLevel) {
			Node parent = (this.parents.size() == 0 ? null : (Node) this.parents.peek());
			// The original node id is passed as predecessorId; active and flagged carry over as
			// expand and children_retrieved.
			Node copy = owner.addNode(parent, (( RecordTree.TreeNode) node).recordId, node.active, node.flagged, node.id);
			this.parents.push(copy);
		}

		@Override
		public void exit(Node node, int hierarchyLevel) {
			this.parents.pop();
		}

	}

	/**
	 * Looks for a node that holds data of a certain record.
	 */

	public class NodeFinder extends NodeVisitor {

		private ItemTree tree;
		private String searchText;
		private boolean wholeWord;
		private FieldType matchMode;
		private Field matcher;
		private int foundNodeId;

		public NodeFinder(ItemTree tree, String searchText, boolean wholeWord, FieldType matchMode) {
			this.tree = tree;
			this.searchText = searchText;
			this.wholeWord = wholeWord;
			this.matchMode = matchMode;
			// -1 stays as the result when no node matches.
			this.foundNodeId = -1;
			matcher = (Field) this.tree.context.getForm().getFallbackControlOf().getNodeIdField();
		}

		@Override
		public void enter(Node node, int level) {
			// Nodes with no source row are skipped.
			int recno = ((GridForm)this.tree.context.getForm()).mapToSource(node.id);
			if (recno != GuiEnums.SearchResult.NOT_FOUND .getValue()) {
				if (matcher.checkValueAt(this.searchText, this.wholeWord, matchMode, recno)) {
					this.foundNodeId = node.id;
					// Stops the walk, so the first match in visiting order is kept.
					this.stopped = true;
				}
			}
		}

		@Override
		public void exit(Node node, int level) {
		}
	}

	public int findNode(String searchText, boolean wholeWord, FieldType matchMode) {
		NodeFinder seeker = new NodeFinder(this, searchText, wholeWord, matchMode);
		if (first != null)
			first.accept(seeker);
		return seeker.foundNodeId;
	}

	/**
	 * Activates each visited node and moves the form to its row.
	 */

	public class NodeActivator extends NodeVisitor {

		private ItemTree tree;

		public NodeActivator(ItemTree tree) {
			this.tree = tree;
		}

		@Override
		public void enter(Node node, int level) {
			// set activity flags
			node.onUpdate();
			node.onActivate();

			try {
				((GridForm) this.tree.context.getForm()).moveToRow(node.id, false, true);
				this.tree.context.getForm().getFallbackControlOf().updateState(true);
			} catch (DataException e) {
				// A failed move is printed and the walk goes on to the next node.
				GeneralUtils.printException(e, System.err);
			}
		}

		@Override
		public void exit(Node node, int level) {
		}
	}
	

	public void ensureLoaded() {
		// Only a tree with no selection is recounted and has its form type set to 'R'.
		if (selected == null) {
			updateCount();

			context.setFormType('R');
		}
	}

	public void setSelection( int start, int end) {
		
		 range =  new ItemTree.Span( start,  end);
	}
	
	public void clearSelection(){
    	range = null;
	}
	
	public boolean hasSelection(){
		return (range!=null);
		
	}

public int addSelectedNode( int record_id){
		
	    // range must be set; its start is used as the parent id and its end as the node to insert
	    // after.
	    GeneralUtils.assertTrue(range!=null);
		return addChildNode(range.start, range.end, record_id);		
	}



	@Override
	protected Node createNode(Node parent, Node next){
		// Every node this tree builds is a TreeNode, which the record casts in this class rely on.
		return new TreeNode(this, parent, next);
	}

	private int topRecord = 1;

	/** a copy of the tree with all its nodes */
	public ItemTree replicate() {
		return findLastVisible();
	}

	public boolean hasNodes() {
		return first != null && getSize() > 0;
	}

	/** the id of the first node that shows the record, 0 when none does */
	public int getNodeIdByRecId(int recId) {
		ArrayList<Integer> list = nodesByRecord.get(recId);
		return list != null && list.size() > 0 ? list.get(0) : 0;
	}

	/** selects the first node of the record at the given data index */
	public void selectRow(int dataIdx) {
		int nodeId = getFirstNodeForRecord(dataIdx);
		if (nodeId != 0)
			setSelected(nodeId);
	}

	/** selects the node shown at the given line */
	public void setCurrentLine(int line) {
		Node node = nodeAtLine(line);
		if (node != null)
			setSelected(node.id);
	}

	public void setTopRecord(int topRecord) {
		this.topRecord = topRecord;
	}

	public int getTopRecord() {
		return topRecord;
	}

	private Node nodeAtLine(int line) {
		int i = 0;
		for (Node node = first; node != null; node = node.nextNode(), i++) {
			if (i == line)
				return node;
		}
		return null;
	}

	/** the line that shows the record at a data index (the index itself when no node shows it) */
	public int toDisplayIndex(int dataIdx) {
		int i = 0;
		for (Node node = first; node != null; node = node.nextNode(), i++) {
			if (getNodeIndex(node.id) == dataIdx)
				return i;
		}
		return dataIdx;
	}

	/** the data index of the record shown at a line (the line itself when there is no such node) */
	public int toDataIndex(int line) {
		Node node = nodeAtLine(line);
		return node != null ? getNodeIndex(node.id) : line;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
