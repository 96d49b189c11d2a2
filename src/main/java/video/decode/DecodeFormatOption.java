package video.decode;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.resource.bitmap.Downsampler;

/** The pixel format a request asks for: the option that RequestOptions.format sets. */
public final class DecodeFormatOption {
    public static final Option<DecodeFormat> FORMAT = Downsampler.DECODE_FORMAT;

    private DecodeFormatOption() {
    }
}
