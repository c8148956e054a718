package org.fenreto.updatev2;

/**
 * Asks for a restart of the updater with additional arguments.
 */
public class ForcedRestartRequest extends SmartRlyExitRequest {
    private final String[] arguments;

    public ForcedRestartRequest(String... arguments) {
        this.arguments = arguments;
    }

    public String[] getArguments() {
        return arguments;
    }
}
