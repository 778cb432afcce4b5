package com.brineren.confluence.ipc;

import com.atlassian.confluence.pages.AbstractPage;

//Purpose is getting/setting/removing metadata

public interface ValueAccessor {

    /**
     * loopIterations is handed on unchanged to nested lookups.
     */
    String getValue(AbstractPage page, String key, int loopIterations);

    void setValue(AbstractPage page, String key, String value);

    void removeValue(AbstractPage page, String key);

}
