package com.hp.lpp;

import com.hp.lpp.message.model.RgbColor;

/**
 * Print information.
 */
public class HPLPPPrintParameters {

    /**
     * Timestamp.
     */
    private Long timestamp;

    /**
     * Job color.
     */
    private RgbColor jobColor;

    /**
     * Number of copies.
     */
    private int numCopies = 1;

    /**
     * Job direction.
     */
    private Integer jobDirection;

    /**
     * Loop mode.
     */
    private Integer loopMode;

    /**
     * Loops value.
     */
    private Integer loops;

    /**
     * Intensity value.
     */
    private Integer intensity;

    /**
     * Image binary data.
     */
    private byte[] mImageData;

    /**
     * Constructor.
     *
     * @param imageData Image data.
     */
    public HPLPPPrintParameters(byte[] imageData) {
        // The array is kept by reference, not copied, so later changes by the caller show up in
        // getImageData.
        mImageData = imageData;
    }

    /**
     * Number of copies.
     *
     * @return Number of copies.
     */
    public int getNumCopies() {
        return numCopies;
    }

    /**
     * Set number of copies. Values below 1 are ignored.
     *
     * @param numCopies Number of copies.
     */
    public void setNumCopies(int numCopies) {
        // Values below 1 keep the previous count, e.g. setNumCopies(3) then setNumCopies(0) leaves
        // 3; the default is 1.
        if (numCopies >= 1)
            this.numCopies = numCopies;
    }

    /**
     * Get timestamp.
     *
     * @return Timestamp.
     */
    public Long getTimestamp() {
        // Boxed fields start null and no setter rejects null; unboxing an unset value throws
        // NullPointerException.
        return timestamp;
    }

    /**
     * Set timestamp.
     *
     * @param timestamp Timestamp.
     */
    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Get job color.
     *
     * @return Job color.
     */
    public RgbColor getJobColor() {
        return jobColor;
    }

    /**
     * Set job color.
     *
     * @param jobColor Job color.
     */
    public void setJobColor(RgbColor jobColor) {
        this.jobColor = jobColor;
    }

    /**
     * Get image information in bytes.
     *
     * @return Image binary data.
     */
    public byte[] getImageData() {
        // Returns the stored array itself, so writes through it change this object.
        return mImageData;
    }

    /**
     * Get job direction.
     *
     * @return job direction.
     */
    public Integer getJobDirection() {
        return jobDirection;
    }

    /**
     * Set job direction.
     *
     * @param jobDirection Job direction.
     */
    public void setJobDirection(Integer jobDirection) {
        this.jobDirection = jobDirection;
    }

    /**
     * Get loop mode.
     *
     * @return Loop mode.
     */
    public Integer getLoopMode() {
        return loopMode;
    }

    /**
     * Set loop mode.
     *
     * @param loopMode Loop mode.
     */
    public void setLoopMode(Integer loopMode) {
        this.loopMode = loopMode;
    }

    /**
     * Get loops.
     *
     * @return Loops.
     */
    public Integer getLoops() {
        return loops;
    }

    /**
     * Set loops.
     *
     * @param loops Loops.
     */
    public void setLoops(Integer loops) {
        this.loops = loops;
    }

    /**
     * Get Intensity.
     *
     * @return Intensity.
     */
    public Integer getIntensity() {
        return intensity;
    }

    /**
     * Set intensity.
     *
     * @param intensity Intensity.
     */
    public void setIntensity(Integer intensity) {
        this.intensity = intensity;
    }


}
