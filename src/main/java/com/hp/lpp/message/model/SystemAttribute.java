package com.hp.lpp.message.model;

/**
 * The writable system attributes. Only the values that are set (non-null) are sent; see
 * SystemAttributeFields for the tags.
 */
public class SystemAttribute {

    private String customName;
    private SecurityMode securityMode;
    /**
     * Sent as its low 8 bits.
     */
    private Integer setup;
    private String regionRelockKey;

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public SecurityMode getSecurityMode() {
        return securityMode;
    }

    public void setSecurityMode(SecurityMode securityMode) {
        this.securityMode = securityMode;
    }

    public Integer getSetup() {
        return setup;
    }

    public void setSetup(Integer setup) {
        this.setup = setup;
    }

    public String getRegionRelockKey() {
        return regionRelockKey;
    }

    public void setRegionRelockKey(String regionRelockKey) {
        this.regionRelockKey = regionRelockKey;
    }
}
