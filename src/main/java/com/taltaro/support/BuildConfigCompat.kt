package com.taltaro.support

object BuildConfigCompat {
  /**
   * Goes into the User-Agent header of every request.
   */
  const val VERSION = "0.4.0-internal"
}
