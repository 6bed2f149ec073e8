package com.getkeepsafe.relinker;

/**
 * Stand-in for ReLinker, which on a device loads a native library and, when the system loader
 * fails, unpacks it from the APK first. The library is served only as an .aar, which this Maven
 * build cannot put on javac's classpath, and there is no APK here: {@link ReLinkerInstance} loads
 * the library with System.loadLibrary, from java.library.path.
 */
public final class ReLinker {
    /** Receives ReLinker's messages. */
    public interface Logger {
        void log(String message);
    }

    private ReLinker() {}

    public static ReLinkerInstance log(Logger logger) {
        return new ReLinkerInstance(logger);
    }
}
