package com.gallevo.sdk.swig;

/**
 * Stands in for the native detector library's hard-turn event helpers (SWIG wrapper; the library
 * is not in this tree, see cdetectorlib). A hard-turn Event's data JSON holds the turn type under
 * {@link #turnTypeKey()}, written as the name of a {@link TurnType} constant.
 */
public class CHardTurnEvent {

    public enum TurnType {
        UNKNOWN,
        HARD_LEFT,
        HARD_RIGHT
    }

    public static String turnTypeKey() {
        return "turn_type";
    }

    /**
     * Returns the constant of that name, or UNKNOWN for any other string.
     */
    public static TurnType turnTypeFromString(String turnType) {
        for (TurnType type : TurnType.values()) {
            if (type.name().equals(turnType)) {
                return type;
            }
        }
        return TurnType.UNKNOWN;
    }
}
