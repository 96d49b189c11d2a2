// Stand-in for the video segment SDK's result (com.lanrovo.videosegment.video.codec.SegmentResult):
// the source path that was segmented, whether it worked, and where its mask was written.
package com.lanrovo.videosegment.video.codec

class SegmentResult(val path: String, val success: Boolean, val maskPath: String?)
