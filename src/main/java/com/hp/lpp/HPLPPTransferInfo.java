package com.hp.lpp;

import com.hp.lpp.message.model.JobProperty;
import com.hp.lpp.message.model.UpdateTimingIdentifier;
import com.hp.lpp.message.model.UpdateTypeIdentifier;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Store all transfer related info.
 */
public class HPLPPTransferInfo {

    /**
     * Number of leading digest bytes used as the data identifier.
     */
    private static final int FW_ID_LENGTH = 8;
    /**
     * Hashing algorithm used to identify the transferred data.
     */
    private static final String FW_ID_ALGORITHM = "SHA-256";
    /**
     * File handle.
     */
    private byte fileHandle;
    /**
     * Update timing indentifier.
     */
    private UpdateTimingIdentifier updateTimingIdentifier;
    /**
     * Update type indentifier.
     */
    private UpdateTypeIdentifier updateTypeIdentifier;
    /**
     * Job property.
     */
    private JobProperty jobProperty;
    /**
     * Transfer current position.
     */
    private int mCurrentPosition;

    /**
     * Packet Size.
     */
    private int mPacketSize;

    /**
     * Image binary data.
     */
    private byte[] mImageData;

    /**
     * Specify type of data.
     */
    private TransferType transferType;

    /**
     * Transfer state.
     */
    private TransferState mTransferState;

    /**
     * Job property.
     *
     * @return Job property.
     */
    public JobProperty getJobProperty() {
        return jobProperty;
    }

    /**
     * Set job property.
     *
     * @param jobProperty Job property.
     */
    public void setJobProperty(JobProperty jobProperty) {
        this.jobProperty = jobProperty;
    }

    /**
     * Get file handle.
     *
     * @return File handle.
     */
    public byte getFileHandle() {
        return fileHandle;
    }

    /**
     * Set file handle.
     *
     * @param fileHandle File handle.
     */
    public void setFileHandle(byte fileHandle) {
        this.fileHandle = fileHandle;
    }

    /**
     * Get update type identifier.
     *
     * @return Update type indentifier.
     */
    public UpdateTypeIdentifier getUpdateTypeIdentifier() {
        return updateTypeIdentifier;
    }

    /**
     * Set update type identifier.
     *
     * @param updateTypeIdentifier Update type identifier.
     */
    public void setUpdateTypeIdentifier(UpdateTypeIdentifier updateTypeIdentifier) {
        this.updateTypeIdentifier = updateTypeIdentifier;
    }


    /**
     * Get transfer state.
     *
     * @return Transfer state.
     */
    public TransferState getTransferState() {
        return mTransferState;
    }

    /**
     * Set transfer state.
     *
     * @param transferState Transfer state.
     */
    public void setTransferState(TransferState transferState) {
        this.mTransferState = transferState;
    }

    /**
     * Get update timing identifier.
     *
     * @return Update timing indentifier.
     */
    public UpdateTimingIdentifier getUpdateTimingIdentifier() {
        return updateTimingIdentifier;
    }

    /**
     * Set update timing identifier.
     *
     * @param updateTimingIdentifier Update timing identifier.
     */
    public void setUpdateTimingIdentifier(UpdateTimingIdentifier updateTimingIdentifier) {
        this.updateTimingIdentifier = updateTimingIdentifier;
    }


    /**
     * SDK Based Transfer Type.  Independent of anything on firmware.
     */
    public enum TransferType {

        /**
         * Firmware upload.
         */
        FIRMWARE,

        /**
         * Image Upload.
         */
        IMAGE
    }

    public enum TransferState {

        /**
         * Transferring.
         */
        TRANSFERRING,

        /**
         * Pause.
         */
        PAUSE,

        /**
         * Complete.
         */
        COMPLETE
    }

    /**
     * Return the bytes.
     *
     * @return Bytes.
     */
    public byte[] getmImageData() {
        return mImageData;
    }

    /**
     * Construct via data array.
     *
     * @param file File data.
     * @param type Transfer type.
     */
    public HPLPPTransferInfo(byte[] file, TransferType type) {
        mImageData = file;
        // Packet size is 0 until set, so getPacketSize returns min(0, remaining) = 0 before
        // setPacketSize.
        mPacketSize = 0;
        //initialize current file position
        mCurrentPosition = 0;
        transferType = type;
        updateTimingIdentifier = UpdateTimingIdentifier.NOW;
        // Starts paused. No method here changes the state on its own, not even when isDone becomes
        // true.
        mTransferState = TransferState.PAUSE;
    }

    /**
     * Get transfer type.
     *
     * @return The transfer type.
     */
    public TransferType getTransferType() {
        return transferType;
    }

    /**
     * Get length of the buffer.
     *
     * @return Length of the buffer.
     */
    public int getLength() {
        // Throws NullPointerException for null data; only calculateSHA checks for null.
        return mImageData.length;
    }

    /**
     * Get the current position of the buffer.
     *
     * @return Current position of the image buffer.
     */
    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    /**
     * Set current position.
     *
     * @param curPos Current position.
     */
    public void setCurrentPosition(int curPos) {
        mCurrentPosition = curPos;
    }

    /**
     * Get the packet size of this file transfer.
     *
     * @return Packet size.
     */
    public int getPacketSize() {
        // Caps the last packet at the bytes left, e.g. length 1000, position 960, packet size 100
        // gives 40.
        return Math.min(mPacketSize, remaining());
    }

    /**
     * The packet size for this file transfer.
     *
     * @param packetSize Packet size.
     */
    public void setPacketSize(int packetSize) {
        mPacketSize = packetSize;
    }

    /**
     * Number of bytes remaining to be transferred.
     *
     * @return Bytes remaining.
     */
    public int remaining() {
        // Positions are not range-checked; callers keep 0 <= position <= length, or this goes
        // negative and isDone stays false.
        return mImageData.length - mCurrentPosition;
    }

    /**
     * Is file transfer done.
     *
     * @return true if no remaining bytes exist.
     */
    public boolean isDone() {
        // True only at exactly zero remaining, so the position must land exactly on the length.
        return remaining() == 0;
    }

    /**
     * Confirm file transfer up to the given position.
     *
     * @param position New current position.
     */
    public void confirmPage(int position) {
        // Sets an absolute byte offset, not a count added to the current position.
        mCurrentPosition = position;
    }

    /**
     * Retrieve the fraction of the transfer completed so far.
     *
     * @return Transfer complete fraction.
     */
    public float getProgress() {
        // Float division, e.g. 250 of 1000 gives 0.25; empty data gives 0/0, which is NaN.
        return ((float) mCurrentPosition / mImageData.length);
    }

    /**
     * Calculate the SHA for the image data.
     *
     * @return byte array identifying files.
     */
    public byte[] calculateSHA() {
        if (mImageData == null) {
            return null;
        }
        try {
            // SHA-256 yields 32 bytes; only the first 8 are kept, so equal data always gives the
            // same 8-byte identifier.
            MessageDigest md = MessageDigest.getInstance(FW_ID_ALGORITHM);
            byte[] digestedFile = md.digest(mImageData);
            return Arrays.copyOfRange(digestedFile, 0, FW_ID_LENGTH);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-256, but if this branch runs, the method
            // returns null as it does for null data.
            e.printStackTrace();
        }
        return null;
    }

}
