// Stand-in for the native libVLC engine, which cannot run on this JVM: only the members the app
// calls. See README (stubs/libvlc).
package org.videolan.libvlc

import android.content.Context

/** The engine instance. The stand-in takes no options and has nothing native to free. */
class LibVLC(context: Context, options: List<String>) {
    fun release() = Unit
}
