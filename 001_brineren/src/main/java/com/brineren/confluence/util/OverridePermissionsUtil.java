/*
 * Contract for running a Callable under a permission exemption and returning its result.
 */
package com.brineren.confluence.util;

import java.util.concurrent.Callable;

public interface OverridePermissionsUtil {

    <T> T executeWithExemption(Callable<T> callback);
}
