package Controls.com.torrazo;

import com.torrazo.controls.Callback;
import com.torrazo.controls.ColumnBase;
import com.torrazo.unipaas.gui.low.TableColumn;
import com.torrazo.util.GeneralUtils;

import java.util.ArrayList;

/**
 * List of Controls.
 *
 */
public class ControlList {

    public ArrayList<ColumnBase> getControls() {
        return controls;
    }

    private ArrayList<ColumnBase> controls = new ArrayList<ColumnBase>();

    /**
     * Return count of Controls in list.
     */
    public int getCount() {
        return getControls().size();
    }

    /**
     * The list starts with n null slots, so setAt can fill any index below n; getCount includes
     * these empty slots.
     */
    public ControlList(int n) {
        // Allocate storage for n Controls.
        for (int i = 0; i < n; i++)
            controls.add(null);
    }

    /**
     * Get position of Control with the given id.
     */
    public int getPosition(int id) {
        // Compares the id with the list size, although the lookup below is by id, not by index;
        // findById returns null when nothing matches, so this call then throws.
        GeneralUtils.assertTrue(id < controls.size());
        return findById(id).getPosition();
    }

    /**
     * Get callback of Control with the given id.
     */
    public Callback getValueAt(int id) {
        return findById(id).getCallback();
    }

    /**
     * Find Control by its id.
     */
    @SuppressWarnings("unchecked")
    public ColumnBase findById(int idx) {
        for (int i = 0; i < getCount(); i++) {
            if (controls.get(i) != null) {
                // Assumes every non-null entry is a TableColumn; any other Control type causes a
                // ClassCastException here. The first match in list order wins.
                if (((TableColumn) controls.get(i)).getId() == idx) {
                    return (TableColumn) controls.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Retrieve Control at idx. No search is performed!
     */
    public ColumnBase getAt(int idx) {
        GeneralUtils.assertTrue(idx < controls.size());
        return (TableColumn) controls.get(idx);
    }

    /**
     * Position in the list of the column with the given id, or -1 when there is none.
     */
    public int indexOfColumn(int id) {
        for (int i = 0; i < getCount(); i++) {
            if (controls.get(i) instanceof TableColumn && ((TableColumn) controls.get(i)).getId() == id)
                return i;
        }
        return -1;
    }

    /**
     * Column with the given id, or null.
     */
    public ColumnBase getColumn(int id) {
        return findById(id);
    }

    /**
     * Header item (callback) of the column with the given id, or null when there is no such
     * column.
     */
    public Callback getColumnInfo(int id) {
        ColumnBase column = findById(id);
        return column != null ? column.getCallback() : null;
    }

    /**
     * Set Control at idx.
     */
    public void setAt(ColumnBase c, int idx, boolean b) {
        // The boolean argument is not used; the index must already exist, or set throws.
        controls.set(idx, c);
    }

  }
