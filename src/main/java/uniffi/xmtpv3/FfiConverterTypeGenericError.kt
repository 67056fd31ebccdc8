/*
 * Serializes GenericException, a family of 28 variants, as a 4-byte tag from 1 to 28. Reading
 * expects each tag to be followed by a string message that becomes the variant's argument, whereas
 * writing emits only the tag, so allocationSize is a constant 4. The tag numbers in read and write
 * are paired by hand, so a variant added to or reordered in one when must be mirrored in the
 * other.
 */
package uniffi.xmtpv3

import java.nio.ByteBuffer

public object FfiConverterTypeGenericError : FfiConverterRustBuffer<GenericException> {
    /**
     * Consumes the tag and then, for a known tag, one string read by FfiConverterString from the
     * same buffer.
     */
    override fun read(buf: ByteBuffer): GenericException {
        
            
            // Zero, negative values and anything above 28 all fall to the else branch and throw
            // RuntimeException without reading a message.
            return when(buf.getInt()) {
            
                // Tags start at 1, not 0, so Client is the first variant.
                1 -> GenericException.Client(
                    FfiConverterString.read(buf),
                    )
                
                2 -> GenericException.ClientBuilder(
                    FfiConverterString.read(buf),
                    )
                
                3 -> GenericException.Storage(
                    FfiConverterString.read(buf),
                    )
                
                4 -> GenericException.GroupException(
                    FfiConverterString.read(buf),
                    )
                
                // Example: tag 5 followed by the string "bad sig" produces Signature("bad sig").
                5 -> GenericException.Signature(
                    FfiConverterString.read(buf),
                    )
                
                6 -> GenericException.GroupMetadata(
                    FfiConverterString.read(buf),
                    )
                
                7 -> GenericException.GroupMutablePermissions(
                    FfiConverterString.read(buf),
                    )
                
                8 -> GenericException.Generic(
                    FfiConverterString.read(buf),
                    )
                
                9 -> GenericException.SignatureRequestException(
                    FfiConverterString.read(buf),
                    )
                
                // Tag 10 maps to Erc1271SignatureException, and write below uses the same 10, so a
                // round trip of the tag stays stable.
                10 -> GenericException.Erc1271SignatureException(
                    FfiConverterString.read(buf),
                    )
                
                11 -> GenericException.Verifier(
                    FfiConverterString.read(buf),
                    )
                
                // Despite the variant name, the payload here is still just a string, like every
                // other branch.
                12 -> GenericException.FailedToConvertToU32(
                    FfiConverterString.read(buf),
                    )
                
                13 -> GenericException.Association(
                    FfiConverterString.read(buf),
                    )
                
                // Tag 14 followed by its string gives DeviceSync; for every tag, the same four
                // bytes are consumed before the message.
                14 -> GenericException.DeviceSync(
                    FfiConverterString.read(buf),
                    )
                
                15 -> GenericException.Identity(
                    FfiConverterString.read(buf),
                    )
                
                16 -> GenericException.JoinException(
                    FfiConverterString.read(buf),
                    )
                
                17 -> GenericException.IoException(
                    FfiConverterString.read(buf),
                    )
                
                18 -> GenericException.Subscription(
                    FfiConverterString.read(buf),
                    )
                
                // Tag 19: any gap or duplicate in this numbering would make read and write
                // disagree for every later variant.
                19 -> GenericException.ApiClientBuild(
                    FfiConverterString.read(buf),
                    )
                
                20 -> GenericException.Grpc(
                    FfiConverterString.read(buf),
                    )
                
                21 -> GenericException.AddressValidation(
                    FfiConverterString.read(buf),
                    )
                
                22 -> GenericException.LogInit(
                    FfiConverterString.read(buf),
                    )
                
                23 -> GenericException.ReloadLog(
                    FfiConverterString.read(buf),
                    )
                
                24 -> GenericException.Log(
                    FfiConverterString.read(buf),
                    )
                
                25 -> GenericException.Expired(
                    FfiConverterString.read(buf),
                    )
                
                26 -> GenericException.BackendBuilder(
                    FfiConverterString.read(buf),
                    )
                
                27 -> GenericException.Api(
                    FfiConverterString.read(buf),
                    )
                
                // Tag 28 is the highest accepted value; with 28 variants and 28 tags, the mapping
                // is one-to-one.
                28 -> GenericException.Enrich(
                    FfiConverterString.read(buf),
                    )
                
            
                else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
            }
        
    }

    /**
     * Constant because write never serializes the message; a Client value and an Enrich value both
     * size to 4 bytes.
     */
    override fun allocationSize(value: GenericException): ULong {
        return 4UL
    }

    /**
     * Writes only the variant's tag; the message string carried by the exception is not put into
     * the buffer.
     */
    override fun write(value: GenericException, buf: ByteBuffer) {
        // Dispatches on the runtime subclass; each branch issues exactly one putInt, so the buffer
        // always advances by four bytes.
        when(value) {
            
            is GenericException.Client -> {
                // Client is written as 1, matching the first branch in read.
                buf.putInt(1)
                // Each branch ends in Unit so every arm of the when yields the same type.
                Unit
            }
            is GenericException.ClientBuilder -> {
                buf.putInt(2)
                Unit
            }
            is GenericException.Storage -> {
                buf.putInt(3)
                Unit
            }
            is GenericException.GroupException -> {
                buf.putInt(4)
                Unit
            }
            is GenericException.Signature -> {
                // Signature writes 5, the same tag that read turns back into Signature.
                buf.putInt(5)
                Unit
            }
            is GenericException.GroupMetadata -> {
                buf.putInt(6)
                Unit
            }
            is GenericException.GroupMutablePermissions -> {
                buf.putInt(7)
                Unit
            }
            is GenericException.Generic -> {
                buf.putInt(8)
                Unit
            }
            is GenericException.SignatureRequestException -> {
                buf.putInt(9)
                Unit
            }
            is GenericException.Erc1271SignatureException -> {
                buf.putInt(10)
                Unit
            }
            is GenericException.Verifier -> {
                buf.putInt(11)
                Unit
            }
            is GenericException.FailedToConvertToU32 -> {
                // FailedToConvertToU32 writes 12; the branch body never touches the string
                // argument.
                buf.putInt(12)
                Unit
            }
            is GenericException.Association -> {
                buf.putInt(13)
                Unit
            }
            is GenericException.DeviceSync -> {
                buf.putInt(14)
                Unit
            }
            is GenericException.Identity -> {
                buf.putInt(15)
                Unit
            }
            is GenericException.JoinException -> {
                buf.putInt(16)
                Unit
            }
            is GenericException.IoException -> {
                buf.putInt(17)
                Unit
            }
            is GenericException.Subscription -> {
                buf.putInt(18)
                Unit
            }
            is GenericException.ApiClientBuild -> {
                buf.putInt(19)
                Unit
            }
            is GenericException.Grpc -> {
                // Grpc writes 20; changing this number without changing the 20 in read would
                // decode it as a different variant.
                buf.putInt(20)
                Unit
            }
            is GenericException.AddressValidation -> {
                buf.putInt(21)
                Unit
            }
            is GenericException.LogInit -> {
                buf.putInt(22)
                Unit
            }
            is GenericException.ReloadLog -> {
                buf.putInt(23)
                Unit
            }
            is GenericException.Log -> {
                buf.putInt(24)
                Unit
            }
            is GenericException.Expired -> {
                buf.putInt(25)
                Unit
            }
            is GenericException.BackendBuilder -> {
                buf.putInt(26)
                Unit
            }
            is GenericException.Api -> {
                buf.putInt(27)
                Unit
            }
            is GenericException.Enrich -> {
                // Enrich writes 28, the top tag; nothing outside 1 to 28 is ever written.
                buf.putInt(28)
                Unit
            }
            
        }.let { /* using the when as an expression keeps it exhaustive */ }
    }

}
