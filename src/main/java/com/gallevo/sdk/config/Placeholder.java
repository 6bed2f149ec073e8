package com.gallevo.sdk.config;

/**
 * Empty placeholder class.
 */
public final class Placeholder {
}
