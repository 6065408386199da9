package com.garbelix.myride.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TpmsBLETest {

    private static String read(byte[] advertisement) {
        TpmsBLE t = TpmsBLE.parseTpmsData("80:EA:CA:00:00:01", advertisement);
        return t.address + " " + t.pressure + " " + t.tempC + " " + t.battery;
    }

    @Test
    public void advertisementRules() {
        // flags and a name before the manufacturer data; 250000 Pa, -5.00 °C, battery 77 %
        byte[] adv = {2, 1, 6, 3, 9, 'T', 'P', 19, -1, 0, 1, 1, 2, 3, 4, 5, 6, -0x70, -0x30, 3, 0, 0x0C, -2, -1, -1, 77, 0, 0, 0};
        assertEquals("80:EA:CA:00:00:01 250 -5 77", read(adv));
        // cut short, or without manufacturer data, nothing is read
        assertEquals("80:EA:CA:00:00:01 0 0 0", read(Arrays.copyOf(adv, 20)));
        assertEquals("80:EA:CA:00:00:01 0 0 0", read(new byte[]{2, 1, 6, 0, 0}));
    }
}
