package com.cydelor.ai.facedriven;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

/**
 * A face driving job's state and result: the zip of driven video pieces (videoUrl, unpacked into
 * resourceItems), the audio to lay under them, and the video's length in seconds.
 */
@Keep
public class FaceDrivenOutput {
    private String status;
    private int duration;
    private String resultUrl;
    private String videoUrl;
    private String audioUrl;
    private String localPath;
    private List<FaceDrivenResource> resourceItems;

    public String getStatus() { return status; }

    public int getDuration() { return duration; }

    public String getResultUrl() { return resultUrl; }

    public String getVideoUrl() { return videoUrl; }

    public String getAudioUrl() { return audioUrl; }

    public List<FaceDrivenResource> getResourceItems() { return resourceItems; }

    /** Where the audio was downloaded to. */
    public String getLocalPath() { return localPath; }

    public void setLocalPath(String localPath) { this.localPath = localPath; }

    /** The local paths of the unpacked video pieces, in order. */
    public List<String> getVideos() {
        List<String> videos = new ArrayList<>();
        if (resourceItems != null) {
            for (FaceDrivenResource item : resourceItems) {
                if (item.getPath() != null) videos.add(item.getPath());
            }
        }
        return videos;
    }

    @Override
    public String toString() {
        return "FaceDrivenOutput{status=" + status + ", videoUrl=" + videoUrl + ", audioUrl=" + audioUrl + "}";
    }
}
