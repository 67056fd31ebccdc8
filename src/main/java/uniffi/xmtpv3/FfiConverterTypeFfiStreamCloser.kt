/*
 * Converts FfiStreamCloser handles to and from native pointers. lower and lift work on a bare
 * Pointer, while write and read store or load that pointer's address as a single long inside a
 * ByteBuffer.
 */
package uniffi.xmtpv3

import com.sun.jna.Pointer
import java.nio.ByteBuffer

public object FfiConverterTypeFfiStreamCloser: FfiConverter<FfiStreamCloser, Pointer> {
    override fun lower(value: FfiStreamCloser): Pointer {
        return value.uniffiClonePointer()
    }

    override fun lift(value: Pointer): FfiStreamCloser {
        return FfiStreamCloser(value)
    }

    override fun read(buf: ByteBuffer): FfiStreamCloser {
        // Pointers are stored as 8-byte values.
        return lift(Pointer(buf.getLong()))
    }

    /**
     * Fixed at 8 because write always puts exactly one long.
     */
    override fun allocationSize(value: FfiStreamCloser) = 8UL

    override fun write(value: FfiStreamCloser, buf: ByteBuffer) {
        // Pointers are stored as 8-byte values.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
