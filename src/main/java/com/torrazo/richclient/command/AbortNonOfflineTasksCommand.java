package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;

/**
 * This command asks to abort the tasks that are not offline tasks.
 */
public class AbortNonOfflineTasksCommand extends Command {

  /**
   * Sends shouldPreProcess="Y" with no task id; focus attributes are still added by the base
   * class.
   */
  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    final CommandBuilder cmdBuilder = new CommandBuilder();
    cmdBuilder.addAttribute("shouldPreProcess", "Y");
    return cmdBuilder.build();
  }

  @Override
  protected String getType() {
    return "abortNonOfflineTasks";
  }
}
