package com.cydelor.ai.facedriven;

import androidx.annotation.Keep;

/** One piece of a face driving result's zip: its name in the zip and, once unpacked, its path. */
@Keep
public class FaceDrivenResource {
    private String name;
    private String path;

    public String getName() { return name; }

    public String getPath() { return path; }

    public void setPath(String path) { this.path = path; }
}
