package com.hp.lpp;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Bluetooth device class obtained from Bluetooth discovery.
 */
public class HPLPPBluetoothDevice implements Parcelable {

    /**
     * Device parcelable code.
     */
    public static final Creator<HPLPPBluetoothDevice> CREATOR = new Creator<HPLPPBluetoothDevice>() {
        @Override
        public HPLPPBluetoothDevice createFromParcel(Parcel in) {
            return new HPLPPBluetoothDevice(in);
        }

        @Override
        public HPLPPBluetoothDevice[] newArray(int size) {
            return new HPLPPBluetoothDevice[size];
        }
    };
    /**
     * Device object.
     */
    private Device mClassicDevice;

    /**
     * Low Energy device object.
     */
    private Device mLEDevice;

    /**
     * Construct using class devices.
     *
     * @param classicDevice Bluetooth classic device.
     */
    public HPLPPBluetoothDevice(BluetoothDevice classicDevice) {
        setClassic(classicDevice);
    }

    /**
     * Default constructor.
     */
    public HPLPPBluetoothDevice() {
    }

    /**
     * Construct using classic and low energy devices.
     *
     * @param classicDevice Bluetooth classic device.
     * @param leDevice      Bluetooth low energy device.
     */
    public HPLPPBluetoothDevice(BluetoothDevice classicDevice,
                                BluetoothDevice leDevice) {
        setClassic(classicDevice);
        setLowEnergy(leDevice);
    }

    /**
     * Contruct using parcelable object.
     *
     * @param in Parcelable object.
     */
    protected HPLPPBluetoothDevice(Parcel in) {
        // Read order must match writeToParcel: classic first, then low energy. Swapping either
        // side swaps the two devices.
        mClassicDevice = in.readParcelable(Device.class.getClassLoader());
        mLEDevice = in.readParcelable(Device.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is fixed by the Parcel constructor; a null device is written as null and read back
        // as null.
        dest.writeParcelable(mClassicDevice, flags);
        dest.writeParcelable(mLEDevice, flags);
    }

    /**
     * Get produce name.
     *
     * @return Product name.
     */
    public String getName() {
        Device someDevice = getSomeDevice();

        // Classic wins when both devices are set, so this is the classic name; null only when
        // neither device is set.
        if (someDevice != null)
            return someDevice.getDevice().getName();
        return null;
    }

    /**
     * Get address of a Bluetooth Device.
     *
     * @return String representation of the Bluetooth address
     *         or null if both Bluetooth Classic and Low Energy devices are null.
     */
    public String getAddress() {
        Device someDevice = getSomeDevice();

        if (someDevice != null)
            return someDevice.getDevice().getAddress();
        return null;
    }

    /**
     * Get some device.
     *
     * @return Device or null.
     */
    private Device getSomeDevice() {
        // Classic takes priority over low energy; getName and getAddress both depend on this
        // order.
        if (mClassicDevice != null) {
            return mClassicDevice;
        }
        return mLEDevice;
    }

    /**
     * Get Classic device.
     *
     * @return Bluetooth Classic Device.
     */
    public Device getClassic() {
        return mClassicDevice;
    }

    /**
     * Get classic device address.
     *
     * @return Bluetooth device address.
     */
    public String getClassicAddress() {
        if (mClassicDevice != null) {
            return mClassicDevice.getDevice().getAddress();
        }
        return null;
    }

    /**
     * Get low energy device address.
     *
     * @return Bluetooth low energy device address.
     */
    public String getLowEnergyAddress() {
        if (mLEDevice != null) {
            return mLEDevice.getDevice().getAddress();
        }
        return null;
    }

    /**
     * Get Low Energy Device.
     *
     * @return Bluetooth low energy device.
     */
    public Device getLowEnergy() {
        return mLEDevice;
    }

    /**
     * Set Classic devices.
     *
     * @param classicDevice Bluetooth classic device.
     */
    public void setClassic(BluetoothDevice classicDevice) {
        if (classicDevice != null) {
            // Each call wraps a new Device, so its last-seen time starts at 0; this setter never
            // stamps the time.
            mClassicDevice = new Device(classicDevice);
        } else {
            mClassicDevice = null;
        }
    }

    /**
     * Set low energy devices.
     *
     * @param lowEnergyDevice Bluetooth low energy device.
     * @param updateTimestamp Set true to update timestamp on last seen.
     */
    public void setLowEnergy(BluetoothDevice lowEnergyDevice, boolean updateTimestamp) {
        if (lowEnergyDevice != null) {
            // The new Device replaces the old one, so the previous last-seen time is lost unless
            // updateTimestamp stamps the current time.
            mLEDevice = new Device(lowEnergyDevice);
            if (updateTimestamp) {
                mLEDevice.setLastSeen();
            }
        } else {
            mLEDevice = null;
        }
    }

    /**
     * Set low energy devices.
     *
     * @param lowEnergyDevice Bluetooth low energy device.
     */
    public void setLowEnergy(BluetoothDevice lowEnergyDevice) {
        // Delegates without stamping, so the new low energy device has a last-seen time of 0.
        setLowEnergy(lowEnergyDevice, false);
    }

    /**
     * Overriding equals method.
     *
     * @param o Device to compare.
     * @return true if both devices are equal.
     */
    @Override
    public boolean equals(Object o) {
        // For null or another type, Object.equals compares identity, which is false here because o
        // cannot be this.
        if (o == null || !(o instanceof HPLPPBluetoothDevice)) {
            return super.equals(o);
        } else {
            // One shared device is enough: instances are equal when their classic devices match or
            // their low energy devices match.
            return (mClassicDevice != null && mClassicDevice.equals(((HPLPPBluetoothDevice) o).mClassicDevice))
                    ||
                    (mLEDevice != null && mLEDevice.equals(((HPLPPBluetoothDevice) o).mLEDevice));
        }
    }

    /**
     * Check if device equals to BTC device.
     *
     * @param device Device to compare.
     * @return true if devices are equal.
     */
    public boolean equalsBTC(BluetoothDevice device) {
        // Compares only the wrapped BluetoothDevice and ignores last-seen times; false when no
        // classic device is set.
        return getClassic() != null && getClassic().getDevice().equals(device);
    }

    /**
     * Check if device equals to BLE device.
     *
     * @param device Device to compare.
     * @return true if devices are equal.
     */
    public boolean equalsBLE(BluetoothDevice device) {
        return getLowEnergy() != null && getLowEnergy().getDevice().equals(device);
    }

    /**
     * Get last seen ( BTC or BLE).
     *
     * @return Timestamp of last seen.
     */
    public long getAnyLastSeen() {
        // A missing device counts as 0, e.g. classic absent and low energy seen at 1700 gives
        // 1700; 0 when neither was stamped.
        return Math.max((getClassic() != null ? getClassic().getLastSeen() : 0),
                        (getLowEnergy() != null ? getLowEnergy().getLastSeen() : 0));
    }

    /**
     * Get bluetooth classic and bluetooth low energy devices.
     *
     * @return Bluetooth classic device mac address and low energy device mac address.
     */
    @Override
    public String toString() {
        // An unset device prints as null, e.g. HPLPPBluetoothDevice{null/<low energy address>}.
        return String.format("HPLPPBluetoothDevice{%s/%s}",
                             getClassicAddress(), getLowEnergyAddress());
    }

    /**
     * Devices representation.
     */
    public static class Device implements Parcelable {

        /**
         * Device parcelable code.
         */
        public static final Creator<Device> CREATOR = new Creator<Device>() {
            @Override
            public Device createFromParcel(Parcel in) {
                return new Device(in);
            }

            @Override
            public Device[] newArray(int size) {
                return new Device[size];
            }
        };

        /**
         * BluetoothDevice object.
         */
        private BluetoothDevice mDevice;

        /**
         * Timestamp on the last seen.
         */
        private long mLastSeen;

        /**
         * Constructor.
         * Using BluetoothDevice object to initialize a device.
         *
         * @param device Bluetooth device configuration.
         */
        Device(BluetoothDevice device) {
            // mLastSeen stays 0 until setLastSeen is called. setClassic and setLowEnergy never
            // wrap null, which equals relies on.
            mDevice = device;
        }

        /**
         * Constructor.
         * Using parcel to create a Device.
         *
         * @param in Parcelable object.
         */
        protected Device(Parcel in) {
            // Read order must match writeToParcel: device first, then the timestamp.
            mDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
            mLastSeen = in.readLong();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(mDevice, flags);
            dest.writeLong(mLastSeen);
        }

        /**
         * Get BluetoothDevice of this Bluetooth device.
         *
         * @return BluetoothDevice object.
         */
        public BluetoothDevice getDevice() {
            return mDevice;
        }

        /**
         * Get timestamp of last seen.
         *
         * @return timestamp of last seen.
         */
        public long getLastSeen() {
            return mLastSeen;
        }

        /**
         * Get milliseconds since last seen.
         *
         * @return Milliseconds elapsed since last seen.
         */
        public long getTimeSinceLastSeen() {
            // If never stamped, mLastSeen is 0, so this returns the whole current epoch time in
            // milliseconds.
            return System.currentTimeMillis() - mLastSeen;
        }

        /**
         * Set last seen.
         */
        public void setLastSeen() {
            setLastSeen(System.currentTimeMillis());
        }

        /**
         * Set last seen.
         *
         * @param lastSeen Timestamp.
         */
        public void setLastSeen(long lastSeen) {
            mLastSeen = lastSeen;
        }

        /**
         * Overriding default equals method.
         *
         * @param o Object to compare.
         * @return true if both BluetoothDevice are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof Device)) {
                return super.equals(o);
            } else {
                // Only the wrapped BluetoothDevice is compared; last-seen times do not affect
                // equality.
                return mDevice.equals(((Device) o).mDevice);
            }
        }

        /**
         * Equal devices wrap the same BluetoothDevice, so they share its hash code.
         */
        @Override
        public int hashCode() {
            return mDevice.hashCode();
        }
    }

}
