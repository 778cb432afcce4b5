// Stand-in for SAL's factory of executors that carry the caller's thread-local context. The plugin imports it as a service and calls none of its members.
package com.atlassian.sal.api.executor;

public interface ThreadLocalDelegateExecutorFactory {
}
