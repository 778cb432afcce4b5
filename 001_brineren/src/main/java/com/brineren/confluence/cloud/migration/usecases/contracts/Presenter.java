package com.brineren.confluence.cloud.migration.usecases.contracts;

import java.util.List;

/**
 * Renders migration data in an output form (for example JSON text or a JSON file).
 */
public interface Presenter<T> {
    <U> T present(List<U> elements);

    <U> T present(U element);
}
