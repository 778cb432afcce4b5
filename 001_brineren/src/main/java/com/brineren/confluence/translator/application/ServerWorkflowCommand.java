/*
 * Carries the raw server workflow map into a translator's handle call.
 */
package com.brineren.confluence.translator.application;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public final class ServerWorkflowCommand {

    private final Map<String, Object> workflow;
}
