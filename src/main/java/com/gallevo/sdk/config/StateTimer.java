package com.gallevo.sdk.config;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

/**
 * Holds at most one scheduled task; cancel is synchronized so it can race with the executor.
 */
public final class StateTimer {
    private TripStateMachine stateMachine;
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> future;

    public StateTimer(TripStateMachine machine, ScheduledExecutorService pool) {
        this.stateMachine = machine;
        this.executor = pool;
    }

    public final synchronized void cancel() {
        if(future != null) {
            // false lets a task that is already running finish.
            future.cancel(false);
            future = null;
        }
    }
}
