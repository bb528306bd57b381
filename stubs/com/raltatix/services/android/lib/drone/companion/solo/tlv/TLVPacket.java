// Stand-in for the drone-client library's TLV message base, written from the app's calls.
package com.raltatix.services.android.lib.drone.companion.solo.tlv;

/** A message exchanged with the vehicle's companion computer through SoloMessageApi. */
public abstract class TLVPacket {
}
