/*
 * Writes a user range as a control command. buildParams always writes fieldindex, then writes each
 * bound either as an escaped min or max value or, when that bound is null, as null_min="1" or
 * null_max="1". The Bounds object is created once and handed out through getBounds, so callers
 * fill it in place instead of replacing it. The protected constructor lets subclasses reuse the
 * same fields and output under another command type.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.data.dataview.DataViewCommandType;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.xml.XmlTokenizer;

/**
 * Adds a user range on one field of a task's view: the field of the locate range and its lower
 * and upper bounds, each given in the field's internal form. A bound left null leaves that end
 * open.
 */
public class SubformCommand extends ControlCommand {

  /**
   * The lower and upper bound of a range or locate, in the internal form of the field.
   */
  public static class Bounds {
    private String min;
    private String max;

    public String getMin() {
      return min;
    }

    public void setMin(String min) {
      this.min = min;
    }

    public String getMax() {
      return max;
    }

    public void setMax(String max) {
      this.max = max;
    }

    public boolean hasMin() {
      return min != null;
    }

    public boolean hasMax() {
      return max != null;
    }
  }

  private Task.LocateRange locateRange;
  private final Bounds     bounds = new Bounds();

  public SubformCommand() {
    super(DataViewCommandType.ADD_USER_RANGE);
  }

  protected SubformCommand(DataViewCommandType commandType) {
    super(commandType);
  }

  public Task.LocateRange getLocateRange() {
    return locateRange;
  }

  public void setLocateRange(Task.LocateRange locateRange) {
    this.locateRange = locateRange;
  }

  /**
   * @return the bounds to fill in; never null
   */
  public Bounds getBounds() {
    return bounds;
  }

  /**
   * @return the 1-based number of the field, or 0 when no range was given
   */
  public int getFieldNumber() {
    // Without a locate range the field number falls back to 0, and buildParams still writes that
    // as fieldindex="0".
    return locateRange != null ? locateRange.getFld() : 0;
  }

  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    StringBuilder sb = new StringBuilder(super.buildParams(hasData));
    sb.append(" fieldindex=\"").append(getFieldNumber()).append('"');
    // For field 3 with min "A" and no max, this appends fieldindex="3" min="A" null_max="1".
    if (bounds.hasMin())
      sb.append(" min=\"").append(XmlTokenizer.escape(bounds.getMin())).append('"');
    else
      sb.append(" null_min=\"1\"");
    if (bounds.hasMax())
      sb.append(" max=\"").append(XmlTokenizer.escape(bounds.getMax())).append('"');
    else
      sb.append(" null_max=\"1\"");
    return sb.toString();
  }
}
