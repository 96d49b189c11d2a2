package download;

public class StampDownloader {
    public interface DownloadListener {
    }
    private static final StampDownloader INSTANCE = new StampDownloader();
    public static StampDownloader getInstance() { return INSTANCE; }
}
