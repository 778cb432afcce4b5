/*
 * Declares one generic operation that renders a titled object as text.
 */
package com.brineren.confluence.workflow.supportconsole.infrastructure.contract;

public interface SupportPresenter {
    <T> String toText(String title, T obj);
}
