// Stand-in for SAL's marker of an action (class or method) that asks an administrator to confirm the password
// again (web sudo). The host signs every request in with HTTP basic, so each request carries the password already.
package com.atlassian.sal.api.websudo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface WebSudoRequired {
}
