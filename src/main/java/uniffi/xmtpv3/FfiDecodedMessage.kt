/*
 * Wraps a native decoded-message handle and exposes its fields as Kotlin values. Each accessor
 * goes through callWithPointer, which raises a shared call counter, passes a cloned pointer to a
 * native method through uniffiRustCall, and then converts the raw result with the matching
 * FfiConverter. The counter starts at 1 for the owner. destroy or close gives up that share, and
 * whichever decrement reaches zero, from destroy or from the last call in progress, runs the
 * cleaner that frees the handle. After that, every accessor throws IllegalStateException.
 */
package uniffi.xmtpv3

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class FfiDecodedMessage : Disposable, AutoCloseable, FfiDecodedMessageInterface
{

    // The cleanup action is registered here so that cleanable.clean() later runs UniffiCleanAction
    // with this same pointer.
    constructor(pointer: Pointer) {
        this.pointer = pointer
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        // With a null pointer, UniffiCleanAction does nothing. Any accessor fails at the pointer!!
        // in uniffiClonePointer with a NullPointerException.
        this.pointer = null
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Counts the owner's share plus each call in progress. For example, one running accessor makes
    // it 2. If destroy then drops it to 1, that call's finally block brings it to 0 and performs
    // the clean.
    private val callCounter: AtomicLong = AtomicLong(1)

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // Synchronized only on close. destroy's compareAndSet is what makes repeated or concurrent
    // teardown run its decrement once.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    // A counter of 0 means the owner share is gone and the handle may already be freed, so no new
    // call may start. The MAX_VALUE check keeps c + 1 from wrapping to a negative count. The loop
    // retries when another thread changed the counter between get and compareAndSet.
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The block receives a clone made by the native clone function, not the stored pointer
            // itself.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement unblocks the cleaner.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        /**
         * Holds only the pointer, so running it needs no reference to the wrapper that has become
         * unreachable.
         */
        override fun run() {
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.INSTANCE.uniffi_xmtpv3_fn_free_ffidecodedmessage(ptr, status)
                }
            }
        }
    }

    fun uniffiClonePointer(): Pointer {
        // Both this clone and the free in UniffiCleanAction are native calls made with a status
        // argument through uniffiRustCall.
        return uniffiRustCall() { status ->
            UniffiLib.INSTANCE.uniffi_xmtpv3_fn_clone_ffidecodedmessage(pointer!!, status)
        }
    }

    // Every accessor below follows this shape: a native getter run under callWithPointer, then a
    // lift of the returned value into the declared Kotlin type.
    override fun `content`(): FfiDecodedMessageContent =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_xmtpv3_fn_method_ffidecodedmessage_content(
        it, _status)
}
        }.let {
            FfiConverterTypeFfiDecodedMessageContent.lift(it)
        }
    override fun `contentTypeId`(): FfiContentTypeId =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_xmtpv3_fn_method_ffidecodedmessage_content_type_id(
        it, _status)
}
        }.let {
            FfiConverterTypeFfiContentTypeId.lift(it)
        }
    override fun `conversationId`(): kotlin.ByteArray =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_xmtpv3_fn_method_ffidecodedmessage_conversation_id(
        it, _status)
}
        }.let {
            FfiConverterByteArray.lift(it)
        }
    override fun `deliveryStatus`(): FfiDeliveryStatus =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_xmtpv3_fn_method_ffidecodedmessage_delivery_status(
        it, _status)
}
        }.let {
            FfiConverterTypeFfiDeliveryStatus.lift(it)
        }
    // The optional converter turns the native result into a nullable Long, so null means no value
    // was returned.
    override fun `expiresAtNs`(): kotlin.Long? =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_xmtpv3_fn_method_ffidecodedmessage_expires_at_ns(
        it, _status)
}
        }.let {
            FfiConverterOptionalLong.lift(it)
        }
    // Lifted as an optional string, so callers must handle null.
    override fun `fallbackText`(): kotlin.String? =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_xmtpv3_fn_method_ffidecodedmessage_fallback_text(
        it, _status)
}
        }.let {
            FfiConverterOptionalString.lift(it)
        }
    override fun `hasReactions`(): kotlin.Boolean =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_xmtpv3_fn_method_ffidecodedmessage_has_reactions(
        it, _status)
}
        }.let {
            FfiConverterBoolean.lift(it)
        }
    override fun `id`(): kotlin.ByteArray =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_xmtpv3_fn_method_ffidecodedmessage_id(
        it, _status)
}
        }.let {
            FfiConverterByteArray.lift(it)
        }
    override fun `insertedAtNs`(): kotlin.Long =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_xmtpv3_fn_method_ffidecodedmessage_inserted_at_ns(
        it, _status)
}
        }.let {
            FfiConverterLong.lift(it)
        }
    override fun `kind`(): FfiGroupMessageKind =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_xmtpv3_fn_method_ffidecodedmessage_kind(
        it, _status)
}
        }.let {
            FfiConverterTypeFfiGroupMessageKind.lift(it)
        }
    // Lifted as an unsigned ULong rather than a signed Long.
    override fun `numReplies`(): kotlin.ULong =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_xmtpv3_fn_method_ffidecodedmessage_num_replies(
        it, _status)
}
        }.let {
            FfiConverterULong.lift(it)
        }
    override fun `reactionCount`(): kotlin.ULong =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_xmtpv3_fn_method_ffidecodedmessage_reaction_count(
        it, _status)
}
        }.let {
            FfiConverterULong.lift(it)
        }
    // The elements are FfiDecodedMessage instances, so each one has its own call counter and
    // destroy/close lifecycle, separate from this object.
    override fun `reactions`(): List<FfiDecodedMessage> =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_xmtpv3_fn_method_ffidecodedmessage_reactions(
        it, _status)
}
        }.let {
            FfiConverterSequenceTypeFfiDecodedMessage.lift(it)
        }
    override fun `senderInboxId`(): kotlin.String =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_xmtpv3_fn_method_ffidecodedmessage_sender_inbox_id(
        it, _status)
}
        }.let {
            FfiConverterString.lift(it)
        }
    override fun `senderInstallationId`(): kotlin.ByteArray =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_xmtpv3_fn_method_ffidecodedmessage_sender_installation_id(
        it, _status)
}
        }.let {
            FfiConverterByteArray.lift(it)
        }
    // Returned as a signed Long, like insertedAtNs. Only expiresAtNs among the timestamps is
    // optional.
    override fun `sentAtNs`(): kotlin.Long =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_xmtpv3_fn_method_ffidecodedmessage_sent_at_ns(
        it, _status)
}
        }.let {
            FfiConverterLong.lift(it)
        }
    

    
    companion object
}
