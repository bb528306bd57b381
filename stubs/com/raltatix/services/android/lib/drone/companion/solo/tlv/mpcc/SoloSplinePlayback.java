// Stand-in for the drone-client library's SoloSplinePlayback, written from the app's calls.
package com.raltatix.services.android.lib.drone.companion.solo.tlv.mpcc;

import com.raltatix.services.android.lib.drone.companion.solo.tlv.TLVPacket;

/** Ends recording and enters play mode on the recorded path. */
public class SoloSplinePlayback extends TLVPacket {
}
