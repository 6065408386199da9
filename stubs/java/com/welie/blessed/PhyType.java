// Stand-in for the BLESSED library's PhyType (the library is served by no registry): BluetoothDevice's LE PHYs.
package com.welie.blessed;

public enum PhyType {
    LE_1M(1), LE_2M(2), LE_CODED(3), UNKNOWN_PHY_TYPE(-1);

    public final int value;

    PhyType(int value) {
        this.value = value;
    }

    public static PhyType fromValue(int value) {
        for (PhyType type : values())
            if (type.value == value) return type;
        return UNKNOWN_PHY_TYPE;
    }
}
