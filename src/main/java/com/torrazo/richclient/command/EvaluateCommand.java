package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.util.DataTypes.FieldType;

/**
 * This command requests the evaluation of an expression
 */
public class EvaluateCommand extends Command implements TaskCommand {

  private String           taskName;
  private int              exprIdx;
  private FieldType        exprType;
  private int              exprDigits;

  private Task             exprSource;

  /**
   * Integer.MIN_VALUE marks "no digits", so a later setExprDigits is needed for a digit count to
   * be written.
   */
  public EvaluateCommand()
  {
    setExprDigits(Integer.MIN_VALUE);
  }

  /**
   * @return the taskName
   */
  @Override
  public String getTaskName() {
    return taskName;
  }

  /**
   * @param taskName - the taskName to set
   */
  public void setTaskName(String taskName) {
    this.taskName = taskName;
  }

  /**
   * @return the exprIdx
   */
  public int getExprIdx() {
    return exprIdx;
  }

  /**
   * @param exprIdx - the exprIdx to set
   */
  public void setExprIdx(int exprIdx) {
    this.exprIdx = exprIdx;
  }

  /**
   * @return the exprType
   */
  public FieldType getExprType() {
    return exprType;
  }

  /**
   * @param exprType - the exprType to set
   */
  public void setExprType(FieldType exprType) {
    this.exprType = exprType;
  }

  /**
   * @return the exprDigits
   */
  public int getExprDigits() {
    return exprDigits;
  }

  /**
   * @param exprDigits - the exprDigits to set
   */
  public void setExprDigits(int exprDigits) {
    this.exprDigits = exprDigits;
  }

  /**
   * @return the exprSource
   */
  public Task getExprSource() {
    return exprSource;
  }

  /**
   * @param exprSource - the exprSource to set
   */
  public void setExprSource(Task exprSource) {
    this.exprSource = exprSource;
  }

  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    final CommandBuilder cmdBuilder = new CommandBuilder();
    cmdBuilder.addTaskId(getTaskName());
    cmdBuilder.addIntAttribute("expidx", getExprIdx());
    // No exptype is sent for FieldType.NONE. Otherwise the type code is sent as a char, followed
    // by the digits only when they are positive, e.g. code 'N' with 5 digits gives exptype="N5".
    if (getExprType() != FieldType.NONE)
    {
      String digits = (getExprDigits() > 0 ? getExprDigits() + "" : "");
      cmdBuilder.addAttribute("exptype", (char)getExprType().getCode() + digits);
    }
    // mprg_source is the task tag of the source task, and is written only when a source was set.
    if (getExprSource() != null)
      cmdBuilder.addAttribute("mprg_source", getExprSource().getTaskTag());
    return cmdBuilder.build();
  }

  @Override
  protected String getType() {
    return "evaluate";
  }
}
