// Stand-in for Confluence's label parser: checks a label name (no blanks and none of the characters labels may
// not hold) and gives it in lower case. A team label, the category of a space, is named with the prefix "team:".
package com.atlassian.confluence.labels;

import java.util.Locale;

public final class LabelParser {
    public static final String TEAM_LABEL_PREFIX = "team:";
    private static final String INVALID_CHARACTERS = ":;,.?&[]()#^*@!<>";

    private LabelParser() {
    }

    /** the parsed name, or null when the name is blank or not a valid label name */
    public static ParsedLabelName parse(String labelName) {
        if (labelName == null || labelName.isBlank()) {
            return null;
        }
        String name = labelName.trim();
        for (char c : name.toCharArray()) {
            if (Character.isWhitespace(c) || INVALID_CHARACTERS.indexOf(c) >= 0) {
                return null;
            }
        }
        return new ParsedLabelName(name.toLowerCase(Locale.ROOT));
    }

    public static String getInvalidCharactersAsString() {
        return String.join(", ", INVALID_CHARACTERS.split("")) + " or a space";
    }
}
