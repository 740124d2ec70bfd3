package com.sun.net.ssl.internal.ssl;

/**
 * Stand-in for the JDK 8 class com.sun.net.ssl.internal.ssl.Provider, which
 * current JDKs no longer hold. It bears the name of the JSSE provider that
 * every JDK already installs, so Security.addProvider finds it present and
 * changes nothing, as on JDK 8.
 */
public final class Provider extends java.security.Provider {

    public Provider() {
        super("SunJSSE", 1.0, "Stand-in for the JDK 8 SunJSSE provider class");
    }
}
