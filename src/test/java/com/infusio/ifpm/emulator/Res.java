package com.infusio.ifpm.emulator;

// Test-tree stand-in for the emulator's resource hook that ResourceMidlet.getResourceStream asks first:
// equals(new Object[] {path, null}) puts the resource's stream in slot 1. A test may take the pack away.
public class Res {
    public static boolean packMissing;

    /**
     * With packMissing set, slot 1 stays null, so resources appear absent. The answer is always
     * true.
     */
    public boolean equals(Object request) {
        Object[] args = (Object[]) request;
        if (!packMissing) {
            args[1] = Res.class.getResourceAsStream((String) args[0]);
        }
        return true;
    }
}
