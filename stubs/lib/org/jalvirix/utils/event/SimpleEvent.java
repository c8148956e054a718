// Replacement of the unavailable utility library: an event with its caller, type and parameters.
package org.jalvirix.utils.event;

import java.util.Arrays;

public class SimpleEvent<CallerType, ParameterType, TypeEnumType> {
    private final CallerType      caller;
    private final TypeEnumType    type;
    private final ParameterType[] parameters;

    @SafeVarargs
    public SimpleEvent(final CallerType caller, final TypeEnumType type, final ParameterType... parameters) {
        this.caller = caller;
        this.type = type;
        this.parameters = parameters;
    }

    public TypeEnumType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "Event " + type + " from " + caller + " " + Arrays.toString(parameters);
    }
}
