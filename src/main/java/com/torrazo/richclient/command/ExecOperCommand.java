package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.argument.Operation;
import com.torrazo.richclient.argument.OperationVariables;
import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.xml.XmlTokenizer;

/**
 * This command executes an operation.
 */
public class ExecOperCommand extends Command implements TaskCommand
{

  private String            taskName;
  private String            handlerId;
  private int               operIdx;
  private int               ditIdx;
  private String            value;

  // data to be converted into content
  private Task              task;
  private Operation         operOptions;

  private boolean           checkOnly;

  /**
   * Integer.MIN_VALUE marks "no ditIdx", so addDitIdx leaves that attribute out until a real index
   * is set.
   */
  public ExecOperCommand()
  {
    setDitIdx(Integer.MIN_VALUE);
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
   * @return the handlerId
   */
  public String getHandlerId() {
  	return handlerId;
  }

  /**
   * @param handlerId - the handlerId to set
   */
  public void setHandlerId(String handlerId) {
    this.handlerId = handlerId;
  }

  /**
   * @return the operIdx
   */
  public int getOperIdx() {
    return operIdx;
  }

  /**
   * @param operIdx - the operIdx to set
   */
  public void setOperIdx(int operIdx) {
    this.operIdx = operIdx;
  }

  /**
   * @return the ditIdx
   */
  public int getDitIdx() {
    return ditIdx;
  }

  /**
   * @param ditIdx - the ditIdx to set
   */
  public void setDitIdx(int ditIdx) {
    this.ditIdx = ditIdx;
  }

  /**
   * @return the value
   */
  public String getValue() {
    return value;
  }

  /**
   * @param value - the value to set
   */
  public void setValue(String value) {
    this.value = value;
  }

  public Task getTask() {
    return task;
  }

  public void setTask(Task task) {
    this.task = task;
  }

  /**
   * @return the data view of the command's task, which the operation works on; null without a
   *         task
   */
  public DataView getDataviewSpec() {
    return task != null ? (DataView) task.getDataView() : null;
  }

  public Operation getOperOptions() {
    return operOptions;
  }

  public void setOperOptions(Operation operOptions) {
    this.operOptions = operOptions;
  }

  public boolean isCheckOnly() {
    return checkOnly;
  }

  public void setCheckOnly(boolean checkOnly) {
    this.checkOnly = checkOnly;
  }

  /**
   * initialize operation in order to prepare Variables string
   */
  public void initOperation(OperationVariables op)
  {
    operation = new OperationVariables();
    operation.setOperation(MGDataManager.getInstance().resolveName(getTaskName()), getHandlerId(), getOperIdx());
    operation.addVariables(op);
  }
  OperationVariables operation;

  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    final CommandBuilder cmdBuilder = new CommandBuilder();
    // When operation variables are present, the handler and index travel inside the content
    // instead of as attributes.
    boolean isOpVariables = (operation != null && !operation.isEmpty()); 
    // the variables are the body of the element, so the opening tag stays open
    hasData.value = isOpVariables;
    cmdBuilder.addTaskId(getTaskName());
    if (getHandlerId() != null && !isOpVariables)
      cmdBuilder.addAttribute("handlerid", getHandlerId());
    // Integer.MIN_VALUE excludes only that value; an unset operIdx of zero is still sent.
    if (getOperIdx() > Integer.MIN_VALUE && !isOpVariables)
      cmdBuilder.addIntAttribute("operidx", getOperIdx());
    cmdBuilder.addDitIdx(getDitIdx());
    if (getValue() != null)
      cmdBuilder.addAttribute("val", XmlTokenizer.escape(getValue()));
    if (isCheckOnly())
      cmdBuilder.addAttribute("checkOnly", "1");
    return cmdBuilder.build();
  }

  /**
   * Returns the operation variables and the closing tag, or nothing when there are no variables.
   */
  @Override
  protected String getContent() {
    boolean isOpVariables = (operation != null && !operation.isEmpty());
    if (isOpVariables)
    {
      StringBuilder sb = new StringBuilder();
      operation.buildXml(sb);
      sb.append("\n   </command>");
      return sb.toString();
    }
    return "";
  }

  @Override
  protected String getType() {
    return "execoper";
  }
}
