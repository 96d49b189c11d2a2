package com.cydelor.ai.photo;

/** One AI photo model (lora) job: its lora id, its status ("success", "fail" or still running) and why it failed. */
public class CreateModelResultData {
    private String loraId;
    private String jobStatus;
    private String jobReason;

    public String getLoraId() {
        return loraId;
    }

    public String getJobStatus() {
        return jobStatus;
    }

    public String getJobReason() {
        return jobReason;
    }
}
