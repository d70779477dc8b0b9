package com.hp.lpp;

import com.hp.lpp.message.model.UpdateTimingIdentifier;

/**
 * Specify type of update parameters.
 */
public class HPLPPApplyUpdateParameters {

    /**
     * Timing identifier.
     */
    private UpdateTimingIdentifier timingIdentifier = UpdateTimingIdentifier.NOW;

    /**
     * CRC.
     */
    private Integer crc;

    /**
     * Get timing identifier.
     *
     * @return Update timing identifier.
     */
    public UpdateTimingIdentifier getTimingIdentifier() {
        return timingIdentifier;
    }

    /**
     * Set timing identifier.
     *
     * @param timingIdentifier Update timing identifier.
     */
    public void setTimingIdentifier(UpdateTimingIdentifier timingIdentifier) {
        // A null argument is stored as given, so the NOW default is overwritten and not restored.
        this.timingIdentifier = timingIdentifier;
    }

    /**
     * Get CRC.
     *
     * @return CRC.
     */
    public Integer getCRC() {
        return crc;
    }

    /**
     * Set CRC.
     *
     * @param crc CRC.
     */
    public void setCRC(Integer crc) {
        // The CRC is boxed and starts null, so readers must check for null before unboxing.
        this.crc = crc;
    }
}
