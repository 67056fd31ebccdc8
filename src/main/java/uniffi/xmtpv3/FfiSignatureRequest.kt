package uniffi.xmtpv3

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Kotlin handle for a Rust signature request; every method runs through callWithPointer so the
 * Rust object cannot be freed during a call.
 */
class FfiSignatureRequest : Disposable, AutoCloseable, FfiSignatureRequestInterface
 {
    constructor(pointer: Pointer) {
        this.pointer = pointer
        // Registered so the Rust object is still freed when this wrapper becomes unreachable
        // without destroy() or close() being called.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        this.pointer = null
        // The pointer is null here, so the cleanup action does nothing when run.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Starts at 1 for the object's own reference; each running call adds one, and the Rust object
    // is freed only when the count drops to 0.
    private val callCounter: AtomicLong = AtomicLong(1)

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement corresponds to the initial counter value set in the
            // constructor. There should never be a decrement resulting in the value
            // being zero, as that's guarded against by the `wasDestroyed` check
            // above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Runs only when no call is in flight; otherwise the last finishing call performs
                // the free.
                cleanable.clean()
            }
        }
    }

    // Delegates to destroy(), so repeated close() calls release the object only once.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // A count of 0 means destroy() has already released the last reference, so the pointer
            // may be freed and must not be used.
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            // Guards the c + 1 below from wrapping past Long.MAX_VALUE into a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The block receives the handle returned by the clone call, not the stored pointer
            // itself.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        override fun run() {
            // A null pointer, from the NoPointer constructor, has nothing to free.
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.INSTANCE.uniffi_xmtpv3_fn_free_ffisignaturerequest(ptr, status)
                }
            }
        }
    }

    // Throws NullPointerException on an object built with the NoPointer constructor, because its
    // pointer is null.
    fun uniffiClonePointer(): Pointer {
        return uniffiRustCall { status ->
            UniffiLib.INSTANCE.uniffi_xmtpv3_fn_clone_ffisignaturerequest(pointer!!, status)
        }
    }

    @Throws(GenericException::class)

    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")override suspend fun addEcdsaSignature(`signatureBytes`: kotlin.ByteArray)=
        uniffiRustCallAsync(
        callWithPointer {
    // The counter is held only while this call returns the future handle; the future is then
    // polled and completed by uniffiRustCallAsync after callWithPointer has returned.
    UniffiLib.INSTANCE.uniffi_xmtpv3_fn_method_ffisignaturerequest_add_ecdsa_signature(
                    it,FfiConverterByteArray.lower(`signatureBytes`),)
                },
                { future, callback, continuation -> UniffiLib.INSTANCE.ffi_xmtpv3_rust_future_poll_void(future, callback, continuation) },
                { future, continuation -> UniffiLib.INSTANCE.ffi_xmtpv3_rust_future_complete_void(future, continuation) },
                { future -> UniffiLib.INSTANCE.ffi_xmtpv3_rust_future_free_void(future) },
                // lift function
                { Unit },
                // Error FFI converter
                
        GenericException.ErrorHandler,
                )

    @Throws(GenericException::class)

    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")override suspend fun addPasskeySignature(`signature`: FfiPasskeySignature)=
        uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_xmtpv3_fn_method_ffisignaturerequest_add_passkey_signature(
                    it,FfiConverterTypeFfiPasskeySignature.lower(`signature`),)
                },
                { future, callback, continuation -> UniffiLib.INSTANCE.ffi_xmtpv3_rust_future_poll_void(future, callback, continuation) },
                { future, continuation -> UniffiLib.INSTANCE.ffi_xmtpv3_rust_future_complete_void(future, continuation) },
                { future -> UniffiLib.INSTANCE.ffi_xmtpv3_rust_future_free_void(future) },
                // lift function
                { Unit },
                // Error FFI converter
                
        GenericException.ErrorHandler,
                )

    @Throws(GenericException::class)

    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")override suspend fun addScwSignature(`signatureBytes`: kotlin.ByteArray, `address`: kotlin.String, `chainId`: kotlin.ULong, `blockNumber`: kotlin.ULong?)=
        uniffiRustCallAsync(
        callWithPointer {
    // A null blockNumber is passed as an absent optional value rather than as 0.
    UniffiLib.INSTANCE.uniffi_xmtpv3_fn_method_ffisignaturerequest_add_scw_signature(
                    it,FfiConverterByteArray.lower(`signatureBytes`),FfiConverterString.lower(`address`),FfiConverterULong.lower(`chainId`),FfiConverterOptionalULong.lower(`blockNumber`),)
                },
                { future, callback, continuation -> UniffiLib.INSTANCE.ffi_xmtpv3_rust_future_poll_void(future, callback, continuation) },
                { future, continuation -> UniffiLib.INSTANCE.ffi_xmtpv3_rust_future_complete_void(future, continuation) },
                { future -> UniffiLib.INSTANCE.ffi_xmtpv3_rust_future_free_void(future) },
                // lift function
                { Unit },
                // Error FFI converter
                
        GenericException.ErrorHandler,
                )

    
    // Uses the null error handler, so no GenericException is expected from this call; the i8
    // result is lifted to a Boolean.
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")override suspend fun isReady(): kotlin.Boolean =
        uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_xmtpv3_fn_method_ffisignaturerequest_is_ready(
                    it,)
                },
                { future, callback, continuation -> UniffiLib.INSTANCE.ffi_xmtpv3_rust_future_poll_i8(future, callback, continuation) },
                { future, continuation -> UniffiLib.INSTANCE.ffi_xmtpv3_rust_future_complete_i8(future, continuation) },
                { future -> UniffiLib.INSTANCE.ffi_xmtpv3_rust_future_free_i8(future) },
                // lift function
                { FfiConverterBoolean.lift(it) },
                // Error FFI converter
                
        UniffiNullRustCallStatusErrorHandler,
                )

    @Throws(GenericException::class)

    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")override suspend fun missingAddressSignatures(): List<kotlin.String> =
        uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_xmtpv3_fn_method_ffisignaturerequest_missing_address_signatures(
                    it,)
                },
                { future, callback, continuation -> UniffiLib.INSTANCE.ffi_xmtpv3_rust_future_poll_rust_buffer(future, callback, continuation) },
                { future, continuation -> UniffiLib.INSTANCE.ffi_xmtpv3_rust_future_complete_rust_buffer(future, continuation) },
                { future -> UniffiLib.INSTANCE.ffi_xmtpv3_rust_future_free_rust_buffer(future) },
                // lift function
                { FfiConverterSequenceString.lift(it) },
                // Error FFI converter
                
        GenericException.ErrorHandler,
                )

    @Throws(GenericException::class)

    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")override suspend fun signatureText(): kotlin.String =
        uniffiRustCallAsync(
        callWithPointer {
    UniffiLib.INSTANCE.uniffi_xmtpv3_fn_method_ffisignaturerequest_signature_text(
                    it,)
                },
                { future, callback, continuation -> UniffiLib.INSTANCE.ffi_xmtpv3_rust_future_poll_rust_buffer(future, callback, continuation) },
                { future, continuation -> UniffiLib.INSTANCE.ffi_xmtpv3_rust_future_complete_rust_buffer(future, continuation) },
                { future -> UniffiLib.INSTANCE.ffi_xmtpv3_rust_future_free_rust_buffer(future) },
                // lift function
                { FfiConverterString.lift(it) },
                // Error FFI converter
                
        GenericException.ErrorHandler,
                )

    
    companion object
    
}
