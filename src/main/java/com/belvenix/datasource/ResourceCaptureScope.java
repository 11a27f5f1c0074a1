package com.belvenix.datasource;

/**
 * A unit of work during which the resources one thread borrows are tracked, so that those it
 * fails to return are given back when the scope stops. Each scope is started once and stopped
 * once, on the thread that started it.
 */
public interface ResourceCaptureScope {

    public void startCapturingResources();

    public void stopCapturingResources();
}
