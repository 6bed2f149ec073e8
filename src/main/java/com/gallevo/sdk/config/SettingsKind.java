/*
 * Single-constant enum whose only member reports the value 0 through getValue.
 */
package com.gallevo.sdk.config;

public enum SettingsKind implements ValuedEnum {
    GallevoSettings;

    public final int value;

    SettingsKind() {
        value = 0;
    }

    @Override
    public int getValue() {
        return this.value;
    }
}
