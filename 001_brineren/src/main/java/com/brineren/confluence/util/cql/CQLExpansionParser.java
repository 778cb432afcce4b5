/*
 * Turns comma-separated expansion strings into Confluence Expansion arrays, where each dotted path
 * becomes a chain of nested expansions. A blank input yields an empty array. Parts are used as
 * given, without trimming.
 */
package com.brineren.confluence.util.cql;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.Expansions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CQLExpansionParser {
    public static Expansion[] parse(final String... individualExpansions) {
        return new ExpansionsParserImpl().parseExpansion(individualExpansions).toArray();
    }

    /**
     * Example: "space,history.lastUpdated" gives two top-level expansions, space and history, with
     * lastUpdated nested under history.
     */
    public static Expansion[] parse(final String expand) {
        return StringUtils.isBlank(expand) ? new Expansion[]{} : parse(expand.split(","));
    }

    private static final class ExpansionsParserImpl {
        public Expansions parseExpansion(final String... individualExpansions) {
            final List<Expansion> expandyBits = new ArrayList<Expansion>(individualExpansions.length);
            for (final String individualExpansion : individualExpansions) {
                expandyBits.add(toExpansion(individualExpansion));
            }
            return new Expansions(expandyBits);
        }

        private Expansion toExpansion(final String individualExpansion) {
            final String[] pathParts = individualExpansion.split("\\.");
            return toExpansion(pathParts);
        }

        /**
         * Recursive: the first segment becomes the expansion, and the remaining segments become
         * its single child. Example: a.b.c gives a with child b, whose child is c.
         */
        private Expansion toExpansion(final String[] pathDotParts) {
            final String pathStart = pathDotParts[0];
            return pathDotParts.length == 1
                    ? new Expansion(pathStart)
                    : new Expansion(pathStart, new Expansions(new Expansion[]{toExpansion(rest(pathDotParts))}));
        }

        private String[] rest(final String[] pathParts) {
            return Arrays.copyOfRange(pathParts, 1, pathParts.length);
        }
    }
}
