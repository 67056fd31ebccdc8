/*
 * Encodes FfiSubscribeException as a 4-byte tag, with 1 for Subscribe and 2 for Storage. read also
 * takes a string message after the tag, while write emits only the tag.
 */
package uniffi.xmtpv3

import java.nio.ByteBuffer

public object FfiConverterTypeFfiSubscribeError : FfiConverterRustBuffer<FfiSubscribeException> {
    override fun read(buf: ByteBuffer): FfiSubscribeException {
        
            
            // For example, an int 2 followed by an encoded string yields Storage carrying that
            // string; any other tag throws before a string is read.
            return when(buf.getInt()) {
            
                1 -> FfiSubscribeException.Subscribe(
                    FfiConverterString.read(buf),
                    )
                
                2 -> FfiSubscribeException.Storage(
                    FfiConverterString.read(buf),
                    )
                
            
                else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
            }
        
    }

    override fun allocationSize(value: FfiSubscribeException): ULong {
        // Only the tag's four bytes are counted, which matches what write puts.
        return 4UL
    }

    override fun write(value: FfiSubscribeException, buf: ByteBuffer) {
        when(value) {
            
            is FfiSubscribeException.Subscribe -> {
                buf.putInt(1)
                Unit
            }
            is FfiSubscribeException.Storage -> {
                buf.putInt(2)
                Unit
            }
            
        }.let { /* using the when as an expression keeps it exhaustive */ }
    }

}
