package video.decode;

/** Something that holds decoding resources and lets them go on clear(). */
public interface Clearable {
    void clear();
}
