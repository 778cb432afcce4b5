/*
 * Contract for objects that produce a map of named values from present().
 */
package com.brineren.confluence.workflowreports.model.presenter;

import java.util.Map;

public interface MacroParametersPresenter {
    Map<String, Object> present();
}
