/*
 * Maps FfiSyncWorker objects to native pointers. lower and lift handle a bare Pointer, while write
 * and read pass through lower and lift to store or load the address as one long.
 */
package uniffi.xmtpv3

import com.sun.jna.Pointer
import java.nio.ByteBuffer

public object FfiConverterTypeFfiSyncWorker: FfiConverter<FfiSyncWorker, Pointer> {
    override fun lower(value: FfiSyncWorker): Pointer {
        return value.uniffiClonePointer()
    }

    override fun lift(value: Pointer): FfiSyncWorker {
        return FfiSyncWorker(value)
    }

    override fun read(buf: ByteBuffer): FfiSyncWorker {
        // Pointers are stored as 8-byte values.
        return lift(Pointer(buf.getLong()))
    }

    /**
     * Matches the single putLong in write.
     */
    override fun allocationSize(value: FfiSyncWorker) = 8UL

    override fun write(value: FfiSyncWorker, buf: ByteBuffer) {
        // Pointers are stored as 8-byte values.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
