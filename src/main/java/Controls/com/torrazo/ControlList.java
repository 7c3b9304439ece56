package Controls.com.torrazo;

import com.torrazo.controls.Callback;
import com.torrazo.controls.Control;
import com.torrazo.unipaas.gui.low.TableColumn;
import com.torrazo.util.GeneralUtils;

import java.util.ArrayList;

/**
 * List of Controls.
 *
 */
public class ControlList {

    public ArrayList<Control> getControls() {
        return controls;
    }

    private ArrayList<Control> controls = new ArrayList<Control>();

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
        GeneralUtils.setFlag(id < controls.size());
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
    public Control findById(int idx) {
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
    public Control getAt(int idx) {
        GeneralUtils.setFlag(idx < controls.size());
        return (TableColumn) controls.get(idx);
    }

    /**
     * Set Control at idx.
     */
    public void setAt(Control c, int idx, boolean b) {
        // The boolean argument is not used; the index must already exist, or set throws.
        controls.set(idx, c);
    }

  }
