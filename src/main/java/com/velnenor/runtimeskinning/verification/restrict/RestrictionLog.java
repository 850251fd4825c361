package com.velnenor.runtimeskinning.verification.restrict;

/**
 * A log for restrictions.
 *
 */
public interface RestrictionLog {

    /**
     * A log that does nothing with messages.
     */
    static final RestrictionLog NULL = new RestrictionLog() {
        // Discards every message. Filter checks use this log so that their mismatches are not
        // reported as errors.
        @Override
        public void error(String message, Throwable e) {
        }

        @Override
        public void error(String message) {
        }

        @Override
        public void debug(String message) {
        }
    };

    /**
     * Logs error conditions.
     * @param message the message
     * @param e the throwable
     */
    void error(String message, Throwable e);

    /**
     * Logs error conditions.
     * @param message the message
     */
    void error(String message);

    /**
     * Logs debug information.
     * @param message the message
     */
    void debug(String message);
}
