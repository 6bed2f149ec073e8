package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * Stand-in for Firebase JobDispatcher's Job: a unit of work for a JobService, named by its tag.
 * The library is not served; GooglePlayDriver hands jobs on to Android's JobScheduler. The extras
 * are the Bundle given to the builder, not a copy.
 */
public final class Job implements JobParameters {
    final String tag;
    final Class<? extends JobService> service;
    final boolean recurring;
    final int[] constraints;
    final Bundle extras;
    final JobTrigger trigger;
    final boolean replaceCurrent;

    private Job(Builder builder) {
        this.tag = builder.tag;
        this.service = builder.service;
        this.recurring = builder.recurring;
        this.constraints = builder.constraints;
        this.extras = builder.extras;
        this.trigger = builder.trigger;
        this.replaceCurrent = builder.replaceCurrent;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }

    @Override
    public boolean isRecurring() {
        return recurring;
    }

    @Override
    public JobTrigger getTrigger() {
        return trigger;
    }

    public static final class Builder {
        private String tag;
        private Class<? extends JobService> service;
        private boolean recurring;
        private int[] constraints;
        private Bundle extras;
        private JobTrigger trigger = Trigger.NOW;
        private boolean replaceCurrent;

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        /** Constraint codes: 1 unmetered network, 2 any network, 4 charging, 8 device idle. */
        public Builder setConstraints(int... constraints) {
            this.constraints = constraints;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Job build() {
            // Builds without checks, unlike the library, whose builder validates the job and
            // throws on a missing tag or service.
            return new Job(this);
        }
    }
}
