/*
 * Stand-in for com.sun.net.ssl.internal.ssl.Provider, the old name of the JSSE provider, gone
 * from Java 17, for keymovep12. Java 17 installs JSSE by itself as SunJSSE; this provider bears
 * that name, so Security.addProvider leaves the installed one in place.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {
    public Provider() {
        super("SunJSSE", "17", "stand-in for the old JSSE provider name");
    }
}
