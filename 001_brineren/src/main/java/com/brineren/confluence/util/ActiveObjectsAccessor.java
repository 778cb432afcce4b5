/*
 * Spring bean that takes the ActiveObjects instance from the ActiveObjectsManager bean once its
 * properties are set, then hands it to subclasses through getAo after the module reports it is
 * initialized. Spring calls setApplicationContext before afterPropertiesSet, so the context is
 * ready for the lookup.
 */
package com.brineren.confluence.util;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.validation.constraints.NotNull;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class ActiveObjectsAccessor implements InitializingBean, ApplicationContextAware {

    private ApplicationContext applicationContext;

    private ActiveObjects ao;

    /**
     * Once true, getAo returns ao at once without waiting; setInitialized lets callers set or
     * clear it.
     */
    private boolean isInitialized = false;

    @Override
    public void setApplicationContext(@NotNull ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        ActiveObjectsManager activeObjectsManager = applicationContext.getBean(ActiveObjectsManager.class);
        if (activeObjectsManager != null) {
            ao = activeObjectsManager.getActiveObjects();
        }
    }

    protected ActiveObjects getAo() {
        if (!isInitialized) {
            int count = 0;
            // Each pass waits up to one minute; only an interrupted, failed or timed-out wait
            // increments count, so ten such failures end the loop and getAo returns null.
            while (!isInitialized && count < 10) {
                try {
                    ao.moduleMetaData().awaitInitialization(1, TimeUnit.MINUTES);
                    isInitialized = ao.moduleMetaData().isInitialized();
                    if (!isInitialized) {
                        continue;
                    }
                    return ao;
                } catch (InterruptedException | ExecutionException | TimeoutException exp) {
                    count++;
                }
            }
            return null;
        } else {
            return ao;
        }
    }

    public void setInitialized(boolean initialized) {
        isInitialized = initialized;
    }
}
