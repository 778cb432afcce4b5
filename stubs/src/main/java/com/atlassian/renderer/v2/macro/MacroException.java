// Stand-in for atlassian-renderer's v2 macro failure.
package com.atlassian.renderer.v2.macro;

public class MacroException extends Exception {
    public MacroException() {
        super();
    }

    public MacroException(String message) {
        super(message);
    }

    public MacroException(Throwable cause) {
        super(cause);
    }

    public MacroException(String message, Throwable cause) {
        super(message, cause);
    }
}
