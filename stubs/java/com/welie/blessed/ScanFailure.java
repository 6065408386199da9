// Stand-in for the BLESSED library's ScanFailure (the library is served by no registry): ScanCallback's error codes.
package com.welie.blessed;

public enum ScanFailure {
    ALREADY_STARTED(1), APPLICATION_REGISTRATION_FAILED(2), INTERNAL_ERROR(3), FEATURE_UNSUPPORTED(4),
    OUT_OF_HARDWARE_RESOURCES(5), SCANNING_TOO_FREQUENTLY(6), UNKNOWN(-1);

    public final int value;

    ScanFailure(int value) {
        this.value = value;
    }

    public static ScanFailure fromValue(int value) {
        for (ScanFailure failure : values())
            if (failure.value == value) return failure;
        return UNKNOWN;
    }
}
