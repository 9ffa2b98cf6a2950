// Stand-in for Firebase JobDispatcher: a scheduled job and its builder. No timing is simulated, so the
// lifetime, trigger, retry strategy and constraints are taken and not kept.
package com.firebase.jobdispatcher;

public final class Job {

    private final Builder builder;

    private Job(Builder builder) {
        this.builder = builder;
    }

    public String getTag() {
        return builder.tag;
    }

    public Class<? extends JobService> getService() {
        return builder.service;
    }

    public boolean isRecurring() {
        return builder.recurring;
    }

    boolean shouldReplaceCurrent() {
        return builder.replaceCurrent;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private boolean replaceCurrent;
        private boolean recurring;

        public Builder setLifetime(int lifetime) {
            return this;
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            return this;
        }

        public Builder setConstraints(int... constraints) {
            return this;
        }

        /**
         * Builds without the validation the library's builder runs, so a job missing its tag or
         * service is accepted here rather than rejected.
         */
        public Job build() {
            return new Job(this);
        }
    }
}
