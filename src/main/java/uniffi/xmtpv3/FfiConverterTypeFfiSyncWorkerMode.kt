/*
 * Stores FfiSyncWorkerMode as its ordinal plus one, in a 4-byte int.
 */
package uniffi.xmtpv3

import java.nio.ByteBuffer

public object FfiConverterTypeFfiSyncWorkerMode: FfiConverterRustBuffer<FfiSyncWorkerMode> {
    override fun read(buf: ByteBuffer) = try {
        // Tag 1 gives values()[0]; tag 0, or a tag above the variant count, falls outside the
        // array and is rethrown as RuntimeException.
        FfiSyncWorkerMode.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: FfiSyncWorkerMode) = 4UL

    override fun write(value: FfiSyncWorkerMode, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
