package com.gallevo.sdk.config;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Holds at most one scheduled task; cancel is synchronized so it can race with the executor.
 */
public final class StateTimer {
    private TripStateMachine stateMachine;
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> future;
    private Runnable task;

    public StateTimer(TripStateMachine machine, ScheduledExecutorService pool) {
        this.stateMachine = machine;
        this.executor = pool;
    }

    /**
     * Replaces the scheduled task: after delayMillis the machine switches to the state, unless
     * cancel runs first.
     */
    public final synchronized void schedule(final DetectionState state, long delayMillis) {
        cancel();
        task = new Runnable() {
            @Override
            public void run() {
                // The machine's lock keeps the switch from interleaving with incoming events; a
                // task cancelled while it waited for that lock does nothing.
                synchronized (stateMachine) {
                    synchronized (StateTimer.this) {
                        if (task != this) {
                            return;
                        }
                        task = null;
                        future = null;
                    }
                    stateMachine.switchUserState(state, null);
                }
            }
        };
        future = executor.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }

    public final synchronized void cancel() {
        if(future != null) {
            // false lets a task that is already running finish.
            future.cancel(false);
            future = null;
        }
        task = null;
    }
}
