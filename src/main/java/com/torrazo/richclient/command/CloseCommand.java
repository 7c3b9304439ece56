/*
 * An EventCommand for event 545. It always adds a closeflag attribute, and adds ctrlname only when
 * a control name is set.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;

/**
 * The close event (545) of a task. With a control name it asks to open the program linked to
 * that control in place of the closed one; the close flag tells the server how to close.
 */
public class CloseCommand extends EventCommand {

  public static final int CLOSE_EVENT = 545;

  /**
   * 0 unless set. It is still sent as closeflag 0, unlike the optional control name.
   */
  private int    closeFlag;
  private String controlName;

  public CloseCommand() {
    super(CLOSE_EVENT);
  }

  public int getCloseFlag() {
    return closeFlag;
  }

  public void setCloseFlag(int closeFlag) {
    this.closeFlag = closeFlag;
  }

  /**
   * @return the name of the control whose program is opened, or null
   */
  public String getControlName() {
    return controlName;
  }

  public void setControlName(String controlName) {
    this.controlName = controlName;
  }

  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    final CommandBuilder cmdBuilder = new CommandBuilder();
    cmdBuilder.addIntAttribute("closeflag", getCloseFlag());
    if (getControlName() != null)
      cmdBuilder.addAttribute("ctrlname", com.torrazo.xml.XmlTokenizer.escape(getControlName()));
    // The parameters from EventCommand come first, so closeflag and ctrlname always follow them in
    // the tag.
    return super.buildParams(hasData) + cmdBuilder.build();
  }
}
