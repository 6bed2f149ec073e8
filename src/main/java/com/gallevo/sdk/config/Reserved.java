/*
 * Empty final class with no fields or methods, so it holds no state and performs no work.
 */
package com.gallevo.sdk.config;

public final class Reserved {}
