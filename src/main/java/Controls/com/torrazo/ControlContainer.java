package Controls.com.torrazo;

import android.graphics.Point;
import android.view.View;

import com.prirara.java.elemnts.Bounds;
import com.prirara.java.elemnts.Size;
import com.torrazo.unipaas.gui.low.BaseControl;

import java.util.ArrayList;

/**
* Collection of Controls to be grouped for layout.
*/
public class ControlContainer {
public int originX; // Subtracted from each control's X position on layout.
final View view; // Layout container.
private Point offset = new Point(); // Offset applied to children's placement on layout.
/**
 * Created lazily by addChild, so it stays null until the first child is added.
 */
private ArrayList<PlacedControl> children; // Child Controls to be placed within the container and positioned by layout.

public ArrayList<PlacedControl> getChildren() {
    return children;
}

public ControlContainer(View c) {
    view = c;
}

public Point getOffset() {
    return offset;
}

/**
 * Add new child to group.
 */
public void addChild(PlacedControl c) {
    if (children == null)
        children = new ArrayList<PlacedControl>();
    children.add(c);
}

/**
 * Return size that encompasses all relevant children Controls.
 * Only children whose isChecked2() is true are measured.
 */
public Size measureContent() {
    Size sz = new Size();
    if (children != null) {
        // Assumes every child is a BaseControl and that each checked child has non-null bounds.
        for (PlacedControl c : getChildren()) {
            final BaseControl bc = ((BaseControl) c);
            if (bc.isChecked2()) {
                Bounds r = bc.getBounds();
                // A zero or negative width counts as just the X position, so the extent never
                // shrinks below a child's origin; for example x 30 with width -5 gives 30.
                int w = r.getWidth() > 0 ? r.getX() + r.getWidth() : r.getX();
                int h = r.getHeight() > 0 ? r.getY() + r.getHeight() : r.getY();
                // The result keeps only the largest right and bottom edges, and starts from the
                // Size default when no child is checked.
                if (w > sz.getWidth()) sz.setWidth(w);
                if (h > sz.getHeight()) sz.setHeight(h);
            }
        }
    }
    return sz;
}

/**
 * Shift the container's offset by pt.
 */
public void shiftBy(Point pt) {
    // Adds to the current offset rather than replacing it, so repeated shifts accumulate.
    offset.offset(pt.x, pt.y);
}
}
