package com.brineren.confluence.workflow;

import org.springframework.stereotype.Component;

/**
 * Handed to the REST state expander, which reads the state selections of a page through it. No
 * member is called yet.
 */
@Component
public class StateSelectionManager {
}
