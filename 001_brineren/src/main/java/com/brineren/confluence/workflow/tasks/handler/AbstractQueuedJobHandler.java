package com.brineren.confluence.workflow.tasks.handler;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.workflow.tasks.model.QueuedJobModel;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.function.Supplier;

/**
 * Runs the queued jobs of one model class. The model class is the type argument of the subclass, and
 * the queue's job type is named after it ("WorkflowAction" for WorkflowActionModel).
 */
public abstract class AbstractQueuedJobHandler<T extends QueuedJobModel> {

    /**
     * Set by each subclass; resolves the user a job runs as.
     */
    protected UserAccessor userAccessor;

    /**
     * Runs the job. Called by the queue job, outside of any request.
     */
    public abstract void handle(T model);

    /**
     * The model class this handler runs, read from the subclass's type argument.
     */
    @SuppressWarnings("unchecked")
    public Class<T> getModelClass() {
        Class<?> type = getClass();
        while (type != null && type.getSuperclass() != AbstractQueuedJobHandler.class) {
            type = type.getSuperclass();
        }
        if (type != null) {
            Type superType = type.getGenericSuperclass();
            if (superType instanceof ParameterizedType) {
                Type argument = ((ParameterizedType) superType).getActualTypeArguments()[0];
                if (argument instanceof Class) {
                    return (Class<T>) argument;
                }
            }
        }
        throw new IllegalStateException(getClass().getName() + " does not name its model class");
    }

    /**
     * Runs the work as the named user (anonymous when the name is null or unknown), restoring the user
     * of the thread afterwards.
     */
    protected <R> R runAs(String userName, Supplier<R> work) {
        ConfluenceUser before = AuthenticatedUserThreadLocal.get();
        ConfluenceUser user = userName == null || userAccessor == null ? null : userAccessor.getUserByName(userName);
        AuthenticatedUserThreadLocal.set(user);
        try {
            return work.get();
        } finally {
            AuthenticatedUserThreadLocal.set(before);
        }
    }
}
