package com.gallevo.sdk.config;

/**
 * Empty object held by ErrorReporter.
 */
final class ReporterLock {
}
