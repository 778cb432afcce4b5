// Stand-in for the host's XWork marker of a member (or a type) whose object request parameters may reach through
// nested names such as "settings.name"; the host sets a nested parameter only through a getter so marked.
package com.atlassian.xwork;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface ParameterSafe {
}
