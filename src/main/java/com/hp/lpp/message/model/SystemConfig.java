package com.hp.lpp.message.model;

/**
 * System configuration values to write to the device. Only the values that are set (non-null)
 * are sent; see SystemConfigAttribute for the tags.
 */
public class SystemConfig {

    private Short sleepTimer;
    private Short offTimer;
    private RgbColor userColor;
    /**
     * Sent as one byte; 0 resumes printing, any other value pauses it.
     */
    private Byte pausePrinting;
    /**
     * The three levels below are sent as their low 8 bits.
     */
    private Integer hostsThreshold;
    private Integer volumeLevel;
    private Integer hapticLevel;

    public Short getSleepTimer() {
        return sleepTimer;
    }

    public void setSleepTimer(Short sleepTimer) {
        this.sleepTimer = sleepTimer;
    }

    public Short getOffTimer() {
        return offTimer;
    }

    public void setOffTimer(Short offTimer) {
        this.offTimer = offTimer;
    }

    public RgbColor getUserColor() {
        return userColor;
    }

    public void setUserColor(RgbColor userColor) {
        this.userColor = userColor;
    }

    public Byte getPausePrinting() {
        return pausePrinting;
    }

    public void setPausePrinting(Byte pausePrinting) {
        this.pausePrinting = pausePrinting;
    }

    public Integer getHostsThreshold() {
        return hostsThreshold;
    }

    public void setHostsThreshold(Integer hostsThreshold) {
        this.hostsThreshold = hostsThreshold;
    }

    public Integer getVolumeLevel() {
        return volumeLevel;
    }

    public void setVolumeLevel(Integer volumeLevel) {
        this.volumeLevel = volumeLevel;
    }

    public Integer getHapticLevel() {
        return hapticLevel;
    }

    public void setHapticLevel(Integer hapticLevel) {
        this.hapticLevel = hapticLevel;
    }
}
