package com.hp.lpp;

import com.hp.lpp.message.model.UpdateTypeIdentifier;

/**
 * Device update parameters.
 */
public class HPLPPUpdateParameters {

    /**
     * Update type identifier.
     */
    private UpdateTypeIdentifier typeIdentifier;

    /**
     * Image data.
     */
    private byte[] mImageData;

    /**
     * Get update type identifier.
     *
     * @return Update type identifier.
     */
    public UpdateTypeIdentifier getTypeIdentifier() {
        // There is no default; this stays null until setTypeIdentifier is called.
        return typeIdentifier;
    }

    /**
     * Set update type identifier.
     *
     * @param typeIdentifier Update type identifier.
     */
    public void setTypeIdentifier(UpdateTypeIdentifier typeIdentifier) {
        this.typeIdentifier = typeIdentifier;
    }

    /**
     * Constructor of HPLPPUpdateParameters class.
     *
     * @param imageData Image data parameter type byte.
     */
    public HPLPPUpdateParameters(byte[] imageData) {
        // The array is kept by reference, not copied, so getImageData returns the caller's own
        // array.
        mImageData = imageData;
    }

    /**
     * Get image binary data.
     *
     * @return Image binary data.
     */
    public byte[] getImageData() {
        return mImageData;
    }

}
