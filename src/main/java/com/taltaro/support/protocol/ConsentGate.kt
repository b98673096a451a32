package com.taltaro.support.protocol

/**
 * Decides whether the technician's control commands may reach the screen.
 */
class ConsentGate {

    /** Whether control is currently granted. */
    var control = false
        private set

    private var lastPing = 0L

    /** The bound peer and its generation; set by [bind], reset by [clear]. */
    var peer: String? = null
        private set
    var generation = -1L
        private set

    /** True if [id] and [gen] are the bound peer. */
    fun matches(id: String, gen: Long): Boolean = peer == id && generation == gen

    /**
     * Binds the peer, or refreshes its ping if it is already bound. Returns
     * false for a blank id or a generation out of range.
     */
    fun bind(id: String, gen: Long, now: Long): Boolean {
        if (id.isBlank() || gen !in 0..1_000_000L) return false
        if (peer != id || generation != gen) {
            // A different peer or generation: the grant does not carry over.
            control = false
            peer = id
            generation = gen
        }
        // A repeat bind by the same peer only refreshes the ping and keeps an existing grant.
        lastPing = now
        return true
    }

    /** Only the bound peer may refresh the ping. */
    fun ping(id: String, gen: Long, now: Long) {
        // Pings from any other peer or generation are ignored.
        if (matches(id, gen)) lastPing = now
    }

    // A grant only holds within 6 s of the last ping.
    fun grant(now: Long): Boolean {
        // A ping time later than [now] gives a negative difference and refuses the grant.
        control = peer != null && now - lastPing in 0..6000L
        return control
    }

    /**
     * Freshness is checked again on every call, so a stale ping blocks commands without an
     * explicit [revoke].
     */
    fun permits(now: Long): Boolean = control && now - lastPing in 0..6000L

    /** Withdraws control but keeps the peer. */
    fun revoke() {
        control = false
    }

    /** Withdraws control and forgets the peer. */
    fun clear() {
        revoke()
        peer = null
        generation = -1L
        lastPing = 0L
    }
}
