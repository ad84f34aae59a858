/*
 * Pins the byte layouts the app relies on: BLE frame packing, hex and binary string helpers,
 * big-endian record values, and the six-byte time array with month start and end times.
 */
package com.eltaria.vapor.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.eltaria.vapor.common.ble.util.DataUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void bleFrameLayout() {
        byte[] data = new byte[20];
        Arrays.fill(data, (byte) 7);
        byte[] frame = new BLEFrame.Builder(BLEFrame.OP.OP_WRITE, BLEFrame.CMD1.SET_SCREEN)
                .setCMD2(BLEFrame.CMD2.LOG_END).setData(data).setCRC8((byte) 0x5A).create().getByteFrame();
        // A frame is 18 bytes: op, CMD1, CMD2, the data length as given (20 here), 13 data bytes
        // at 4 to 16, then the CRC, so data past 13 bytes is dropped.
        assertEquals(18, frame.length);
        assertArrayEquals(new byte[]{2, 0x18, (byte) 0xEE, 20}, Arrays.copyOf(frame, 4));
        assertEquals(7, frame[16]);
        assertEquals(0x5A, frame[17]);
        // With no CMD2, data or CRC set, a READ_ALL read is 3, 0x14 and sixteen zeros.
        assertArrayEquals(new byte[]{3, 0x14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                new BLEFrame.Builder(BLEFrame.OP.OP_READ, BLEFrame.CMD1.READ_ALL).create().getByteFrame());
    }

    @Test
    public void dataUtilConversions() {
        // An odd-length string gets a leading zero digit, so "abc" reads as 0A BC.
        assertArrayEquals(new byte[]{0x0A, (byte) 0xBC}, DataUtil.hexToByteArray("abc"));
        assertNull(DataUtil.hexToByteArray(""));
        assertThrows(NumberFormatException.class, () -> DataUtil.hexToByteArray("zz"));
        assertArrayEquals(new byte[]{2, 1}, DataUtil.hexToReversedByteArray("0102"));
        assertEquals("0A FF ", DataUtil.byteArrayToHex(new byte[]{0x0A, (byte) 0xFF}));
        assertEquals("", DataUtil.byteArrayToHex(null));
        // Always eight digits, with a negative byte shown as its unsigned bits.
        assertEquals("00000101", DataUtil.byteToBinaryString((byte) 5));
        assertEquals("11111111", DataUtil.byteToBinaryString((byte) -1));
        // Two bytes read big-endian unsigned, 1 × 256 + 44 = 300; a one-byte array gives 0.
        assertEquals(300, DataUtil.raw2RecordVal(new byte[]{1, 0x2C}));
        assertEquals(65535, DataUtil.raw2RecordVal(new byte[]{(byte) 0xFF, (byte) 0xFF}));
        assertEquals(0, DataUtil.raw2RecordVal(new byte[]{1}));
    }

    @Test
    public void timeArrayRoundTripAndMonthBounds() {
        Calendar cal = Calendar.getInstance();
        cal.set(2028, Calendar.FEBRUARY, 15, 5, 6, 7);
        byte[] time = TimeUtils.toTimeArray(cal.getTimeInMillis());
        // The year is stored less 2000 and the month counts from 1; the round trip is compared in
        // whole seconds, as the array holds nothing finer.
        assertArrayEquals(new byte[]{28, 2, 15, 5, 6, 7}, time);
        assertEquals(cal.getTimeInMillis() / 1000, TimeUtils.dataArr2TimeStamp(time) / 1000);

        assertEquals("2028-02-01 01:01:01", TimeUtils.toYYYY_MM_DD_HHMMSS(TimeUtils.getFirstOfthisMonth(cal)));
        // The last day follows the leap year, and both bounds carry fixed times of day, not the
        // calendar's 05:06:07.
        assertEquals("2028-02-29 01:23:59", TimeUtils.toYYYY_MM_DD_HHMMSS(TimeUtils.getLastOfthisMonth(cal)));
        cal.set(2027, Calendar.JANUARY, 31);
        assertEquals("2027-01-31 01:23:59", TimeUtils.toYYYY_MM_DD_HHMMSS(TimeUtils.getLastOfthisMonth(cal)));
        assertEquals("2027-01-31", TimeUtils.toYYYY_MM_DD(cal.getTime()));
    }
}
