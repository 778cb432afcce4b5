/*
 * Describes one input for a workflow parameter: id, name, optional description, current value, a
 * type and, for LIST, the allowed options. JAXB binds it field by field as an input element and
 * needs the no-argument constructor. The nested InputType turns lowercase strings into constants
 * and back through one shared name map, and both the Jackson 1 and Jackson 2 annotations route
 * JSON through forValue and toValue. fromWorkflowParameterType maps a WorkflowParameterType onto
 * the same constants. The other constructors all end in the six-argument one, and fields are only
 * read after that.
 */
package com.brineren.workflow.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement( name="input")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(description = "<p>Information related to an input field to get parameter info.</p><p>See the " +
        "<a href=\"https://docs.product.example/doc/workflowparametermacro/UzWWHo\">" +
        "workflow parameter macro</a> for further information.</p>")
public class InputField {

    @ApiModelProperty(value = "Unique identificator of the input field", dataType = "string")
    private String id;

    @ApiModelProperty(value = "Name of the related parameter", dataType = "string", example = "Reviewers")
    private String name;

    @ApiModelProperty(value = "Value for the parameter", dataType = "string", example = "confluence-users")
    private String value;

    @ApiModelProperty(value = "Input type from the supported ones", example = "group")
    private InputType type;

    @ApiModelProperty(value = "In case of LIST type, the valid options to show")
    private List<String> options;

    @ApiModelProperty(value = "Description of the related parameter", dataType = "string", example = "Reviewers group")
    private String description;
    
    @ApiModel(description = "Different supported input field's types")
    public static enum InputType {
        TEXT,
        USER,
        USERORGROUP,
        GROUP,
        DURATION,
        LIST;

        /**
         * Holds seven keys for six constants; "user-or-group" and "userorgroup" both map to
         * USERORGROUP, so either spelling parses.
         */
        private static final Map<String, InputType> namesMap = new HashMap<String, InputType>(3);
        static {
            namesMap.put("text", TEXT);
            namesMap.put("user", USER);
            namesMap.put("user-or-group", USERORGROUP);
            namesMap.put("userorgroup", USERORGROUP);
            namesMap.put("group", GROUP);
            namesMap.put("duration", DURATION);
            namesMap.put("list", LIST);
        }

        @JsonCreator
        @org.codehaus.jackson.annotate.JsonCreator
        public static InputType forValue(String value) {
            // Lower-cases the input before lookup, so "User-Or-Group" becomes "user-or-group" and
            // yields USERORGROUP. A null input stays null, and any name not in the map returns
            // null instead of throwing.
            return namesMap.get(StringUtils.lowerCase(value));
        }

        @JsonValue
        @org.codehaus.jackson.annotate.JsonValue
        public String toValue() {
            // Returns the first key whose value is this constant. For USERORGROUP two keys match,
            // and the one returned follows HashMap iteration order.
            for (Map.Entry<String, InputType> entry : namesMap.entrySet()) {
                if (entry.getValue() == this)
                    return entry.getKey();
            }

            return null;
        }
        
        /**
         * STRING maps to TEXT and the other listed names map to the constant of the same name; any
         * other value falls back to TEXT. A null argument throws NullPointerException at the
         * switch.
         */
        public static InputType fromWorkflowParameterType(WorkflowParameterType type) {
            switch (type) {
                case STRING:
                    return TEXT;
                case USER:
                    return USER;
                case USERORGROUP:
                    return USERORGROUP;
                case GROUP:
                    return GROUP;
                case DURATION:
                    return DURATION;
                case LIST:
                    return LIST;
                default:
                    return TEXT;
            }
        }
    };

    public InputField() {
    }

    public InputField(String id, String name, String value, InputType type) {
        // Description and options are left null.
        this(id, name, null, value, type, null);
    }

    public InputField(String id, String name, String value, List<String> options) {
        // The type is always LIST here and the description is null.
        this(id, name, null, value, InputType.LIST, options);
    }

    public InputField(String id, String name, String description, String value, InputType type, List<String> options) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.value = value;
        this.type = type;
        this.options = options;
    }
    
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getValue() {
        return value;
    }

    public InputType getType() {
        return type;
    }

    public List<String> getOptions() {
        return options;
    }
}
