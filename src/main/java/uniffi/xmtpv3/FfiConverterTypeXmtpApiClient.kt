/*
 * Translates XmtpApiClient between its Kotlin wrapper and a native Pointer. The buffer methods
 * read or write that pointer's address as a single 8-byte long, delegating to lift and lower.
 */
package uniffi.xmtpv3

import com.sun.jna.Pointer
import java.nio.ByteBuffer

public object FfiConverterTypeXmtpApiClient: FfiConverter<XmtpApiClient, Pointer> {
    override fun lower(value: XmtpApiClient): Pointer {
        // Hands back whatever uniffiClonePointer returns for this wrapper.
        return value.uniffiClonePointer()
    }

    override fun lift(value: Pointer): XmtpApiClient {
        return XmtpApiClient(value)
    }

    override fun read(buf: ByteBuffer): XmtpApiClient {
        // Pointers are stored as 8-byte values.
        return lift(Pointer(buf.getLong()))
    }

    override fun allocationSize(value: XmtpApiClient) = 8UL

    override fun write(value: XmtpApiClient, buf: ByteBuffer) {
        // Pointers are stored as 8-byte values.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
