package com.taltaro.support

import com.taltaro.support.protocol.AgentApi

object BuildConfigCompat {
  /**
   * Goes into the User-Agent header of every request.
   */
  const val VERSION = "0.4.0-internal"

  /**
   * The server API; the system property `taltaro.api` points it elsewhere, such as at a local server.
   */
  val API_BASE: String get() = System.getProperty("taltaro.api") ?: AgentApi.API_BASE
}
