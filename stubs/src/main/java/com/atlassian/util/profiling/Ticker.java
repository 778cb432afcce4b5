// Stand-in for Atlassian profiling's running timer: closing it stops it.
package com.atlassian.util.profiling;

public interface Ticker extends AutoCloseable {
    @Override
    void close();
}
