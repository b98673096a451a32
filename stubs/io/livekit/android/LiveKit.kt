// Stand-in for the LiveKit Android SDK (a plain stand-in, not LiveKit's code): the real SDK is an
// AAR whose WebRTC core is native Android code, and no LiveKit server runs here. It holds only the
// members the app calls, plus a helper's side for tests and the start. See README.md.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context): Room = Room()
}
