// Stand-in for the Atlassian spring scanner's @ComponentImport: marks a constructor parameter as a host service.
// The host launcher supplies such parameters by type from the host stand-ins.
package com.atlassian.plugin.spring.scanner.annotation.imports;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD, ElementType.METHOD})
public @interface ComponentImport {
    String value() default "";
}
