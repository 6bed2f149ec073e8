package com.gallevo.sdk.config;

/**
 * An enum with a wire value. DataPoint uploads the value rather than the constant name.
 */
public interface ValuedEnum {
    /**
     * Uploaded in place of the constant name, so renaming a constant leaves uploads unchanged.
     */
    int getValue();
}
