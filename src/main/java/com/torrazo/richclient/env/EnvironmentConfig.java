/*
 * Keeps the client's environment settings, which the server sends as tagged entries, in a map
 * keyed by "[SECTION]name", and lets the client read, change and expand them. EnvironmentConfig
 * passes every call to one EnvironmentSection. That section fills its entries through
 * ValueEntry.parse and answers lookups with getValue, which prefers live values held by
 * ClientContext for environment keys. It applies "name=value" strings with parseAndApply, which
 * stores the accepted pairs, pushes known environment keys into ClientContext and, when asked,
 * forwards the string to the server. Keys outside the [MAGIC_LOGICAL_NAMES] section are
 * upper-cased both when stored and when looked up, so those lookups ignore case.
 */
package com.torrazo.richclient.env;

import java.util.Iterator;

import com.prirara.java.elemnts.Ref;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.richclient.ClientBase;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.ClientLauncher;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.command.InputForceWriteCommand;
import com.torrazo.richclient.session.ServerSession;
import com.torrazo.richclient.monitor.MirrorParamMap;
import com.torrazo.richclient.monitor.ParamActions;
import com.torrazo.richclient.monitor.ParamEntry;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.xml.XmlTokenizer;

/**
 * Every public method here passes straight to the single section instance, which lives as long as
 * this object.
 */
public class EnvironmentConfig {

    /** The environment settings the server sent (the INI-style sections). */
    private final EnvironmentSection section = new EnvironmentSection();

    public EnvironmentSection getSection() {
        return section;
    }

    /**
     * Reads one element of the server's environment table; false when there is nothing more to
     * read.
     */
    public boolean parseTag(String tag, XmlTokenizer tokenizer) {
        return section.parseTag(tag, tokenizer);
    }

    /**
     * Replaces every %name% in the text with the value of the logical name.
     */
    public String expandVariables(String text) {
        return section.expandVariables(text);
    }

    /**
     * A map of environment entries whose values are ValueEntry objects, with lookup, prefix
     * search, "name=value" updates and %name% expansion on top of the inherited storage.
     */
    public static class EnvironmentSection extends MirrorParamMap<ValueEntry> {

        @Override
        protected ValueEntry newValue() {
            // Hands out the empty entry the base map fills while reading tags, by way of the
            // protected createEntry, which a subclass can override.
            return createEntry();
        }

        public EnvironmentSection() {
            rootTag = "environment";
        }

        /**
         * Returns the value for a key such as "[MAGIC_ENV]owner", a bare name such as "owner", or
         * a key in another section. Returns null when neither a live value nor a stored entry
         * exists. The key must not be empty, because its first character is read.
         */
        public String getValue(String key) {

            String magicEnvKey;
            String computedValue = null;

            // A bare name and a "[MAGIC_ENV]" key both give a name for the live and conversion
            // lookups, while other bracketed sections get none.
            if (key.charAt(0) == '[') {
                if (key.startsWith("[MAGIC_ENV]")) {
                    magicEnvKey = key.substring("[MAGIC_ENV]".length());
                } else {
                    magicEnvKey = null;
                }
            } else {
                magicEnvKey = key;
            }

            // Logical names keep their case, so "%Home%" and "%HOME%" are different names.
            if (!key.startsWith("[MAGIC_LOGICAL_NAMES]")) {
                key = key.toUpperCase();
            }
            
            if (magicEnvKey != null) {
                // Live values win over the stored map; an unlisted name gives null and falls
                // through to the map.
                computedValue = getSystemValue(magicEnvKey);
            }

            if (computedValue != null) {
                return computedValue;
            }
            else {
                try {
                    // The map is searched with the full key as given, upper-cased, not with the
                    // stripped name.
                    Object obj = super.get(key);
                    if (obj == null) {
                        return computedValue;
                    }
                    computedValue = obj.toString();
                    try {
                        if (magicEnvKey != null) {
                            // If conversion throws, for example parseInt on "abc", the exception
                            // is swallowed and the raw stored string is returned instead.
                            computedValue = convertValue(magicEnvKey, computedValue);
                        }
                    }
                    catch (Exception ignored) {
                    }
                }
                catch (Exception ignored) {
                }
            }

            return computedValue;
        }

        /**
         * Returns the index-th stored entry, counting from 1, whose key starts with the given
         * prefix, as "suffix=value". For example, keys "[MAGIC_PRINTERS]A" and "[MAGIC_PRINTERS]B"
         * with prefix "[magic_printers]" and index 2 give "B=" plus B's value. An index of 1 or
         * less gives the first match. Returns null when there are fewer matches.
         */
        public String findEntry(String key, int index) {

            String entry = null;

            key = key.toUpperCase().trim();

            boolean matchFound = false;

            Iterator<String> iterator = map.keySet().iterator();

            while (iterator.hasNext()) {
                entry = iterator.next();
                // The scan ends at the first non-matching key after a match, so only a run of
                // adjacent matches in the map's iteration order is counted.
                if (entry.startsWith(key)) {
                    matchFound = true;
                    if (index > 1) {
                        index--;
                        continue;
                    }
                    return entry.substring(key.length()) + "=" + map.get(entry);
                }
                else if (matchFound)
                {
                    break;
                }
            }
            return null;
        }

        /**
         * Reads the current value of a known environment name from the running client, or returns
         * null for any other name. Names are compared in lower case.
         */
        private String getSystemValue(String key) {
            String value = null;

            key = key.toLowerCase();
            if (key.equals("decimalseparator")) {
                // Adding "" turns the single char into a String.
                value = ClientContext.getInstance().getEnvironment().getDecimalSeparator() + "";
            }
            else if (key.equals("date")) {
                value = FieldFormatter.getInstance().getPadChar() + "";
            }

            else if (key.equals("time")) {
                value = ClientContext.getInstance().getEnvironment().getTimeSeparator() + "";
            }

            else if (key.equals("owner")) {
                value = ClientContext.getInstance().getEnvironment().getOwner();
            }

            else if (key.equals("datemode")) {
                // Date mode, century, idle time, update-in-query and create-in-modify are read for
                // the component of the current task, so the result depends on which task is
                // active.
                value = ClientContext.getInstance().getEnvironment().getDateMode(ClientContext.getInstance().getCurrentTask().getComponentIndex()) + "";
            }

            else if (key.equals("century")) {
                value = Integer.toString(ClientContext.getInstance().getEnvironment().getCentury(ClientContext.getInstance().getCurrentTask().getComponentIndex()));
            }

            else if (key.equals("idletime")) {
                value = Integer.toString(ClientContext.getInstance().getEnvironment().getIdleTime(ClientContext.getInstance().getCurrentTask().getComponentIndex()));
            }

            else if (key.equals("updateinquery")) {
                value = Boolean.toString(ClientContext.getInstance().getEnvironment().isUpdateInQuery(ClientContext.getInstance().getCurrentTask().getComponentIndex()));
            }

            else if (key.equals("createinmodify")) {
                value = Boolean.toString(ClientContext.getInstance().getEnvironment().isCreateInModify(ClientContext.getInstance().getCurrentTask().getComponentIndex()));
            }

            else if (key.equals("contextinactivitytimeout")) {
                value = Long.toString(ClientContext.getInstance().getEnvironment().getContextInactivityTimeout());
            }

            else if (key.equals("contextunloadtimeout")) {
                value = Long.toString(ClientContext.getInstance().getEnvironment().getContextUnloadTimeout());
            }

            else if (key.equals("terminal")) {
                value = Integer.toString(ClientContext.getInstance().getEnvironment().getTerminal());
            }

            else if (key.equals("closetasksonparentactivate")) {
                value = Boolean.toString(ClientContext.getInstance().getEnvironment().isCloseTasksOnParentActivate());
            }

            return value;
        }

        /**
         * Normalizes a stored value for a known name and leaves other values as they are. An empty
         * value or a non-number throws here, and getValue catches it.
         */
        private String convertValue(String key, String value) {

            String convertedValue = value;

            key = key.toLowerCase();

            if (key.equals("tempdatabase") || key.equals("httptimeout") || key.equals("rtfbuffersize")
                    || key.equals("rangepoptime") || key.equals("temppoptime") || key.equals("batchpainttime")) {
                // Parsing and printing again drops leading zeros, so "007" becomes "7".
                convertedValue = Integer.toString(Integer.parseInt(value));
            }
            else if (key.equals("usesignedbrowserclient") || key.equals("closeprintedtablesinsubtasks")
                    || key.equals("generictextprinting") || key.equals("highresolutionprint") || key.equals("mergetrim")
                    || key.equals("originalimageload") || key.equals("printdatatrim") || key.equals("pscriptprintnt")
                    || key.equals("specialconvaddslash") || key.equals("specialfullexpandprint")
                    || key.equals("specialfulltext") || key.equals("speciallastlineprint")
                    || key.equals("specialprinteroem") || key.equals("embedfonts") || key.equals("centerscreeninonline")
                    || key.equals("repositionaftermodify") || key.equals("isamtransaction")) {
                // Only an upper-case 'Y' or a '1' as the first character counts as yes, so "yes"
                // becomes "N".
                convertedValue = (value.charAt(0) == 'Y' || value.charAt(0) == '1') ? "Y" : "N";
            }
            else if (key.equals("timeseparator") || key.equals("iotiming") || key.equals("thousandseparator")) {
                // Only the first character is kept, so ": " becomes ":".
                convertedValue = value.charAt(0) + "";
            }
            return convertedValue;
        }

        /**
         * Applies a string such as "A=1,[MAGIC_COMMS]X=a,b,c" and returns false if any name had no
         * value or was reserved. A non-numeric value for a numeric environment name throws from
         * applySystemValue after its pair was stored. The delete argument is unboxed, so it must
         * not be null.
         */
        public boolean parseAndApply(String entry, Boolean delete) {
            String tmpSubString = "";
            // Each split point gets one slot, and there can be at most one per character plus the
            // closing end marker.
            int[] entryIndexes = new int[entry.length() + 1];
            char[] separators = new char[entry.length() + 1];
            int index = 0;

            boolean ok = true;

            // Segment 0 starts at offset 0 with a dummy separator, and the scan starts at 1, so
            // the first character never splits.
            entryIndexes[index] = 0;
            separators[index++] = 's';
            boolean setValue = false;

            tmpSubString = entry;

            for (int i = 1; i < tmpSubString.length(); i++) {
                // An '=' or ',' starts a new segment at the next character, and the separator is
                // recorded for the segment before it.
                if ((tmpSubString.charAt(i) == '=' || tmpSubString.charAt(i) == ',') && tmpSubString.charAt(i - 1) != '\\') {
                    entryIndexes[index] = i + 1;
                    separators[index++] = tmpSubString.charAt(i);
                }
                // The first '*' is removed and ends splitting, so every later '=' or ',' stays
                // inside the last segment.
                if (tmpSubString.charAt(i) == '*') {
                    tmpSubString = tmpSubString.substring(0, i) + tmpSubString.substring(i + 1);
                    break;
                }
                // A backslash is removed, and the loop's step then passes over the character it
                // escaped.
                if (tmpSubString.charAt(i) == '\\') {
                    tmpSubString = tmpSubString.substring(0, i) + tmpSubString.substring(i + 1);
                }
            }

            // The end marker sits one past the end, so "end offset minus one" works for the last
            // segment as it does for the others, where it drops the separator.
            entryIndexes[index] = tmpSubString.length() + 1;
            separators[index++] = '\0';

            String name;
            String value;

            for (int i = 0; i < index - 1; i++) {
                // For "A=1,B=2" the offsets are 0,2,4,6,8 and the separators are s,=,,,=,\0, which
                // give the names "A" and "B" and the values "1" and "2".
                name = tmpSubString.substring(entryIndexes[i], entryIndexes[i + 1] - 1);
                if (separators[i + 1] == '=') {
                    // the section decides how many comma separated parts belong to the value
                    int numValues = getSectionCode(name);
                    int j;
                    // The value takes the segment after '=' plus at most numValues more segments
                    // that follow a ','. With numValues 2, "[MAGIC_COMMS]X=a,b,c" takes "a,b,c".
                    for (j = i + 1; j < i + 1 + numValues && separators[j + 1] == ','; j++) {
                    }
                    value = tmpSubString.substring(entryIndexes[i + 1], entryIndexes[j + 1] - 1);
                    // Moves past the value parts, so the loop's increment lands on the next name.
                    i = j;
                }
                else {
                    // A name followed by ',' or by the end of the string has no value.
                    value = null;
                }
                // A name without a value, and logical names marked reserved, which cannot be
                // overridden, are skipped and the call returns false, but later pairs are still
                // applied.
                if (value == null || isDefined(name)) {
                    ok = false;
                    continue;
                }
                else {
                    // A bare name is stored in the [MAGIC_ENV] section.
                    if (name.charAt(0) != '[') {
                        name = "[MAGIC_ENV]" + name;
                    }
                }
                if (!name.startsWith("[MAGIC_LOGICAL_NAMES]")) {
                    name = name.toUpperCase();
                }

                name = name.trim();
                value = value.trim();

                setValue = true;
                // An empty value removes the entry, except in the logical-names section, where an
                // empty string is stored as the value.
                if ((TextUtils.isEmpty(value)) && !name.startsWith("[MAGIC_LOGICAL_NAMES]")) {
                    super.remove(name);
                }
                else {
                    super.putParam(name, new ValueEntry(value), !delete);
                    // Called only for non-empty values, so the charAt(0) calls in applySystemValue
                    // never see an empty string.
                    applySystemValue(name, value);
                }
            }

            // The server is told only when at least one pair was stored, and only when online.
            // The whole original entry is sent as it came, with escapes and all sections.
            if (delete && setValue) {
                if (ClientLauncher.getMode() != ClientLauncher.ClientMode.LOCAL) {

                    InputForceWriteCommand inputForceWriteCommand = CommandFactory
                            .createInputForceWriteCommand(entry);

                    MGDataManager.getInstance().getData(0).getCommandQueue().add(inputForceWriteCommand);
                    ServerSession.getInstance().execute(ClientBase.TaskCommandMode.ONLY_COMMANDS);

                }
            }
            return ok;
        }

        /**
         * True when a bare name, or a logical-names key, matches a stored logical-names entry
         * marked reserved. Other bracketed sections never count as reserved.
         */
        private boolean isDefined(String entry) {
            if (!entry.startsWith("[") || entry.startsWith("[MAGIC_LOGICAL_NAMES]")) {
                // A bare name is checked as "[MAGIC_LOGICAL_NAMES]name", not under the [MAGIC_ENV]
                // key it will be stored as.
                String tmpName = entry.startsWith("[") ? entry : "[MAGIC_LOGICAL_NAMES]" + entry;
                if (map.containsKey(tmpName))
                    if (map.get(tmpName).isReserved()) {
                        return true;
                    }
            }
            return false;
        }

        /**
         * Returns how many extra comma-separated parts a section's value absorbs in parseAndApply.
         * A bare name, or an unlisted section, gives 0. The section name is compared without
         * regard to case, and a bracketed name needs its closing ']'.
         */
        private int getSectionCode(String entry) {
            if (entry.charAt(0) != '[') {
                return 0;
            }

            String section = entry.substring(1, entry.indexOf(']'));
            String name = entry.substring(entry.indexOf(']') + 1);

            section = section.toUpperCase();

            if (section.equals("MAGIC_ENV")) {
                // In [MAGIC_ENV] only "language" takes extra parts, and 999 lets it absorb every
                // comma part that follows.
                if (name.equalsIgnoreCase("language")) {
                    return 999;
                }
            }
            else if (section.equals("MAGIC_SYSTEMS")) {
                return 8;
            }
            else if (section.equals("MAGIC_DBMS")) {
                return 13;
            }
            else if (section.equals("MAGIC_SERVERS")) {
                return 6;
            }
            else if (section.equals("MAGIC_COMMS")) {
                return 2;
            }
            else if (section.equals("MAGIC_PRINTERS")) {
                return 3;
            }
            else if (section.equals("MAGIC_SYSTEM_MENU")) {
                return 11;
            }
            else if (section.equals("MAGIC_DATABASES")) {
                return 21;
            }
            else if (section.equals("MAGIC_LANGUAGE")) {
                return 1;
            }
            else if (section.equals("MAGIC_SERVICES")) {
                return 8;
            }
            else if (section.equals("TOOLS_MENU")) {
                return 7;
            }
            return 0;
        }

        /**
         * Pushes a stored [MAGIC_ENV] value into the running client for the names that
         * getSystemValue also reads, so later lookups return it. Other names and sections are
         * ignored.
         */
        private void applySystemValue(String name, String value) {
            if (name.startsWith("[MAGIC_ENV]")) {
                name = name.substring("[MAGIC_ENV]".length());

                if (name.toLowerCase().equals("decimalseparator")) {
                    ClientContext.getInstance().getEnvironment().setDecimalSeparator(value.charAt(0));
                }
                else if (name.toLowerCase().equals("date")) {
                    FieldFormatter.getInstance().setPadChar(value.charAt(0));
                }
                else if (name.toLowerCase().equals("time")) {
                    ClientContext.getInstance().getEnvironment().setTimeSeparator(value.charAt(0));
                }
                else if (name.toLowerCase().equals("owner")) {
                    ClientContext.getInstance().getEnvironment().setOwner(value);
                }
                else if (name.toLowerCase().equals("datemode")) {
                    // Like the getters, these per-component settings go to the current task's
                    // component.
                    ClientContext.getInstance().getEnvironment().setDateMode(ClientContext.getInstance().getCurrentTask().getComponentIndex(), value.charAt(0));
                }
                else if (name.toLowerCase().equals("century")) {
                    ClientContext.getInstance().getEnvironment().setCentury(ClientContext.getInstance().getCurrentTask().getComponentIndex(), Integer.parseInt(value));
                }
                else if (name.toLowerCase().equals("idletime")) {
                    ClientContext.getInstance().getEnvironment().setIdleTime(ClientContext.getInstance().getCurrentTask().getComponentIndex(), Integer.parseInt(value));
                }
                else if (name.toLowerCase().equals("updateinquery")) {
                    ClientContext.getInstance().getEnvironment()
                            .setUpdateInQuery(ClientContext.getInstance().getCurrentTask().getComponentIndex(), (value.charAt(0) == '1') ? true: false);
                }
                else if (name.toLowerCase().equals("createinmodify")) {
                    ClientContext.getInstance().getEnvironment()
                            .setCreateInModify(ClientContext.getInstance().getCurrentTask().getComponentIndex(), (value.charAt(0) == '1') ? true: false);
                }

                else if (name.toLowerCase().equals("contextinactivitytimeout")) {
                    ClientContext.getInstance().getEnvironment().setContextInactivityTimeout(Long.parseLong(value));
                }

                else if (name.toLowerCase().equals("contextunloadtimeout")) {
                    ClientContext.getInstance().getEnvironment().setContextUnloadTimeout(Long.parseLong(value));
                }

                else if (name.toLowerCase().equals("terminal")) {
                    ClientContext.getInstance().getEnvironment().setTerminal(Integer.parseInt(value));
                }

                else if (name.toLowerCase().equals("closetasksonparentactivate")) {
                    ClientContext.getInstance().getEnvironment()
                            .setCloseTasksOnParentActivate((value.charAt(0) == '1') ? true: false);
                }

            }
        }

        /**
         * Replaces every %name% in the string with the value of the logical name "name";
         * names without a value are removed, and a name whose value refers to itself is left.
         * Repeats until no more replacements are made.
         */
        public String expandVariables(String str) {
            StringBuilder environment = new StringBuilder(str);
            environment = expandAll(environment);
            return environment.toString();
        }

        /**
         * Makes passes over the text until a pass makes no expansion that changes its length. A
         * '\0' character ends a pass early.
         */
        private StringBuilder expandAll(StringBuilder str) {
            boolean end = false;
            while (!end) {
                end = true;
                int i = 0;

                while ((i < str.length()) && (str.charAt(i) != '\0')) {
                    if (str.charAt(i) == '%') {
                        int strLength = str.length();
                        Ref<StringBuilder> strRef = new Ref<StringBuilder>(str);
                        // The Ref carries back the builder returned by the replacement together
                        // with the position to resume from.
                        i = expandAt(strRef, i);
                        str = strRef.value;
                        if (strLength != str.length()) { // whether we made any replacements
                            end = false;
                        }
                    }
                    else {
                        i++;
                    }
                }
            }
            return str;
        }

        /**
         * Expands the %name% that starts at pos and returns where scanning resumes. If no closing
         * '%' follows, it returns the text length, which ends the pass.
         */
        private int expandAt(Ref<StringBuilder> strRef, int pos) {
            Boolean handleError = false;
            StringBuilder str = strRef.value;
            int start = pos;
            int end;

            pos++;
            // find terminating '%'
            for (end = pos; (end < str.length()) && (str.charAt(end) != '%'); end++) {
            }
            if (end >= str.length())
                handleError = true;
            else if (str.charAt(end) == '%') {
                // With a closing '%', scanning resumes at the start, so the text just put in is
                // scanned again in the same pass.
                pos = start;
            }
            if (handleError) {
                pos = end;
            }
            else {
                // For "x%HOME%y" this looks up "[MAGIC_LOGICAL_NAMES]HOME", case kept, and no live
                // value or conversion applies.
                String value = getValue("[MAGIC_LOGICAL_NAMES]" + str.substring(start + 1, end));

                if (value == null) {
                    // An unknown name is deleted together with its '%' signs. The next character
                    // is then stepped over, and the length change forces another pass.
                    str = TextUtils.replaceInRange(str, str.substring(pos, end + 1), "",
                            pos, end + 1 - pos);
                    pos++;
                }
                else if (value.contains(str.substring(start, end + 1))) {
                    // a name whose value holds its own reference would never end: it is left as
                    // it is
                    pos = end + 1;
                }
                else {
                    // For HOME="/h", "x%HOME%y" becomes "x/hy" and scanning resumes at '/'.
                    str = TextUtils.replaceInRange(str, str.substring(start, end + 1), value, start, end + 1 - start);
                }
            }
            strRef.value = str;
            return pos;
        }

        /**
         * Gives a non-reserved entry with no value.
         */
        protected ValueEntry createEntry() {
            return new ValueEntry();
        }

    }

    /**
     * One stored setting: its text and whether it is reserved, which makes parseAndApply refuse to
     * override it.
     */
    public static class ValueEntry implements ParamEntry {

        /**
         * Both constructors and every successful parse set this, so isReserved does not unbox
         * null.
         */
        private Boolean reserved;
        
        public boolean isReserved() {
            return reserved;
        }
  
        private String value;

        public ValueEntry() {
            reserved = false;
        }

        public ValueEntry(String value) {
            this.value = value;
            this.reserved = false;
        }

        @Override
        public String toIniString() {
            // Writes the value escaped and always adds writeToINI=F.
            return "value=\"" + XmlTokenizer.escape(value) + "\" writeToINI=F";
        }

        @Override
        public ParamActions.ParamAction parse(String key, XmlTokenizer tokenizer) {
            int index = -1;
            String xml = tokenizer.getXml();
            int end = xml.indexOf("/>", tokenizer.getPosition());

            index = TextUtils.indexOfRange(xml, "value=\"", tokenizer.getPosition(), end - tokenizer.getPosition());
            if (index != -1) {
                index += ("value=\"".length());
                int nTagIndex = TextUtils.indexOfRange(xml, "reserved=\"", tokenizer.getPosition(), end - tokenizer.getPosition());
                if (nTagIndex != -1) {
                    // With reserved="..." after the value, the value stops two characters before
                    // it, which drops the closing quote and the space. In value="abc" reserved="Y"
                    // this gives abc.
                    end = xml.indexOf("reserved=\"", index) - 2;
                } else {
                    // Without reserved, the one character before "/>" is dropped, which is the
                    // closing quote.
                    end = end - 1;
                }

                value = xml.substring(index, end).trim();

                if (nTagIndex != -1) {
                    // Reads the first character inside reserved="...", and only 'Y' marks the
                    // entry reserved.
                    reserved = (xml.charAt(nTagIndex + ("reserved".length() + 2))) == 'Y' ? true : false;
                } else {
                    reserved = false;
                }

                // Moves the tokenizer to the end of the value, which is still inside the tag.
                tokenizer.setPosition(end);

                // Logical-name keys get OK and every other key gets TOUPPER, which matches the
                // upper-casing done by getValue and parseAndApply.
                if (key.startsWith("[MAGIC_LOGICAL_NAMES]")) {
                    return ParamActions.ParamAction.OK;
                }
                else {
                    return ParamActions.ParamAction.TOUPPER;
                }
            }

            index = TextUtils.indexOfRange(xml, "removed", tokenizer.getPosition(), end - tokenizer.getPosition());

            if (index != -1) {
                return ParamActions.ParamAction.DELETE;
            }
            return ParamActions.ParamAction.FAILED;
        }

        @Override
        public String toString() {
            return value;
        }

    }

}
