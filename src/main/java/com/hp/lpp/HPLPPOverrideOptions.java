package com.hp.lpp;

/**
 * SDK Override Options
 */
public class HPLPPOverrideOptions {

    /**
     * Singleton instance to support on/off switches for override settings.
     */
    private static HPLPPOverrideOptions INSTANCE;

    /**
     * Sepcify if necessary timeouts should be overridden.
     */
    private boolean mDisableTimeouts;
    /**
     * This override will force the SDK to send every single HPLPP command
     * regardless of what printer / platform combination the call normally
     * takes place under.
     * By default, this setting is off and the SDK will stick to default behavior.
     */
    private boolean mHplppForceFullCompliance;
    /**
     * This override will force the SDK to attempt to perform reverse
     * connection even if preemptively the SDK wouldn't apply
     * reverse connect to a device. By default it is false.
     */
    private boolean mHPLPPForceReverseConnect;
    /**
     * This override forces the SDK to stay on BLE once a
     * BLE connection has already been established or forces
     * the SDK to treat a BT Classic connection as if it were BLE.
     * By default, this override is off and the SDK works as intended.
     */
    private boolean mHPLPPForceStayOnBLE;

    /**
     * Method to grab HPLPPOverrideOptions object => Singleton.
     *
     * @return HPLPPOverrideOptions instance.
     */
    public static HPLPPOverrideOptions getInstance() {
        // Created on first call with every flag false; being static and never reset, settings last
        // for the process lifetime.
        if (INSTANCE == null) {
            INSTANCE = new HPLPPOverrideOptions();
        }
        return INSTANCE;
    }

    /**
     * <b>DEBUG USAGE ONLY</b>
     * Use this toggle to set disable timeouts default is false.
     *
     * @param pDisableTimeouts True to disable timeout.
     */
    public void setDisableTimeouts(boolean pDisableTimeouts) {
        // Flags are plain fields read by their getters, so a change applies to every later read
        // through the shared instance.
        mDisableTimeouts = pDisableTimeouts;
    }

    /**
     * <b>DEBUG USAGE ONLY</b>
     * Use this getter in conjunction with the setter above.
     * See documentation on disable timeouts above.
     *
     * @return True if timeout is disabled.
     */
    public boolean isDisableTimeouts() {
        return mDisableTimeouts;
    }

    /**
     * MESSAGE COMPLIANCE MODE toggle decides whether a message should be allowed through or not
     * depending on the platform and printer combination.  When this override is set to true,
     * every single message is sent regardless of the platform and printer combination.
     *
     * @param pHplppForceFullCompliance true to enable it.
     */
    public void setHplppForceFullCompliance(boolean pHplppForceFullCompliance) {
        // Only stores the flag; the compliance filtering that consults it happens in callers of
        // the getter.
        mHplppForceFullCompliance = pHplppForceFullCompliance;
    }

    /**
     * MESSAGE COMPLIANCE MODE toggle
     * For further explanation see comment above setHplppForceFullCompliance.
     *
     * @return True if enable.
     */
    public boolean isHplppForceFullCompliance() {
        return mHplppForceFullCompliance;
    }

    /**
     * FORCE REVERSE CONNECT override is used when you want the SDK to perform a reverse
     * connect for every situation even if the SDK itself knows it shouldn't.
     *
     * @return boolean True is reverse connect is enable.
     */
    public boolean isHPLPPForceReverseConnect() {
        return mHPLPPForceReverseConnect;
    }

    /**
     * FORCE REVERSE CONNECT override is used when you want the SDK to perform a reverse
     * connect for every situation even if the SDK itself knows it shouldn't.
     *
     * @param pHPLPPForceReverseConnect True to enable forced reverse connect.
     */
    public void setHPLPPForceReverseConnect(boolean pHPLPPForceReverseConnect) {
        // Only stores the flag; it has no effect unless code reads isHPLPPForceReverseConnect.
        mHPLPPForceReverseConnect = pHPLPPForceReverseConnect;
    }

    /**
     * FORCE STAY ON BLE override forces an SDK to stay on Bluetooth Low Energy
     * regardless of what type of Bluetooth the SDK connects / or attempts to connect.
     *
     * @return True if enable.
     */
    public boolean isHPLPPForceStayOnBLE() {
        return mHPLPPForceStayOnBLE;
    }

    /**
     * FORCE STAY ON BLE override forces an SDK to stay on Bluetooth Low Energy
     * regardless of what type of Bluetooth the SDK connects / or attempts to connect.
     *
     * @param pHPLPPForceStayOnBLE True to enable it.
     */
    public void setHPLPPForceStayOnBLE(boolean pHPLPPForceStayOnBLE) {
        // Only stores the flag; it has no effect unless code reads isHPLPPForceStayOnBLE.
        mHPLPPForceStayOnBLE = pHPLPPForceStayOnBLE;
    }
}
