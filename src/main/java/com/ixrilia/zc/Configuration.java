/*
 * Holds a controller description that package code fills through setters and that is read through
 * getters, most of them public. Counts must be set before per-item values: setButtonCount sizes
 * the button label and game-action arrays, and setJoystickCount sizes the per-axis arrays. The
 * indexed setters and getters therefore work only for offsets below those counts.
 * setJoystickBitsPerSample derives each axis's signed value range, and isValid checks that every
 * axis has a positive bit width.
 */
package com.ixrilia.zc;

public class Configuration {
    private int[] button2gameAction;
    private String[] button2label;
    private int buttonCount;
    private int firmwareVersionMajor;
    private int firmwareVersionMinor;
    private int firmwareVersionRevision;
    private int[] joystickBitsPerSamples_;
    private int joystickCount;
    private int[] maxJoystickValues_;
    private int maximumBatteryLevel;
    private int[] minJoystickValues_;
    private int minimumBatteryLevel;
    private int modelId;
    private String modelName;
    private int platformId;
    private int protocolVersionMajor;
    private int protocolVersionMinor;
    private int protocolVersionRevision;
    private int warningBatteryLevel;

    Configuration() {
    }

    /**
     * Largest signed value in numBits bits: 8 bits gives 2^7 - 1 = 127.
     */
    private static int getMaxValue(int numBits) {
        return pow(2, numBits - 1) - 1;
    }

    /**
     * Smallest signed value: 8 bits gives -128, and 1 bit gives -1 with max 0.
     */
    private static int getMinValue(int numBits) {
        return -pow(2, numBits - 1);
    }

    /** base to the power exponent, for exponent >= 0. */
    private static int pow(int base, int exponent) {
        int result = 1;
        // A negative exponent skips the loop and yields 1, so 0 bits gives range -1..0. Results
        // wrap on int overflow, yet for 32 bits the wrapped 2^31 still yields exactly
        // Integer.MIN_VALUE..Integer.MAX_VALUE.
        for (int i = 0; i < exponent; i++) {
            result *= base;
        }
        return result;
    }

    public int getButtonCount() {
        return this.buttonCount;
    }

    public int getButtonGameAction(int buttonOffset) {
        return this.button2gameAction[buttonOffset];
    }

    public String getButtonLabel(int buttonOffset) {
        return this.button2label[buttonOffset];
    }

    public int getFirmwareVersionMajor() {
        return this.firmwareVersionMajor;
    }

    public int getFirmwareVersionMinor() {
        return this.firmwareVersionMinor;
    }

    public int getFirmwareVersionRevision() {
        return this.firmwareVersionRevision;
    }

    public int getJoystickCount() {
        return this.joystickCount;
    }

    int getMaxJoystickValue(int axis) {
        return this.maxJoystickValues_[axis];
    }

    public int getMaximumBatteryLevel() {
        return this.maximumBatteryLevel;
    }

    int getMinJoystickValue(int axis) {
        return this.minJoystickValues_[axis];
    }

    public int getMinimumBatteryLevel() {
        return this.minimumBatteryLevel;
    }

    public int getModelId() {
        return this.modelId;
    }

    public String getModelName() {
        return this.modelName;
    }

    public int getPlatformId() {
        return this.platformId;
    }

    public int getProtocolVersionMajor() {
        return this.protocolVersionMajor;
    }

    public int getProtocolVersionMinor() {
        return this.protocolVersionMinor;
    }

    public int getProtocolVersionRevision() {
        return this.protocolVersionRevision;
    }

    public int getWarningBatteryLevel() {
        return this.warningBatteryLevel;
    }

    boolean isValid() {
        // With no axes (count 0 or below) any configuration passes; otherwise any width of 0 or
        // less fails, including an axis never set, which keeps the array default 0.
        if (this.joystickCount > 0) {
            for (int bits : this.joystickBitsPerSamples_) {
                if (bits <= 0) {
                    return false;
                }
            }
        }
        return true;
    }

    void setButtonCount(int count) {
        this.buttonCount = count;
        // A count of 0 or less leaves the arrays as they were, null if never sized.
        if (count > 0) {
            this.button2label = new String[count];
            this.button2gameAction = new int[count];
        }
    }

    void setButtonGameAction(int buttonOffset, int gameAction) {
        this.button2gameAction[buttonOffset] = gameAction;
    }

    void setButtonLabel(int buttonOffset, String label) {
        this.button2label[buttonOffset] = label;
    }

    void setFirmwareVersionMajor(int fwVersion) {
        this.firmwareVersionMajor = fwVersion;
    }

    void setFirmwareVersionMinor(int fwVersion) {
        this.firmwareVersionMinor = fwVersion;
    }

    void setFirmwareVersionRevision(int fwVersion) {
        this.firmwareVersionRevision = fwVersion;
    }

    void setJoystickBitsPerSample(int axis, int bps) {
        // Requires setJoystickCount first; for example, bps 10 stores -512 and 511 as the axis
        // limits.
        this.joystickBitsPerSamples_[axis] = bps;
        this.minJoystickValues_[axis] = getMinValue(bps);
        this.maxJoystickValues_[axis] = getMaxValue(bps);
    }

    void setJoystickCount(int count) {
        this.joystickCount = count;
        // Reallocating discards earlier per-axis values; a negative count throws
        // NegativeArraySizeException.
        this.joystickBitsPerSamples_ = new int[count];
        this.minJoystickValues_ = new int[count];
        this.maxJoystickValues_ = new int[count];
    }

    void setMaximumBatteryLevel(int max) {
        this.maximumBatteryLevel = max;
    }

    void setMinimumBatteryLevel(int min) {
        this.minimumBatteryLevel = min;
    }

    void setModelId(int id) {
        this.modelId = id;
    }

    void setModelName(String name) {
        this.modelName = name;
    }

    void setPlatformId(int id) {
        this.platformId = id;
    }

    void setProtocolVersionMajor(int version) {
        this.protocolVersionMajor = version;
    }

    void setProtocolVersionMinor(int version) {
        this.protocolVersionMinor = version;
    }

    void setProtocolVersionRevision(int version) {
        this.protocolVersionRevision = version;
    }

    void setWarningBatteryLevel(int warn) {
        this.warningBatteryLevel = warn;
    }
}
