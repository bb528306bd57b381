// Stand-in for the drone-client library's SoloZiplineLock, written from the app's calls.
package com.raltatix.services.android.lib.drone.companion.solo.tlv;

/** Locks the zipline path; the vehicle answers with the same message. */
public class SoloZiplineLock extends TLVPacket {
}
