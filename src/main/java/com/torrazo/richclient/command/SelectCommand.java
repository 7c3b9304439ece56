/*
 * Sends event 387 with one option character appended after EventCommand's parameters. The enums
 * Action, Mode and Kind each name the same three choices, and each turns into an Option through
 * toOption by matching the constant's name.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;

/**
 * The select event (387) of a task: it ends the task's current record handling with the given
 * option, e.g. cancel the edit or roll the transaction back. A local task carries it out through
 * SelectTask; otherwise it goes to the server as an event with the option attached.
 */
public class SelectCommand extends EventCommand {

  public static final int SELECT_EVENT = 387;

  /**
   * The option sent with the command.
   */
  public enum Option {
    NONE('N'), CANCEL('C'), ROLLBACK('R');

    private final char code;

    Option(char code) {
      this.code = code;
    }

    public char getCode() {
      return code;
    }
  }

  /**
   * The action a task's input state or transaction handler asks for.
   */
  public enum Action {
    NONE, CANCEL, ROLLBACK;

    public Option toOption() {
      // Option.valueOf(name()) works only while every constant here has an Option constant of the
      // same name; a constant without one makes toOption throw IllegalArgumentException.
      return Option.valueOf(name());
    }
  }

  /**
   * The mode in which a select command is queued on a commands table.
   */
  public enum Mode {
    NONE, CANCEL, ROLLBACK;

    public Option toOption() {
      return Option.valueOf(name());
    }
  }

  /**
   * The kind of rollback a transaction ends with.
   */
  public enum Kind {
    NONE, CANCEL, ROLLBACK;

    public Option toOption() {
      return Option.valueOf(name());
    }
  }

  private Option option = Option.NONE;

  public SelectCommand() {
    super(SELECT_EVENT);
  }

  public Option getOption() {
    return option;
  }

  public void setOption(Option option) {
    // A null option is stored as NONE, so buildParams can always call getOption().getCode(), and
    // in that case it sends 'N'.
    this.option = (option != null ? option : Option.NONE);
  }

  public boolean isCancel() {
    return option == Option.CANCEL;
  }

  public boolean isRollback() {
    return option == Option.ROLLBACK;
  }

  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    final CommandBuilder cmdBuilder = new CommandBuilder();
    // CANCEL is written as 'C' and ROLLBACK as 'R'.
    cmdBuilder.addCharAttribute("option", getOption().getCode());
    return super.buildParams(hasData) + cmdBuilder.build();
  }
}
