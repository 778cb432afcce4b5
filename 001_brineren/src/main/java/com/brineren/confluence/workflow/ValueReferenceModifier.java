/*
 * Recognises an optional trailing modifier in a value reference, such as "> fullname @", and
 * reformats a comma-separated list of user names to match. extractValueReferenceModifier finds
 * which modifier applies, and removeValueReferenceModifier strips it so that the reference still
 * ends in '@'. modify then converts the resolved names. Full-name lookups fetch UserAccessor from
 * PluginContainerManager on every call.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.util.PluginContainerManager;

import java.util.Arrays;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum ValueReferenceModifier {
    WIKI_LINK("wiki-link"),
    FULLNAME("fullname");

    private static final Logger log = LoggerFactory.getLogger(ValueReferenceModifier.class);

    private String modifier;
    private Pattern pattern;
    private static UserAccessor userAccessor;

    ValueReferenceModifier(String modifier) {
        this.modifier = modifier;
        // Matches at least one character, then '>', optional whitespace, the modifier, optional
        // whitespace and a final '@'; "@assignee > fullname @" matches FULLNAME.
        this.pattern = Pattern.compile(".+>\\s*(" + modifier + ")\\s*@$");
    }

    public String getModifier() {
        return this.modifier;
    }

    public Pattern getPattern() {
        return this.pattern;
    }

    public String toString() {
        return modifier;
    }

    /**
     * WIKI_LINK turns "u1, u2" into "[~u1], [~u2]". StringUtils.split drops empty tokens, and a
     * null input makes Arrays.stream throw NullPointerException.
     */
    public String modify(String userNames) {
        Function<String,String> converter = null;
        if (this.equals(WIKI_LINK)) {
            converter = (userName) -> "[~"+userName.trim()+"]";
        } else if (this.equals(FULLNAME)) {
            converter = (userName) -> getUserFullNameSafe(userName.trim());
        }
        if (converter != null) {
            return Arrays.stream(StringUtils.split(userNames, ","))
                    .map(converter)
                    .collect(Collectors.joining(", "));
        }
        return userNames;
    }

    @Nullable
    public static ValueReferenceModifier extractValueReferenceModifier(String valueReference) {
        // Constants are tried in declaration order on the trimmed reference; the first match wins,
        // and null means no modifier.
        for (ValueReferenceModifier valueReferenceModifier : values()) {
            Matcher matcher = valueReferenceModifier.getPattern().matcher(valueReference.trim());
            if (matcher.find()) {
                return valueReferenceModifier;
            }
        }
        return null;
    }


    public static String removeValueReferenceModifier(String valueReference, ValueReferenceModifier valueReferenceModifier) {
        if (valueReferenceModifier != null) {
            // "@assignee > fullname @" loses " > fullname @", is trimmed to "@assignee" and gets
            // '@' back, giving "@assignee@".
            return StringUtils.removePattern(valueReference, "\\s*>\\s*" + valueReferenceModifier.getModifier() + "\\s*@$").trim() + '@';
        }
        return valueReference;
    }


    /**
     * An unknown user logs an error and contributes an empty string, so the joined result can
     * contain ", , ".
     */
    private String getUserFullNameSafe(String userName) {
        ConfluenceUser user = getUserAccessor().getUserByName(userName);
        if (user != null) {
            return user.getFullName();
        }
        log.error("unable to retrieve full name for user: " + userName + ". The user does not exist.");
        return "";
    }

    private static UserAccessor getUserAccessor() {
        return PluginContainerManager.getComponent(UserAccessor.class);
    }

}
