/*
 * Stream kinds a URL's path extension names; NONE covers all others.
 */
package network.rilla.peer.media.source

enum class SourceType { HLS, DASH, NONE }
