/*
 * Returns the first unmet precondition for remote control, checked in a fixed order: matching
 * connection, active control, screen sharing, accessibility, a support request, then consent.
 */
package com.taltaro.support.protocol

/**
 * Decides what still has to happen before the technician may control the screen.
 */
object ControlSetup {

    enum class Step { CONNECT, DONE, SCREEN, ACCESSIBILITY, WAIT_FOR_SUPPORT, CONSENT }

    fun next(
        expected: String?,
        current: String?,
        controlling: Boolean,
        sharing: Boolean,
        accessibility: Boolean,
        requested: Boolean,
    ): Step {
        // A null expected value always yields CONNECT, even when current is also null.
        if (expected == null || expected != current) return Step.CONNECT
        if (controlling) return Step.DONE
        if (!sharing) return Step.SCREEN
        if (!accessibility) return Step.ACCESSIBILITY
        if (!requested) return Step.WAIT_FOR_SUPPORT
        return Step.CONSENT
    }
}
