/*
 * Builds a tree of named macros with parameters, nested child macros and an optional text body,
 * and renders it as brace markup through toString. Rendering writes an opening tag with its
 * parameters, then each child one depth level deeper, then the body, then a closing tag when the
 * macro has a body. Depth only affects indentation. The nested ParsedParameters class reads the
 * same parameter list back into a map and interprets prefix markers in values for conditional
 * checks.
 */
package com.brineren.confluence.workflowcontainer.model;

import com.atlassian.core.util.PairType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SerializableMacro {
    /**
     * Indent strings indexed by depth; depths beyond the last entry reuse the deepest one.
     */
    private final static String[] INDENTS = new String[]{"", "    ", "        ", "            ", "                ", "                     ", "                         "};

    private String name;
    private int depth;//used for representation format in the storage. Greater the depth - more spaces to use in representation for the macro.
    private List<PairType> parameters;
    /**
     * Decides whether a closing tag is written; it is set by the two-argument constructor, a
     * non-null setBody or addMacro.
     */
    boolean hasBody;

    //when set, the body is appended as is, without indentation or added line breaks
    boolean bodyPreformatted;

    private List<SerializableMacro> insideMacros;
    private String body;

    public SerializableMacro() {
        this("dummy");
    }

    public SerializableMacro(String name) {
        this.name = name;
        this.depth = 0;
        this.parameters = new ArrayList<>();
        this.insideMacros = new ArrayList<>();
    }

    public SerializableMacro(String name, boolean hasBody) {
        this(name);
        this.hasBody = hasBody;
    }

    /**
     * Passing null clears the body but leaves hasBody as it was.
     */
    public SerializableMacro setBody(final String body) {
        if (body != null) {
            hasBody = true;
        }
        this.body = body;
        return this;
    }

    public SerializableMacro addMacro(SerializableMacro macro) {
        if (macro == null) {
            return this;
        }
        hasBody = true;
        insideMacros.add(macro);
        return this;
    }

    public SerializableMacro addParameter(Object value) {
        addParameter((String) null, value);
        return this;
    }

    /**
     * Values that are null or blank after toString are dropped, so stored values are always
     * non-blank Strings, which the cast in processParameter relies on.
     */
    public SerializableMacro addParameter(String key, Object value) {
        if (value == null || StringUtils.isBlank(value.toString())) {
            return this;
        }
        parameters.add(new PairType(key, value.toString()));
        return this;
    }

    /**
     * Only the first array element is used as the key; an empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    public SerializableMacro addParameter(String[] key, Object value) {
        addParameter(key[0], value);
        return this;
    }

    public SerializableMacro addParameters(Map<String, String> parameters) {
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            addParameter(parameter.getKey(), parameter.getValue());
        }
        return this;
    }

    /**
     * Returns the value of the first parameter whose non-null key equals the argument, or null;
     * positional parameters with a null key never match.
     */
    public String getParameterValue(String parameterKey) {
        if (parameters != null) {
            for (PairType parameter : parameters) {
                if (parameter.getKey() != null && parameter.getKey().equals(parameterKey)) {
                    return parameter.getValue().toString();
                }
            }
        }
        return null;
    }

    /**
     * Example at depth 0: name panel with parameters (null,x), (title,T), (bg,red) and body "a\n
     * b" renders {panel:x|bg=red|title=T} and a newline, then lines a and b each prefixed with the
     * depth-1 indent, then {panel}.
     */
    @Override
    public String toString() {
        String indent = getIndent(depth);
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(indent).append('{').append(name);
        String separator = ":";
        if (parameters != null && parameters.size() > 0) {
            PairType param0 = parameters.get(0);
            processParameter(stringBuffer, param0, separator);
            separator = "|";
            if (parameters.size() > 1) {
                // The first parameter keeps its place and the rest are sorted by key; sorting the
                // subList view reorders the parameters field itself, so later getParameterValue
                // and getParameters calls see the sorted order.
                List<PairType> ordered = parameters.subList(1, parameters.size());
                Collections.sort(ordered, Comparator.comparing(p -> p.getKey().toString()));
                for (PairType paramX : ordered) {
                    processParameter(stringBuffer, paramX, separator);
                    separator = "|";
                }
            }
        }
        stringBuffer.append("}");
        // A preformatted macro gets no newline after its opening tag, its body is appended raw,
        // and its closing tag is not indented.
        if (!bodyPreformatted) {
            stringBuffer.append("\n");
        }
        for (SerializableMacro insideMacro : insideMacros) {
            // Children take their depth from the parent on each render, overwriting any depth they
            // had.
            insideMacro.depth = depth + 1;
            stringBuffer.append(insideMacro);
        }
        if (body != null) {
            if (bodyPreformatted) {
                stringBuffer.append(body);
            } else {
                String bodyIndent = getIndent(depth + 1);
                // Each body line is trimmed and re-indented, so its original leading whitespace is
                // lost and each line ends with a newline.
                String[] lines = body.split("\n");
                for (String line : lines) {
                    stringBuffer.append(bodyIndent).append(line.trim()).append("\n");
                }
            }
        }
        if (hasBody) {
            if (!bodyPreformatted) {
                stringBuffer.append(indent);
            }
            stringBuffer.append("{").append(name).append("}\n");
        }
        return stringBuffer.toString();
    }

    private void processParameter(StringBuffer stringBuffer, PairType parameter, String separator) {
        Serializable key = parameter.getKey();
        String value = (String) parameter.getValue();
        stringBuffer.append(separator);
        if (key != null) {
            stringBuffer.append(key).append("=");
        }
        stringBuffer.append(value);
    }

    private String getIndent(int depth) {
        if (depth >= INDENTS.length) {
            depth = INDENTS.length - 1;
        }
        return INDENTS[depth];
    }

    public boolean isBodyPreformatted() {
        return bodyPreformatted;
    }

    public void setBodyPreformatted(boolean bodyPreformatted) {
        this.bodyPreformatted = bodyPreformatted;
    }

    public ParsedParameters getParameters() {
        return new ParsedParameters(parameters);
    }

    public static class ParsedParameters {
        Map<String, String> params;
        public String value;
        public boolean not;
        public boolean all;
        public boolean greaterThan;
        public boolean lessThan;
        public String metadataName;

        public ParsedParameters(List<PairType> parameters) {
            params = new HashMap<>(parameters.size());
            for (PairType parameter : parameters) {
                String key = (String) parameter.getKey();
                // A key like "@status@" is stored as "@status" with metadataName "status"; when
                // there are several such keys, the last one wins.
                if (key != null && key.startsWith("@")) {
                    // metadata keys may also end with '@', which is dropped
                    if (key.endsWith("@")) {
                        key = key.substring(0, key.length() - 1);
                    }
                    metadataName = key.substring(1);
                }
                params.put(key, (String) parameter.getValue());

            }
        }

        /**
         * Results go to the public fields, which each call resets, so read value and the flags
         * before the next has or isMetadata call. Example: "!>5" gives not=true, greaterThan=true
         * and value "5", while "false" gives not=true. Only one of the ! and & prefixes is
         * stripped.
         */
        public boolean has(String key) {
            all = false;
            not = false;
            greaterThan = false;
            lessThan = false;
            value = params.get(key);
            if (value == null) {
                return false;
            }
            if (value.startsWith("!")) {
                this.value = this.value.substring(1);
                not = true;
            } else if (value.startsWith("&")) {
                this.value = this.value.substring(1);
                this.all = true;
            }
            if (this.value.equalsIgnoreCase("true")) {
                not = false;
            } else if (this.value.equalsIgnoreCase("false")) {
                not = true;
            }
            if (this.value.startsWith("<")) {
                lessThan = true;
                this.value = this.value.substring(1);
            } else if (this.value.startsWith(">")) {
                greaterThan = true;
                this.value = this.value.substring(1);
            }
            return true;
        }

        public boolean isMetadata() {
            return metadataName != null && has("@" + metadataName);
        }

        @Override
        public String toString() {
            return params.toString();
        }

    }
}
