package com.brineren.confluence.workflow.esignatures.events;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.brineren.confluence.workflow.esignatures.model.SigningToken;

import javax.validation.constraints.NotNull;

/**
 * Published when a user asks for one-time-password signing. The listener turns it into an email
 * carrying a link to validate the token.
 */
public class OneTimePasswordSigningConfigRequested extends ConfluenceEvent {

    private final SigningToken token;

    /**
     * Trigger when user request One Time Password auth signature
     *
     * @param src the actual source of this event
     * @param token the requested signing token
     */
    public OneTimePasswordSigningConfigRequested(final Object src, @NotNull final SigningToken token) {
        super(src);
        this.token = token;
    }

    public SigningToken getToken() {
        return token;
    }
}
