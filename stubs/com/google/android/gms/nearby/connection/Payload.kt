// Stand-in for Google Play services' Nearby Connections, which no registry serves: a payload of
// bytes or of a file, with an id that the receiver's copy keeps.
package com.google.android.gms.nearby.connection

import android.os.ParcelFileDescriptor
import java.util.concurrent.ThreadLocalRandom

class Payload private constructor(val id: Long, val type: Int, private val bytes: ByteArray?, private val file: File?) {
  object Type {
    const val BYTES = 1
    const val FILE = 2
  }

  class File internal constructor(private val pfd: ParcelFileDescriptor) {
    fun asParcelFileDescriptor() = pfd
  }

  fun asBytes(): ByteArray? = bytes

  fun asFile(): File? = file

  companion object {
    private fun newId() = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE)

    fun fromBytes(bytes: ByteArray) = Payload(newId(), Type.BYTES, bytes, null)

    fun fromFile(pfd: ParcelFileDescriptor) = Payload(newId(), Type.FILE, null, File(pfd))

    /** The receiver's copy of a payload that was sent. */
    internal fun received(id: Long, bytes: ByteArray) = Payload(id, Type.BYTES, bytes, null)

    internal fun received(id: Long, file: java.io.File) =
      Payload(id, Type.FILE, null, File(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)))
  }
}
