/*
 * Checks BT's static helpers, the iBeacon filter and the UUID helpers as plain values, without the
 * Robolectric runner, a scan or a device. Each test feeds fixed inputs and compares them with
 * worked results, so the expected numbers show the shape of each formula.
 */
package cn.dalbenor.lib.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BTHelpersTest
{
    @Test
    public void distanceGrowsTenfoldPerTwentyDbAtFactorTwo()
    {
        // The three cases fit 10 raised to (first argument minus third) over ten times the factor:
        // a 10 dB drop gives 10^0.5 and a 20 dB drop gives 10^1.
        assertEquals(1.0, BT.calculateDistance(-59, 2f, -59), 1e-9);
        assertEquals(Math.sqrt(10), BT.calculateDistance(-59, 2f, -69), 1e-6);
        assertEquals(10.0, BT.calculateDistance(-59, 2f, -79), 1e-6);
    }

    @Test
    public void signalGridRunsFiveToZeroAndIsClamped()
    {
        // The expectations fit five times (second minus third) over (second minus first), rounded:
        // 75 gives 2.5, rounded to 3, and -70 gives 5*27/57, about 2.37, rounded to 2; inputs
        // beyond either end clamp to 5 or 0.
        assertEquals(5, BT.calculateSignalGrid(50, 100f, 50));
        assertEquals(3, BT.calculateSignalGrid(50, 100f, 75));
        assertEquals(0, BT.calculateSignalGrid(50, 100f, 100));
        assertEquals(5, BT.calculateSignalGrid(50, 100f, 20));
        assertEquals(0, BT.calculateSignalGrid(50, 100f, 130));
        assertEquals(2, BT.calculateSignalGrid(-40, -97f, -70));
    }

    @Test
    public void iBeaconFilterMatchesUuidInAnyFormAndRanges()
    {
        iBeaconFilter filter = new iBeaconFilter();
        Tag tag = new Tag("00:00:00:00:00:01");
        // The tag keeps its UUID in lower case with dashes, while the filter below uses upper case
        // without them, and they still match.
        tag._uuid = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
        tag._major = 7;
        tag._minor = 20;
        // A fresh filter has no UUID and no ranges set, so every tag passes it, but a null tag
        // never does.
        assertTrue("unset parts match anything", filter.match(tag));
        assertFalse(filter.match(null));

        filter._uuid = "E2C56DB5DFFB48D2B060D0F5A71096E0";
        filter._majorMin = 7;
        filter._majorMax = 7;
        // The ranges include both ends: minor 20 passes and 21 fails, and a major of 6 falls below
        // the 7..7 range.
        filter._minorMin = 10;
        filter._minorMax = 20;
        assertTrue(filter.match(tag));
        tag._minor = 21;
        assertFalse(filter.match(tag));
        tag._minor = 20;
        tag._major = 6;
        assertFalse(filter.match(tag));
        tag._major = 7;
        tag._uuid = "e2c56db5-dffb-48d2-b060-d0f5a71096e1";
        // A difference only in the last hex digit is enough to fail the UUID check.
        assertFalse(filter.match(tag));
    }

    @Test
    public void iBeaconFiltersAreEqualByValueAndNullUuidsAreEqual()
    {
        assertEquals(new iBeaconFilter(), new iBeaconFilter());
        iBeaconFilter a = new iBeaconFilter();
        a._uuid = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
        a._minorMax = 5;
        // The copy constructor carries every field, so changing b afterwards leaves a as it was; a
        // different UUID form alone does not make the two unequal, but a different range value
        // does.
        iBeaconFilter b = new iBeaconFilter(a);
        b._uuid = "E2C56DB5DFFB48D2B060D0F5A71096E0";
        assertEquals(a, b);
        b._minorMax = 6;
        assertNotEquals(a, b);
        assertNotEquals(new iBeaconFilter(), a);

        BTClass bt = new BTClass();
        // A filter equal by value to one already held is not added again, so the list keeps one.
        bt.addScanFilter_iBeaconFilter(a);
        bt.addScanFilter_iBeaconFilter(new iBeaconFilter(a));
        assertEquals(1, bt._scanFilter_iBeaconFilter.size());
    }

    @Test
    public void uuidHelperChecksShortensAndCompares()
    {
        assertTrue(UUIDHelper.isValidUUID("e2c56db5-dffb-48d2-b060-d0f5a71096e0"));
        // Spaces as well as dashes may separate the groups, but 31 digits or a non-hex letter
        // fail.
        assertTrue(UUIDHelper.isValidUUID("E2C56DB5 DFFB 48D2 B060 D0F5A71096E0"));
        assertFalse(UUIDHelper.isValidUUID("E2C56DB5DFFB48D2B060D0F5A71096E"));
        assertFalse(UUIDHelper.isValidUUID("G2C56DB5DFFB48D2B060D0F5A71096E0"));
        assertFalse(UUIDHelper.isValidUUID(null));
        // Separators are removed and letters lower-cased, and null gives an empty string rather
        // than an error.
        assertEquals("e2c56db5dffb48d2b060d0f5a71096e0", UUIDHelper.formatShort("e2c56db5-dffb-48d2 b060-d0f5a71096e0"));
        assertEquals("", UUIDHelper.formatShort(null));
        // The comparison ignores case and separators, and against null it is false.
        assertTrue(UUIDHelper.equalUUID("E2C56DB5DFFB48D2B060D0F5A71096E0", "e2c56db5-dffb-48d2-b060-d0f5a71096e0"));
        assertFalse(UUIDHelper.equalUUID("E2C56DB5DFFB48D2B060D0F5A71096E0", null));
    }
}
