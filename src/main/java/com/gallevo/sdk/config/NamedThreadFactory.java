package com.gallevo.sdk.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A Thread Factory for supplying custom named threads.
 */
public final class NamedThreadFactory implements ThreadFactory {
    // Prefix of the thread names.
    private final String threadName;

    /**
     * Numbering starts at 1, so threads are named prefix-1, prefix-2 and so on; the atomic counter
     * keeps names unique across threads.
     */
    private final AtomicInteger threadCount = new AtomicInteger(1);

    /**
     * Initializes the ThreadFactory with a custom thread name prefix.
     *
     * @param threadName the prefix of the names of the threads that this factory returns.
     */
    public NamedThreadFactory(@NonNull String threadName) {
        this.threadName  = threadName;
    }

    @Override
    public final Thread newThread(@Nullable Runnable target) {
        return new Thread(target, threadName + "-" + threadCount.getAndIncrement());
    }
}
