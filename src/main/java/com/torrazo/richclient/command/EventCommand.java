package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.Task;

/**
 * This command is for sending Magic event to the server
 */
public class EventCommand extends Command implements TaskCommand {

  private String taskName;
  private int    magicEvent;
  private int    key;
  /** id of the client record the event is about; Integer.MIN_VALUE when none */
  private int    clientRecId = Integer.MIN_VALUE;

  /**
   * The event code is fixed at construction; its setter is private.
   */
  public EventCommand(int magicEvent) {
    setMagicEvent(magicEvent);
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
   * @return the magicEvent
   */
  public int getMagicEvent() {
    return magicEvent;
  }

  /**
   * @param magicEvent - the magicEvent to set
   */
  private void setMagicEvent(int magicEvent) {
    this.magicEvent = magicEvent;
  }

  /**
   * @return the key
   */
  public int getKey() {
    return key;
  }

  /**
   * @param key - the key to set
   */
  public void setKey(int key) {
    this.key = key;
  }

  public int getClientRecId() {
    return clientRecId;
  }

  /**
   * @param clientRecId - the id of the client record the event is about
   */
  public void setClientRecId(int clientRecId) {
    this.clientRecId = clientRecId;
  }

  /**
   * Skips sending only when the named task is known but has not started yet; an unnamed or unknown
   * task still sends.
   */
  @Override
  protected boolean isValid() {
    return (getTaskName() == null || MGDataManager.getInstance().getTask(getTaskName()) == null
        || MGDataManager.getInstance().getTask(getTaskName()).isStarted());
  }

  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    final CommandBuilder cmdBuilder = new CommandBuilder();
    cmdBuilder.addTaskId(getTaskName());
    cmdBuilder.addMagicEvent(getMagicEvent());
    if (getClientRecId() != Integer.MIN_VALUE)
      cmdBuilder.addIntAttribute("clientrecid", getClientRecId());
    return cmdBuilder.build();
  }

  @Override
  protected String getType() {
    return "event";
  }
}
