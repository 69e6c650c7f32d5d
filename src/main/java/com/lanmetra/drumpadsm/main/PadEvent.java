/*
 * Holds one pad hit for recording: the sample name, start and end times in milliseconds, and
 * pitch. PadRecorder keeps these in its event list and reads them back when mixing.
 */
package com.lanmetra.drumpadsm.main;

//a pad event: sample name, start time, end time and pitch
public class PadEvent {

    private String sampleName;
    private long startTime;
    /**
     * An end time of 0 means no release was recorded, and loadSample then uses the whole sample
     * instead of trimming it to endTime - startTime.
     */
    private long endTime = 0;
    private float pitch;

    public PadEvent(String soundName, long startTime, long endTime, float pitch) {
        this.sampleName = soundName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.pitch = pitch;
    }

    //setter
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    //setter
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    //setter
    public void setSampleName(String sampleName) {
        this.sampleName = sampleName;
    }

    //getter
    public long getStartTime() {
        return this.startTime;
    }

    //getter
    public long getEndTime() {
        return this.endTime;
    }

    //getter
    public float getPitch() {return this.pitch;}

    //getter
    public String getSampleName() {
        return this.sampleName;
    }

    //setter
    public void setPitch(float pitch){this.pitch = pitch;}
}
