package com.gallevo.sdk.swig;

/**
 * Stands in for the native detector library's event severity enum (SWIG wrapper; the library is
 * not in this tree, see cdetectorlib).
 *
 * <p>The SDK persists and uploads {@link #swigValue()} in Event.severity, so the values are fixed:
 * NOT_AVAILABLE is 0 because the Java detectors never set a severity and their events keep the int
 * default 0, which must read back as "not available"; LOW 1 and HIGH 2 follow in rising order.
 */
public enum CEventSeverity {
    NOT_AVAILABLE(0),
    LOW(1),
    HIGH(2);

    private final int swigValue;

    CEventSeverity(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }

    /**
     * Throws IllegalArgumentException for a value no constant has.
     */
    public static CEventSeverity swigToEnum(int swigValue) {
        for (CEventSeverity severity : values()) {
            if (severity.swigValue == swigValue) {
                return severity;
            }
        }
        throw new IllegalArgumentException(
                "No enum " + CEventSeverity.class + " with value " + swigValue);
    }
}
