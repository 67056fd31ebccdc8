/*
 * Moves FfiXmtpClient across the native boundary as a pointer. read and write wrap lift and lower,
 * so the buffer form is just the raw address stored as a long.
 */
package uniffi.xmtpv3

import com.sun.jna.Pointer
import java.nio.ByteBuffer

public object FfiConverterTypeFfiXmtpClient: FfiConverter<FfiXmtpClient, Pointer> {
    override fun lower(value: FfiXmtpClient): Pointer {
        return value.uniffiClonePointer()
    }

    /**
     * Each call builds a new FfiXmtpClient around the given pointer.
     */
    override fun lift(value: Pointer): FfiXmtpClient {
        return FfiXmtpClient(value)
    }

    override fun read(buf: ByteBuffer): FfiXmtpClient {
        // Pointers are stored as 8-byte values.
        return lift(Pointer(buf.getLong()))
    }

    override fun allocationSize(value: FfiXmtpClient) = 8UL

    override fun write(value: FfiXmtpClient, buf: ByteBuffer) {
        // Pointers are stored as 8-byte values.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
