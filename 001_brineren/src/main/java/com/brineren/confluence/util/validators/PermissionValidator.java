package com.brineren.confluence.util.validators;

import com.atlassian.crowd.exception.ApplicationPermissionException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Checks the permissions that annotations on a REST method ask for.
 */
public interface PermissionValidator {

    void validate(Collection<Annotation> annotations, Long pageId) throws ApplicationPermissionException;

    void validate(Collection<Annotation> annotations) throws ApplicationPermissionException;

    void validatePages(Collection<Annotation> annotations, List<Long> pageIds) throws ApplicationPermissionException;

    void validateSpaces(Collection<Annotation> annotations, List<String> spaceKeys) throws ApplicationPermissionException;

    /**
     * Subclass it anonymously inside a method ({@code new AnnotationGetterCommand() {}}) to get that
     * method's annotations, followed by those of its class.
     */
    abstract class AnnotationGetterCommand {

        public Collection<Annotation> getAllAnnotations() {
            List<Annotation> annotations = new ArrayList<>();
            Method method = getClass().getEnclosingMethod();
            if (method != null) {
                annotations.addAll(Arrays.asList(method.getAnnotations()));
            }
            Class<?> enclosingClass = getClass().getEnclosingClass();
            if (enclosingClass != null) {
                annotations.addAll(Arrays.asList(enclosingClass.getAnnotations()));
            }
            return annotations;
        }
    }
}
