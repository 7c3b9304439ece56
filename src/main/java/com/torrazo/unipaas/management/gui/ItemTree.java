/*
 * Keeps an in-memory tree of row nodes for a task's form and answers row navigation over it. Nodes
 * sit in doubly linked sibling lists under their parent, or between the tree's first and last
 * fields at the top level. Each node is also registered by id in nodesById, which the id-based
 * methods use to find it. The size field is both the source of new ids and the base of the form's
 * row count (size + 1). A node's active flag decides whether row traversal descends into its
 * children, while flagged is a separate per-node flag; subclasses create the nodes and react
 * through the onActivate, onDeactivate and onUpdate hooks.
 */
package com.torrazo.unipaas.management.gui;

import com.torrazo.unipaas.GuiCommands;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.management.task.AbstractTask;
import com.torrazo.util.GeneralUtils;
import java.util.Hashtable;

public abstract class ItemTree {
  /**
   * Linked to its parent and both neighbours. attach and detach must keep these links in step with
   * the parent's firstChild and lastChild, or with the tree's first and last.
   */
  public class Node {
    public Node prevSibling;
    public Node parent;
    public boolean active;
    public int id;
    public boolean flagged;

    public Node firstChild;
    public Node lastChild;
    public Node nextSibling;
    protected ItemTree tree;

    /**
     * The node links itself in while it is being constructed, so tree is set before attach runs.
     * The second argument is the sibling to insert after, and null means the head of the list.
     */
    public Node(ItemTree tree, Node prevParent, Node prevSibling) {
      this.tree = tree;
      attach(prevParent, prevSibling);
    }
    /**
     * Sets flagged only, not active, then fires onDeactivate.
     */
    public void setExpanded(boolean value) {
      flagged = value;
      onDeactivate();
    }

    /**
     * Inserts this node after insAfter among newParent's children, or among the top-level nodes
     * when newParent is null; a null insAfter puts it at the head. It expects an unlinked node and
     * an insAfter under the same parent. Example: with children A, B, insAfter A gives A, this, B,
     * while insAfter B gives A, B, this and makes this the lastChild.
     */
    public void attach(Node newParent, Node insAfter) {
      parent = newParent;
      boolean cond1 = false;
      if (newParent != null) {
        if (newParent.firstChild == null) {
          newParent.firstChild = this;
          newParent.lastChild = this;
        } else {
          // cond1 is always false, so this only checks that a non-empty child list has a last
          // child.
          GeneralUtils.assertTrue((newParent.lastChild != null) || cond1);
          if (insAfter == null) {
            Node next = newParent.firstChild;
            newParent.firstChild = this;
            setNextSibling(next);
          } else {
            Node next = insAfter.nextSibling;
            insAfter.setNextSibling(this);
            if (next != null)
              setNextSibling(next);
            else
              newParent.lastChild = this;
          }
        }
      } else {
        if (tree.first == null) {
          tree.first = this;
          tree.last = this;
        } else {
          if (insAfter == null) {
            setNextSibling(tree.first);
            tree.first = this;
          } else {
            GeneralUtils.assertTrue((tree.last != null) || cond1);
            Node next = insAfter.nextSibling;
            insAfter.setNextSibling(this);
            if (next != null)
              setNextSibling(next);
            else
              tree.last = this;
          }
        }
      }
    }

    /**
     * Drops only the id mapping; the node's links and the size counter are untouched.
     */
    public void unregister() {
      int key = id;
      tree.nodesById.remove(key);
    }

    /**
     * Points the new next sibling's back link here; this node's own prevSibling is left as it is.
     */
    private void setNextSibling(Node value) {
      nextSibling = value;
      if (nextSibling != null)
        nextSibling.prevSibling = this;
    }

    /**
     * Unlinks the node and fixes the parent's or the tree's first and last. This node's own parent
     * and sibling fields stay set, which remove relies on.
     */
    public void detach() {
      if (parent != null) {
        if (prevSibling != null) {
          prevSibling.setNextSibling(nextSibling);
          if (nextSibling == null)
            parent.lastChild = prevSibling;
        } else {
          parent.firstChild = nextSibling;
          if (nextSibling == null)
            parent.lastChild = null;
          else
            nextSibling.prevSibling = prevSibling;
        }
      } else {
        if (prevSibling != null) {
          prevSibling.setNextSibling(nextSibling);
          if (nextSibling == null)
            tree.last = prevSibling;
        } else {
          tree.first = nextSibling;
          if (nextSibling == null)
            tree.last = null;
          else
            nextSibling.prevSibling = prevSibling;
        }
      }
    }

    public void remove() {
      detach();
      unregister();
      // size drops only when the removed node holds the highest id. With ids 1 to 5, removing 5
      // makes size 4 and the next auto id 5 again, while removing 3 leaves size at 5.
      if (id == tree.size) {
        --tree.size;
        tree.updateCount();
      }
      // parent is still set after detach, so this sees whether the node was the only child and
      // then deactivates the parent with an update.
      if (parent != null && parent.firstChild == null)
        parent.setState(false, true);
    }

    public void setState(boolean state, boolean update) {
      active = state;
      if (update)
        onActivate();
    }

    /**
     * Returns the next shown row in pre-order: the first child of an active node, else the next
     * sibling, else the next sibling of the nearest ancestor that has one, and null after the last
     * row. Example: root A (active, children B and C) and root D give A, B, C, D, but with A
     * inactive, A is followed directly by D.
     */
    public Node nextNode() {
      Node ret;
      if (active && firstChild != null)
        ret = firstChild;
      else if (nextSibling != null)
        ret = nextSibling;
      else {
        ret = null;
        Node par = parent;
        while (par != null) {
          if (par.nextSibling != null) {
            ret = par.nextSibling;
            break;
          }
          par = par.parent;
        }
      }
      return ret;
    }

    /**
     * Mirror of nextNode: the previous sibling's deepest last descendant reached through active
     * nodes, else the parent, else null for the first root.
     */
    public Node prevNode() {
      Node ret;
      if (prevSibling != null) {
        Node runner = prevSibling;
        while (runner.active && runner.lastChild != null)
          runner = runner.lastChild;
        ret = runner;
      } else if (parent != null)
        ret = parent;
      else
        ret = null;
      return ret;
    }

    public void accept(NodeVisitor v) {
      visit(v, 0);
    }

    /**
     * Descends into children whatever their active state, calling enter before a node's subtree
     * and exit after it.
     */
    protected void visit(NodeVisitor v, int depth) {
      // Only the head of a list walks its following siblings, so each sibling is visited once. A
      // walk started on a node that is not a head covers just that node and its subtree.
      boolean sibs = ((parent != null) && (this == parent.firstChild)) || (this == tree.first);
      if (v.stopped)
        return;
      v.enter(this, depth);
      if (firstChild != null)
        firstChild.visit(v, depth + 1);
      if (v.stopped)
        return;
      v.exit(this, depth);
      if (v.stopped)
        return;
      if (sibs)
        for (Node sib = nextSibling; sib != null; sib = sib.nextSibling) {
          if (v.stopped)
            return;
          sib.visit(v, depth);
        }
    }

    /**
     * Removes this node and every sibling after it, each with its descendants, because
     * removeAndGetNext returns the next sibling.
     */
    public void removeSubtree() {
      Node node = this;
      while (node != null)
        node = node.removeAndGetNext();
    }

    public Node removeAndGetNext() {
      // Each pass removes the whole child list starting at firstChild, so the loop ends once
      // firstChild is null.
      while (firstChild != null)
        firstChild.removeSubtree();
      // Read before remove, so removeSubtree can go on along the list.
      Node next = nextSibling;
      remove();
      return next;
    }

    public void onActivate() {
    }

    public void onDeactivate() {
    }

    public void onUpdate() {
    }
  }

  /**
   * Maps ids to nodes for the id-based methods. A node can stay linked after being unregistered.
   */
  protected Hashtable<Integer, Node> nodesById;
  protected Node first;
  protected Node last;
  /**
   * Counts inserted nodes and gives the next auto id (size + 1). It drops only when the highest id
   * is removed.
   */
  protected int size;
  protected Span range;
  public Node selected;
  public AbstractTask context;

  /**
   * Registers the tree as the form's scroller when the task has a form, and always with the task's
   * data view. context must be non-null and have a data view.
   */
  public ItemTree(AbstractTask context) {
    this.context = context;
    if (this.context.getForm() != null)
      this.context.getForm().setScroller(this);
    this.context.getDataView().attachTree(this);
    nodesById = new Hashtable<Integer, Node>();
  }

  protected abstract Node createNode(Node parent, Node insAfter);

  /**
   * Appends the node as the last child of parent, or as the last top-level node when parent is
   * null. The selected argument sets active and expanded sets flagged, with no hook fired and no
   * row count update.
   */
  public Node addNode(Node parent, boolean selected, boolean expanded, int index) {
    Node insAfter = (parent == null) ? last : parent.lastChild;
    Node ret = insertNode(parent, insAfter, index);
    ret.flagged = expanded;
    ret.active = selected;
    return ret;
  }

  private Node insertNode(Node parent, Node insAfter, int index) {
    Node node = createNode(parent, insAfter);
    // An index of -1 asks for the next auto id, and size grows by one either way. So an explicit
    // index 10 in an empty tree leaves size 1 and the next auto id 2; an id already in the map has
    // its entry replaced.
    node.id = (index == -1) ? (size + 1) : index;
    ++size;
    int key = node.id;
    nodesById.put(key, node);
    return node;
  }

  /**
   * Fires onActivate on the node and its whole subtree, plus its following siblings when it heads
   * its list. Unknown ids do nothing.
   */
  public void getControlInfo(int rowIsn) {
    Node node = getNode(rowIsn);
    if (node != null)
      node.accept(new ActivateVisitor());
  }

  /**
   * @return the current node id counter
   */
  public int getSize() {
    return size;
  }

  /**
   * The node's active flag takes the active argument, while the expanded argument only decides
   * whether onActivate fires.
   */
  public void setNodeFlags(int rowIsn, boolean active, boolean expanded) {
    Node node = getNode(rowIsn);
    if (node != null)
      node.setState(active, expanded);
  }

  /**
   * Returns the id of the node reached from rowIsn, or from the form's current row when rowIsn is
   * 0. It returns -1 when that node is unknown, and the start id when the move leads nowhere. ctx
   * 'E' follows a tree link (A parent, F first child, V previous sibling, X next sibling), 'T'
   * goes to the first or last shown row, 'P' pages by the form's visible row count from the top
   * index, and 'R' moves one row.
   */
  public int navigate(char cmd, char ctx, int rowIsn) {
    int ret;
    Node node = (rowIsn == 0) ? getNode(context.getForm().getCurrentRowIndex()) : getNode(rowIsn);
    if (node != null) {
      int fac = context.getForm().getVisibleRows();
      Node next;
      if (ctx == 'E') {
        if (cmd == 'A')
          next = node.parent;
        else if (cmd == 'F')
          next = node.firstChild;
        else if (cmd == 'V')
          next = node.prevSibling;
        else if (cmd == 'X')
          next = node.nextSibling;
        else {
          GeneralUtils.assertTrue(false);
          next = node;
        }
      } else if (ctx == 'T') {
        if (cmd == 'B')
        // beginning
        {
          if (size > 0)
            next = first;
          else
            next = node;
        } else if (cmd == 'E')
        // ending
        {
          next = findLastVisible();
        } else
          next = node;
      } else if (ctx == 'P') {
        int root = getTopIndex();
        // pos is the current row's offset from the top row, or -1 when the current row is not
        // within the visible rows.
        int pos = indexOf(root);
        if (root > 0) {
          if (cmd == 'B') {
            next = getNode(root);
          } else if (cmd == 'E') {
            Node rootNode = getNode(root);
            next = walk(rootNode, 'N', fac-1);
          } else if (cmd == 'N') {
            // Example: with 10 visible rows, N from a row at offset 9 walks 10 rows on, while from
            // any other offset it goes to the top row plus 9.
            int diff = fac - 1;
            if (pos == diff)
              next = walk(node, cmd, fac);
            else
              next = walk(getNode(root), 'N', diff);
          } else if (cmd == 'P') {
            // P from the top row walks back a page; from lower rows it goes to the top row.
            if (pos == 0)
              next = walk(node, cmd, fac);
            else
              next = getNode(root);
          } else
            next = node;
        } else
          next = node;
      } else if (ctx == 'R') {
        if (cmd == 'N') {
          next = node.nextNode();
        } else if (cmd == 'P') {
          next = node.prevNode();
        } else
          next = node;
      } else
        next = node;
      ret = (next != null) ? next.id : node.id;
    } else
      ret = -1;
    return ret;
  }

  protected Node getNode(int index) {
    return nodesById.get(index);
  }

  /**
   * Follows the last top-level node down through active nodes to the last shown row, and gives
   * null for an empty tree.
   */
  private Node findLastVisible() {
    Node runner = last;
    while ((runner != null) && runner.active && runner.lastChild != null)
      runner = runner.lastChild;
    return runner;
  }

  /**
   * Moves up to steps rows in direction 'N' or 'P' and stops at the end. Walking 5 from a node
   * with only 2 rows after it returns the second of them, and a null start returns null.
   */
  protected Node walk(Node node, char direction, int steps) {
    Node next, current = node;
    Node last1 = current;
    for (int i = 0; i < steps; ++i) {
      if (current != null) {
        if (direction == 'N')
          next = current.nextNode();
        else if (direction == 'P')
          next = current.prevNode();
        else {
          GeneralUtils.assertTrue(false);
          next = current;
        }
        last1 = current;
        current = next;
      }
    }
    return (current != null) ? current : last1;
  }

  /**
   * Walks forward from rowIsn until it meets the current row, trying at most visible rows + 1
   * positions.
   */
  private int indexOf(int rowIsn) {
    Node node = getNode(rowIsn);
    Node runner = getNode(context.getForm().getCurrentRowIndex());
    for (int i = 0; i < context.getForm().getVisibleRows() + 1; ++i) {
      if (node == null)  return -1;
      
      if (node == runner)
        return i;
      node = node.nextNode();
      
    }
    return -1;
  }

  /**
   * Counts ancestors, so a top-level or unknown node gives 0.
   */
  public int getDepth(int rowIsn) {
    Node node = getNode(rowIsn);
    int ret = 0;
    while ((node != null) && (node.parent != null)) {
      node = node.parent;
      ++ret;
    }
    return ret;
  }

  /**
   * True only when nodeRowIsn is a proper ancestor of rowId; a node is not its own ancestor.
   */
  public boolean isAncestor(int nodeRowIsn, int rowId) {
    boolean ret = false;
    Node node = getNode(rowId);
    while ((node != null) && (node.parent != null)) {
      node = node.parent;
      if (node.id == nodeRowIsn) {
        ret = true;
        break;
      }
    }
    return ret;
  }

  // / Returns true if the node is expanded, false otherwise
  /**
   * @param rowIsn
   * @return true if expanded and false otherwise
   */
  public boolean isFlagged(int rowIsn) {
    // rowIsn must be a known id, otherwise getNode gives null and this throws
    // NullPointerException.
    return getNode(rowIsn).flagged;
  }

  public void setFlagged(int rowIsn, boolean state) {
    getNode(rowIsn).setExpanded(state);
  }

  public int getParentId(int rowIsn) {
    int ret = -1;
    Node node = getNode(rowIsn);
    if ((node != null) && (node.parent != null))
      ret = node.parent.id;
    return ret;
  }

  /**
   * Ids of 0 or less mean the top level and the head of the list, and a given afterRowIsn must
   * have the same parent. With expand, the parent is activated and the new node deactivated, each
   * firing onActivate. The node always ends with flagged set, which fires onDeactivate, and the
   * row count is then updated.
   */
  public Node insertAfter(int parentRowIsn, int afterRowIsn, boolean expand) {
    Node parent, insAfter;
    if (parentRowIsn > 0)  
     parent = getNode(parentRowIsn);
    else
      parent = null;
    if (afterRowIsn > 0) {
      insAfter = getNode(afterRowIsn);
      GeneralUtils.assertTrue(insAfter.parent == parent);
    } else
      insAfter = null;
    Node node = insertNode(parent, insAfter, -1);
    node.onUpdate();
    if (expand) {
      if (parent != null)
        parent.setState(true, true);
      node.setState(false, true);
    }
    node.setExpanded(true);
    updateCount();
    return node;
  }

  protected void updateCount() {
    // The row count is always one more than size.
    context.getForm().getFallbackControlOf().setRowCount(size + 1);
  }

  /**
   * Descendants leave the map in post-order but stay linked under the detached node, and they are
   * not subtracted from size.
   */
  public void removeNode(int rowIsn) {
    Node node = getNode(rowIsn);
    if (node.firstChild != null)
      node.firstChild.accept(new UnregisterVisitor());
    node.remove();
  }

  /**
   * Returns the id of the previous row (prevNode), or 0 when there is none or rowIsn is unknown.
   */
  public int getNextId(int rowIsn) {
    int ret;
    Node node = getNode(rowIsn);
    if (node != null) {
      Node next = node.prevNode();
      if (next != null)
        ret = next.id;
      else
        ret = 0;
    } else
      ret = 0;
    return ret;
  }

  /**
   * @return true if node have children
   */
  public boolean hasChildren(int rowIsn) {
    Node node = getNode(rowIsn);
    
 
    return node != null && node.firstChild != null;
  }

  public void setSelected(int rowIsn) {
    selected = getNode(rowIsn);
  }

  /**
   * Removes all the node's children and their descendants but keeps the node itself.
   */
  public void collapseNode(int rowIsn) {
    Node node = getNode(rowIsn);
    if (node != null)
      if (node.firstChild != null)
        node.firstChild.removeSubtree();
  }

  /**
   * Removes the node with its descendants; its following siblings stay.
   */
  public void detachNode(int rowIsn) {
    Node node = getNode(rowIsn);
    if (node != null) {
      node.removeAndGetNext();
    }
  }

  /**
   * Activates each inactive ancestor and fires onActivate, so nextNode can reach the node's row.
   */
  public void expandAncestors(int rowIsn) {
    Node node = getNode(rowIsn);
    while ((node != null) && (node.parent != null)) {
      node = node.parent;
      if (!node.active)
        node.setState(true, true);
    }
  }

  public boolean isActive(int rowIsn) {
    Node node = getNode(rowIsn);
    return (node == null) ? false : node.active;
  }

  /**
   * Forward tries the next sibling, then the previous sibling, then the parent. Backward tries the
   * previous sibling, the parent, then the next sibling. It returns -1 when none exists, and
   * rowIsn must be known.
   */
  public int getNeighborId(boolean forward, int rowIsn) {
    int ret;
    Node node = getNode(rowIsn);
    Node sibling;
    if (forward) {
      sibling = node.nextSibling;
      if (sibling == null)
        sibling = node.prevSibling;
      if (sibling == null)
        sibling = node.parent;
    } else {
      sibling = node.prevSibling;
      if (sibling == null)
        sibling = node.parent;
      if (sibling == null)
        sibling = node.nextSibling;
    }
    if (sibling != null)
      ret = sibling.id;
    else
      ret = -1;
    return ret;
  }

  public int getSiblingId(boolean forward) {
    return getNeighborId(forward, context.getForm().getCurrentRowIndex());
  }

  public Node getSelected() {
    return selected;
  }

  /**
   * Each detachNode removes the first top-level node, so first moves on until the tree is empty.
   * Afterwards the row count is 1, and selected and range are expected to be null already.
   */
  public void clear() {
    while (first != null)
      detachNode(first.id);
    size = 0;
    updateCount();
    first = null;
    last = null;
    GeneralUtils.assertTrue(selected == null);
    selected = null;
    GeneralUtils.assertTrue(range == null);
    range = null;
  }

  public void onStateChanged(boolean prevState) {
  }

  public abstract class NodeVisitor {
    /**
     * Ends a visit early; none of the visitors here set it.
     */
    public boolean stopped;

    public abstract void enter(Node node, int depth);
    public abstract void exit(Node node, int depth);
  }

  public class ActivateVisitor extends NodeVisitor {
    @Override
    public void enter(Node node, int depth) {
      node.onActivate();
    }
    @Override
    public void exit(Node node, int depth) {
    }
  }

  public class UnregisterVisitor extends NodeVisitor {
    @Override
    public void exit(Node node, int depth) {
      node.unregister();
    }
    @Override
    public void enter(Node node, int depth) {
    }
  }

  public class Span {
    public int start, end;

    public Span(int start, int end) {
      this.start = start;
      this.end = end;
    }
  }


  // ------------------------------------------------------------------ used by the runtime

  private int topIndex;
  private int currentIndex;
  /**
   * Hold the ids whose children were requested and the ids showing a wait marker. Both are cleared
   * only when setChildrenRetrieved gets true.
   */
  private final java.util.HashSet<Integer> fetching = new java.util.HashSet<Integer>();
  private final java.util.HashSet<Integer> waiting = new java.util.HashSet<Integer>();

  public void setTopIndex(int topIndex) {
    this.topIndex = topIndex;
  }

  public int getTopIndex() {
    return topIndex;
  }

  /** The row with the index becomes the current row of the form. */
  public void setCurrentIndex(int index) {
    currentIndex = index;
    if (context.getForm() != null)
      context.getForm().setCurrentRowIndex(index);
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  /** @return the id of the node shown on the row (rows counted from 0), 0 when there is none */
  public int getNodeId(int row) {
    // Walks row steps from the first node in shown order. Example: A (active, children B and C)
    // then D gives A, B, C, D for rows 0 to 3 and 0 for row 4.
    if (first == null || row < 0)
      return 0;
    Node node = first;
    for (int i = 0; i < row && node != null; ++i)
      node = node.nextNode();
    return node == null ? 0 : node.id;
  }

  /** @return the id of the node the move leads to (see navigate) */
  public int findLine(char cmd, char ctx, int rowIsn) {
    return navigate(cmd, ctx, rowIsn);
  }

  public boolean isNodeExpanded(int rowIsn) {
    return isActive(rowIsn);
  }

  public void setExpanded(int rowIsn, boolean expand, boolean update) {
    Node node = getNode(rowIsn);
    if (node != null)
      node.setState(expand, update);
  }

  /** @return true when the node can take the current node: it exists, and is not it or below it */
  public boolean isValidTarget(int targetRowIsn, int currentRowIsn) {
    return targetRowIsn != currentRowIsn && getNode(targetRowIsn) != null
        && !isAncestor(currentRowIsn, targetRowIsn);
  }

  /** @return true when the node's children are on the client (the flag its node element sets) */
  public boolean isChildrenRetrieved(int rowIsn) {
    // Reads the same flagged field as isFlagged and setExpanded; an unknown id throws
    // NullPointerException.
    return getNode(rowIsn).flagged;
  }

  public void setChildrenRetrieved(int rowIsn, boolean retrieved) {
    getNode(rowIsn).flagged = retrieved;
    // A false value leaves any fetching or waiting mark in place.
    if (retrieved) {
      fetching.remove(rowIsn);
      waiting.remove(rowIsn);
    }
  }

  /**
   * The children of the node are being fetched from the server: the node is selected, so the
   * nodes of the server's reply go under it.
   */
  public void startFetching(int rowIsn) {
    fetching.add(rowIsn);
    setSelected(rowIsn);
  }

  public boolean isFetching(int rowIsn) {
    return fetching.contains(rowIsn);
  }

  /** The node shows that its children are on the way. */
  public void showWaitNode(int rowIsn) {
    waiting.add(rowIsn);
  }

  public boolean isWaiting(int rowIsn) {
    return waiting.contains(rowIsn);
  }

  public void deleteNode(int rowIsn) {
    removeNode(rowIsn);
  }

  /**
   * @return the row to make current after the current one changes; after a delete its
   *         neighbour
   */
  public int getNewCurrIdx(boolean deleted) {
    int current = context.getForm().getCurrentRowIndex();
    // Keeps the current row unless there was a delete and its node is still in the map. In that
    // case it returns the forward neighbour's id, or -1 when there is none.
    if (!deleted || getNode(current) == null)
      return current;
    return getNeighborId(true, current);
  }

  /** The tree shows its nodes again. */
  public void refresh() {
    // The row count is set first. REFRESH_TABLE is queued and flushed only when the form has a
    // fallback control.
    updateCount();
    ControlBase control = context.getForm().getFallbackControlOf();
    if (control != null) {
      GuiCommands.addTableCommand(GuiEnums.UiCommand.REFRESH_TABLE, control, 0, true);
      GuiCommands.flush();
    }
  }
}
