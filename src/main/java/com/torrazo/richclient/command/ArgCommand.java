/*
 * Turns the formatting request of an "arg" command into attributes: the task id always, then
 * prevcmd, pic, align, scale and extprops, each only when set. The strings are escaped for XML.
 * The alignment is written through its toString and the scale as an int.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;
import com.torrazo.util.enums.Alignment;
import com.torrazo.xml.XmlTokenizer;

/**
 * Asks the server to format a value of a task: with the display mask, picture, alignment, scale
 * and extra properties given, or as the command named by prevCmd formatted it last.
 */
public class ArgCommand extends Command implements TaskCommand {

  private String    taskName;
  private String    prevCmd;
  private String    picture;
  private Alignment alignment;
  /**
   * 0 unless set, and buildParams treats 0 as no scale.
   */
  private int       scale;
  private String    extProps;

  @Override
  public String getTaskName() {
    return taskName;
  }

  public void setTaskName(String taskName) {
    this.taskName = taskName;
  }

  /**
   * @return the display mask, or the command to repeat
   */
  public String getPrevCmd() {
    return prevCmd;
  }

  public void setPrevCmd(String prevCmd) {
    this.prevCmd = prevCmd;
  }

  public String getPicture() {
    return picture;
  }

  public void setPicture(String picture) {
    this.picture = picture;
  }

  public Alignment getAlignment() {
    return alignment;
  }

  public void setAlignment(Alignment alignment) {
    this.alignment = alignment;
  }

  public int getScale() {
    return scale;
  }

  public void setScale(int scale) {
    this.scale = scale;
  }

  public String getExtProps() {
    return extProps;
  }

  public void setExtProps(String extProps) {
    this.extProps = extProps;
  }

  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    final CommandBuilder cmdBuilder = new CommandBuilder();
    cmdBuilder.addTaskId(getTaskName());
    if (getPrevCmd() != null)
      cmdBuilder.addAttribute("prevcmd", XmlTokenizer.escape(getPrevCmd()));
    if (getPicture() != null)
      cmdBuilder.addAttribute("pic", XmlTokenizer.escape(getPicture()));
    // The alignment goes out through toString without XML escaping, unlike the string fields.
    if (getAlignment() != null)
      cmdBuilder.addAttribute("align", getAlignment().toString());
    // Zero counts as unset, so a scale of 0 is never sent: the server sees only that the attribute
    // is missing.
    if (getScale() != 0)
      cmdBuilder.addIntAttribute("scale", getScale());
    if (getExtProps() != null)
      cmdBuilder.addAttribute("extprops", XmlTokenizer.escape(getExtProps()));
    return cmdBuilder.build();
  }

  @Override
  protected String getType() {
    return "arg";
  }
}
