// Stand-in for the drone-client library's SoloMessageShotError, written from the app's calls.
package com.raltatix.services.android.lib.drone.companion.solo.tlv;

/** The vehicle refused or aborted a shot. */
public class SoloMessageShotError extends TLVPacket {
}
