package com.hp.lpp.message.model;

import com.hp.lpp.HPLPPOverrideOptions;
import com.hp.lpp.message.ReadJobPropertyRequestMessage;
import com.hp.lpp.message.ReadStatusRequestMessage;
import com.hp.lpp.message.ReadSystemAttributeRequestMessage;
import com.hp.lpp.message.ReadSystemConfigRequestMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

/**
 * Simple Helper class to understand the capabilities of the device that you are talking to.  This
 * Helper class should take into account what the LPP protocol can do (what the device supports) as
 * well as what the device model can do.
 */
public class DeviceSupportHelper {

    /**
     * Optional table set by the caller; when non-null it replaces the base table in every supports
     * check.
     */
    private FeatureTable mFeatureTable;
    /**
     * Must be non-null whenever no caller table is set, and getSupportedDatasets dereferences it
     * even when one is.
     */
    private FeatureTable mBaseFeatureTable;

    public DeviceSupportHelper(FeatureTable baseFeatureTable) {
        mBaseFeatureTable = baseFeatureTable;
    }


    /**
     * The feature table set on this class, if any.
     *
     * @return The feature table used in this class, or null if none was set.
     */
    public FeatureTable getFeatureTable() {
        return mFeatureTable;
    }

    /**
     * You can use this method to override the default feature table and use your own.
     *
     * @param featureTable The new feature table provided by the user.
     */
    public void setFeatureTable(FeatureTable featureTable) {
        mFeatureTable = featureTable;
    }

    // These methods check the base table and then override it if the user has supplied a table
    private boolean forceFullCompliance() {
        // Read on every call, so changing the override affects the next check without rebuilding
        // this helper.
        HPLPPOverrideOptions overrideOptions = HPLPPOverrideOptions.getInstance();
        return overrideOptions.isHplppForceFullCompliance();
    }

    /**
     * Compares a job property to see if it's supported in the printer
     *
     * @param field The Job Property
     * @return True if it is supported
     */
    public boolean supportsJobProperty(JobPropertyFields field) {
        // Forced compliance answers true before any table is read, so neither table is consulted.
        if (forceFullCompliance()) {
            return true;
        }
        // With a caller table the first clause is always true, so that table alone decides;
        // without one the second clause is true and the base table decides. The base table is
        // never consulted once a caller table exists.
        if ((mFeatureTable != null
                || mBaseFeatureTable.supportsJobProperty(field))
                && (mFeatureTable == null
                || mFeatureTable.supportsJobProperty(field)
        )) {
            return true;
        }

        return false;

    }

    /**
     * Takes in the ReadJobPropertyRequestMessage and the desired outgoing job properties, and
     * compares it to see which of the job property exist in the printer.  Once compared, it adds it
     * to the ReadJobPropertyRequestMessage and returns the complete message to the caller.
     *
     * @param message      Message Request to build the Job Properties that exist in the printer
     * @param fieldNames   List of Job Properties to compare
     * @return ReadJobPropertyRequestMessage Message having the Job Properties that exist in the
     * printer
     */
    public ReadJobPropertyRequestMessage buildReadJobProperties(ReadJobPropertyRequestMessage
            message, JobPropertyFields... fieldNames) {
        // Fields are added in argument order; unsupported ones are dropped silently, and no
        // arguments leave the message unchanged.
        for (JobPropertyFields fieldName : fieldNames) {
            if (supportsJobProperty(fieldName)) {
                message.addPropertyField(fieldName);
            }
        }
        return message;
    }

    /**
     * Takes in the ReadJobPropertyRequestMessage only and compares it to see which of the job
     * property exist in the printer.  Once compared, it adds it to the ReadJobPropertyRequestMessage
     * and returns the complete message to the caller.
     *
     * @param message Message Request to build the Job Properties that exist in the printer
     * @return ReadJobPropertyRequestMessage Message having the Job Properties that exist in the
     * printer
     */
    public ReadJobPropertyRequestMessage buildReadJobProperties(ReadJobPropertyRequestMessage
            message) {
        // Iterates the chosen table's own list, so a field that table does not report is never
        // added, even under forced compliance.
        for (Byte sField : getSupportedJobProperties()) {
            JobPropertyFields fieldName = JobPropertyFields.valueOf(sField);
            if (supportsJobProperty(fieldName)) {
                message.addPropertyField(fieldName);
            }
        }
        return message;
    }

    /**
     * Takes a list of job properties returned from the printer and returns it as a list.
     *
     * @return Full list of all of the supported job properties.
     * @see JobPropertyFields
     */
    public List<Byte> getSupportedJobProperties() {
        // The caller table wins outright; forced compliance does not widen this list.
        FeatureTable finalFeatures = (mFeatureTable == null ? mBaseFeatureTable : mFeatureTable);

        return finalFeatures.getJobProperties();
    }

    /**
     * Compares a system attribute to see if it's supported in the printer
     *
     * @param field The System Attribute
     * @return True if it is supported
     */
    public boolean supportsSystemAttribute(SystemAttributeFields field) {
        if (forceFullCompliance()) {
            return true;
        }

        // Same selection as supportsJobProperty: a caller table, when set, decides alone.
        if ((mFeatureTable != null
                || mBaseFeatureTable.supportsSystemAttribute(field))
                && (mFeatureTable == null
                || mFeatureTable.supportsSystemAttribute(field)
        )) {
            return true;
        }

        return false;
    }

    /**
     * Takes in the desired outgoing system attributes, and adds it to the
     * ReadSystemAttributeRequestMessage only if it exists.
     *
     * @param fieldNames List of System Attributes
     * @return ReadSystemAttributeRequestMessage Message having the System Attributes that exist in
     * the printer
     * @see SystemAttributeFields
     */
    public ReadSystemAttributeRequestMessage buildReadSystemAttribute(
            SystemAttributeFields... fieldNames) {

        // A new message is built on each call; with no arguments it carries no attributes.
        ReadSystemAttributeRequestMessage retMessage = new ReadSystemAttributeRequestMessage();
        for (SystemAttributeFields fieldName : fieldNames) {
            if (supportsSystemAttribute(fieldName)) {
                retMessage.addAttribute(fieldName);
            }
        }
        return retMessage;
    }

    /**
     * Compares a Status field to see if it's supported in the printer
     *
     * @param field The Status
     * @return True if it is supported
     */
    public boolean supportsStatusField(StatusFields field) {
        if (forceFullCompliance()) {
            return true;
        }
        if ((mFeatureTable != null
                || mBaseFeatureTable.supportsStatusField(field))
                && (mFeatureTable == null
                || mFeatureTable.supportsStatusField(field)
        )) {
            return true;
        }

        return false;
    }

    /**
     * Adds the fields to ReadStatusRequestMessage
     *
     * @param fieldNames List of Status Fields
     * @return ReadStatusRequestMessage Message having the requested status fields
     * @see StatusFields
     */
    public ReadStatusRequestMessage buildReadStatus(StatusFields... fieldNames) {
        ReadStatusRequestMessage retMessage = new ReadStatusRequestMessage();
        for (StatusFields fieldName : fieldNames) {
            // Status fields are added without checking the feature table.
            retMessage.addAttribute(fieldName);
        }
        return retMessage;
    }

    /**
     * Takes in the desired system config attributes, and adds them to the
     * ReadSystemConfigRequestMessage only if they are supported in the printer.
     *
     * @param fieldNames List of System Config attributes
     * @return ReadSystemConfigRequestMessage Message having the supported System Config attributes
     */
    public ReadSystemConfigRequestMessage buildReadSystemConfig(SystemConfigAttribute... fieldNames) {
        ReadSystemConfigRequestMessage retMsg = new ReadSystemConfigRequestMessage();
        for (SystemConfigAttribute fieldName : fieldNames) {
            if (supportsSystemConfig(fieldName)) {
                retMsg.addAttribute(fieldName);
            }
        }
        return retMsg;
    }

    /**
     * Returns true if the specified System Config field is supported in the printer
     *
     * @return If the printer supports that System config
     * @see SystemConfigAttribute
     */
    public boolean supportsSystemConfig(SystemConfigAttribute field) {
        if (forceFullCompliance()) {
            return true;
        }
        if ((mFeatureTable != null
                || mBaseFeatureTable.supportsSystemConfig(field))
                && (mFeatureTable == null
                || mFeatureTable.supportsSystemConfig(field)
        )) {
            return true;
        }

        return false;
    }

    /**
     * Compares a trigger action identifier to see if it's supported in the printer
     *
     * @param id The Action Identifier
     * @return if the printer supports that idenifier
     */
    public boolean supportsAction(TriggerActionIdentifier id) {
        // id must be non-null; only its short value is checked.
        return supportsAction(id.getValue());
    }

    /**
     * Compares a trigger action identifier to see if it's supported in the printer
     *
     * @param actionValue The Action Identifier
     * @return if the printer supports that idenifier
     */
    public boolean supportsAction(short actionValue) {
        if (forceFullCompliance()) {
            return true;
        }
        if ((mFeatureTable != null
                || mBaseFeatureTable.supportsTriggerAction(actionValue))
                && (mFeatureTable == null
                || mFeatureTable.supportsTriggerAction(actionValue)
        )) {
            return true;
        }
        return false;
    }

    /**
     * Compares an Update Type identifier to see if it's supported in the printer
     *
     * @param id The UpdateTypeIdentifier
     * @return if the printer supports that identifier
     */
    public boolean supportsFWUpdateType(UpdateTypeIdentifier id) {
        if (forceFullCompliance()) {
            return true;
        }
        if ((mFeatureTable != null
                || mBaseFeatureTable.supportsUpdateType(id))
                && (mFeatureTable == null
                || mFeatureTable.supportsUpdateType(id)
        )) {
            return true;
        }
        return false;
    }

    /**
     * Compares an Update Timing identifier to see if it's supported in the printer
     *
     * @param id The UpdateTiming
     * @return if the printer supports that timing
     */
    public boolean supportsFWUpdateTiming(UpdateTimingIdentifier id) {
        if (forceFullCompliance()) {
            return true;
        }
        if ((mFeatureTable != null
                || mBaseFeatureTable.supportsUpdateTiming(id))
                && (mFeatureTable == null
                || mFeatureTable.supportsUpdateTiming(id)
        )) {
            return true;
        }
        return false;
    }

    /**
     * Does the printer support LPP color palette
     *
     * @return true/false true if supported
     */
    public boolean supportsColorPalette() {
        if (forceFullCompliance()) {
            return true;
        }

        // Check the table itself for support
        if ((mFeatureTable != null
                || mBaseFeatureTable.supportsColorPalette())
                && (mFeatureTable == null
                || mFeatureTable.supportsColorPalette()
        )) {
            return true;
        }

        return false;
    }

    /**
     * Get the complete list of supported color palette
     *
     * @return List of supported Color Palette
     */
    public List<String> getColorPalette() {
        // Under forced compliance the chosen table is read even if it does not itself report
        // palette support.
        List<String> retList = null;
        if (supportsColorPalette()) {
            if (mFeatureTable != null) {
                retList = mFeatureTable.getColorPalette();
            } else {
                retList = mBaseFeatureTable.getColorPalette();
            }

            return retList;
        }
        return null;
    }

    /**
     * Get the complete list of UI supported color palette
     *
     * @return List of supported Color Palette
     */
    public List<String> getUXColorPalette() {
        // Same table selection as getColorPalette, reading the UX list instead.
        List<String> retList = null;
        if (supportsColorPalette()) {
            if (mFeatureTable != null) {
                retList = mFeatureTable.getColorPaletteUX();
            } else {
                retList = mBaseFeatureTable.getColorPaletteUX();
            }

            return retList;
        }
        return null;
    }

    /**
     * Gets a list of supported metrics databases.
     *
     * @return Collection containing byte values with dataset types.
     */
    public Collection<Byte> getSupportedDatasets() {
        // Unlike the supports checks, this starts from the base table and narrows it by the caller
        // table, and forced compliance is not applied: base [1, 2, 3] with caller [2, 3, 5] gives
        // [2, 3], in base order.
        Collection<Byte> supportedDatasets;

        // A null base list yields null even when the caller table lists datasets.
        if (mBaseFeatureTable.getMetricsDatabases() != null) {
            // Copied so that removing entries never alters the base table's list.
            supportedDatasets = new ArrayList<>(mBaseFeatureTable.getMetricsDatabases());

            // A null or empty caller list means no narrowing, so the whole base list is returned.
            if (mFeatureTable != null && mFeatureTable.getMetricsDatabases() != null
                    && mFeatureTable.getMetricsDatabases().size() != 0) {
                // The cast holds because supportedDatasets was just created as an ArrayList.
                ListIterator<Byte> sdListItertor = ((ArrayList<Byte>)supportedDatasets).listIterator();
                while (sdListItertor.hasNext()) {
                    Byte datasetType = sdListItertor.next();
                    if (!mFeatureTable.getMetricsDatabases().contains(datasetType)) {
                        // Removing through the iterator avoids ConcurrentModificationException
                        // while walking the copy.
                        sdListItertor.remove();
                    }
                }
            }
        } else {
            supportedDatasets = null;
        }

        return supportedDatasets;
    }
}
