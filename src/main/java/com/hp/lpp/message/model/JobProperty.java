package com.hp.lpp.message.model;

/**
 * Properties of one print job, as written when printing and read back from the device. Fields
 * other than the job id and copy count stay null when not set, and are then left out of a write.
 */
public class JobProperty {

    private short jobID;
    private byte numCopies;
    private String jobName;
    private RgbColor rgbColor;
    /**
     * Submission time in milliseconds; the wire carries whole seconds.
     */
    private Long timestamp;
    private String auxiliaryURL;
    private Integer jobDirection;
    private Integer loopMode;
    private Integer loops;
    private Integer intensity;

    public short getJobID() {
        return jobID;
    }

    public void setJobID(short jobID) {
        this.jobID = jobID;
    }

    public byte getNumCopies() {
        return numCopies;
    }

    /**
     * Only the low 8 bits are kept, as the count is sent as one byte.
     */
    public void setNumCopies(int numCopies) {
        this.numCopies = (byte) numCopies;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public RgbColor getRgbColor() {
        return rgbColor;
    }

    public void setRgbColor(RgbColor rgbColor) {
        this.rgbColor = rgbColor;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public String getAuxiliaryURL() {
        return auxiliaryURL;
    }

    public void setAuxiliaryURL(String auxiliaryURL) {
        this.auxiliaryURL = auxiliaryURL;
    }

    public Integer getJobDirection() {
        return jobDirection;
    }

    public void setJobDirection(Integer jobDirection) {
        this.jobDirection = jobDirection;
    }

    public Integer getLoopMode() {
        return loopMode;
    }

    public void setLoopMode(Integer loopMode) {
        this.loopMode = loopMode;
    }

    public Integer getLoops() {
        return loops;
    }

    public void setLoops(Integer loops) {
        this.loops = loops;
    }

    public Integer getIntensity() {
        return intensity;
    }

    public void setIntensity(Integer intensity) {
        this.intensity = intensity;
    }
}
