package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.command.OpenCommand;
import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.local.data.operations.OperationResult;
import com.torrazo.richclient.engine.dataview.locate.columns.DataViewColumn;
import com.torrazo.richclient.monitor.TreeNode;
import com.torrazo.util.DataTypes.FieldType;
import com.prirara.java.elemnts.TextUtils;

/**
 * command to run incremental search
 */
public class IncrementalSearchCommand extends FirstChunkCommand {

  /**
   * Column that is searched
   */
  int columnIndex;

  /**
   * Searchable text
   */
  String text;

  /**
   * Search command
   */
  OpenCommand command;

  @Override
  public Command getSource() {
    return getSearchCommand();
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public OpenCommand getSearchCommand() {
    return command;
  }

  /**
   * Replace the text of the search
   */
  private boolean replace;

  public boolean isReplace() {
    return replace;
  }

  public void setReplace(boolean replace) {
    this.replace = replace;
  }

  public IncrementalSearchCommand(OpenCommand cmd) {
    super(cmd);
    setCloseView(false);
    columnIndex = cmd.getFieldIndex();
    text = cmd.getSearchText();
    setReplace(cmd.isReplace());
    command = cmd;
  }

  @Override
  public TreeNode execute() {

    TreeNode node = new OperationResult();

    /*
     * Join the current search parameter with the new one.
     */
    if (isReplace()) {
      // A leading 0xFF character means backspace: with replace it clears the search string,
      // otherwise it drops the last character.
      if (!TextUtils.isEmpty(getText()) && getText().charAt(0) == (char) 0xFF) {
        getLocalDataView().setSearchString("");
      } else {
        getLocalDataView().setSearchString(getText());
      }
    } else {
      if (!TextUtils.isEmpty(getText()) && getText().charAt(0) == (char) 0xFF) {

        // Backspace on an empty search string leaves it empty.
        if (getLocalDataView().getSearchString().length() > 0) {
          int delimiterPosition = getLocalDataView().getSearchString().length() - 1;
          getLocalDataView().setSearchString(getLocalDataView().getSearchString().substring(0, delimiterPosition));
        }
      } else {
        // Without replace the new text is appended, e.g. "ab" then "c" gives "abc".
        String searchString = getLocalDataView().getSearchString() + getText();
        getLocalDataView().setSearchString(searchString);
      }
    }
    setText(getLocalDataView().getSearchString());

    // Shortens the text one character at a time until a match gives a start position, e.g. "abx"
    // tries "abx", then "ab", then "a".
    do {
      /*
       * Check match without loading the first chunk yet.
       */
      runSearch(getText());

      /*
       * If no match then delete last character
       */
      if (startPosition != null || TextUtils.isEmpty(getText())) {
        break;
      }
      // The do loop runs at least once, so an empty text ends the loop above before it is
      // shortened here.
      setText(getText().substring(0, getText().length() - 1));

    } while (!TextUtils.isEmpty(getText()));

    if (startPosition != null) {
      // A non-null start position makes FirstChunkCommand skip its own locate and fetch from the
      // match.
      node = super.execute();
      /*
       * Update incremental search field value.
       */
      getLocalDataView().setSearchString(getText());

      updateSearchLength(text);
    } else {
      // no match found, refresh the fields
      ((DataView) getTask().getDataView()).refreshFields();
    }

    return node;
  }

  private void updateSearchLength(String strSearchValue) {
    FieldType fieldType = getRuntimeView().getColumns().get(columnIndex).getFieldType();
    // The search length is kept only for alpha and unicode columns.
    if ((fieldType == FieldType.ALPHA) || (fieldType == FieldType.UNICODE)) {
      getTask().searchInfo.setLength(strSearchValue.length());
    }
  }

  /**
   * Run search using dedicated range locate command
   */
  private void runSearch(String text) {
    RangeLocateCommand command = new RangeLocateCommand(getSearchCommand(), text);
    command.setDataView(getLocalDataView());
    command.setLocalManager(getLocalManager());
    command.execute();

    startPosition = command.getCachedView();
  }

}
