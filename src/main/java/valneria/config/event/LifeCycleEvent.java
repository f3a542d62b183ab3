package valneria.config.event;

/**
 * This class defines possible events during a lifecycle of an object
 */
public enum LifeCycleEvent {
    /**
     * Start new lifecycle
     */
    START,
    /**
     * Stop current lifecycle
     */
    STOP,

    /**
     * Resume before idle
     */
    RESUME_IDLE
}
