// Stand-in for the BLESSED library's GattStatus (the library is served by no registry): Android's GATT status codes.
package com.welie.blessed;

public enum GattStatus {
    SUCCESS(0x00), READ_NOT_PERMITTED(0x02), WRITE_NOT_PERMITTED(0x03), INSUFFICIENT_AUTHENTICATION(0x05),
    REQUEST_NOT_SUPPORTED(0x06), INVALID_OFFSET(0x07), INVALID_ATTRIBUTE_VALUE_LENGTH(0x0D),
    INSUFFICIENT_ENCRYPTION(0x0F), ERROR(0x85), CONNECTION_CONGESTED(0x8F), FAILURE(0x101), UNKNOWN_STATUS_CODE(0xFFFF);

    public final int value;

    GattStatus(int value) {
        this.value = value;
    }

    public static GattStatus fromValue(int value) {
        for (GattStatus status : values())
            if (status.value == value) return status;
        return UNKNOWN_STATUS_CODE;
    }
}
