/*
 * Tests TrafficMonitor's speeds, download share and total against fake TrafficStats counters. Each
 * test sets counters as offsets from fixed start values after a reset has taken those values as
 * the baseline.
 */
package com.peltanex.tethering.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.format.Formatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class TrafficMonitorTest {

    private static final int RX = 5_000_000;
    private static final int TX = 2_000_000;

    /**
     * A single shared instance that keeps state between tests, which is why each test resets it
     * first.
     */
    private final TrafficMonitor monitor = TrafficMonitor.getInstance();

    @Before
    public void startCounters() {
        // Counters go to the start values before the reset, so every offset below is measured from
        // RX and TX.
        moved(0, 0);
        monitor.resetCounters();
    }

    /** Sets the device counters to this many bytes past the start. */
    private static void moved(int received, int sent) {
        ShadowTrafficStats.setTotalRxBytes(RX + received);
        ShadowTrafficStats.setTotalTxBytes(TX + sent);
    }

    @Test
    public void speedTextsUseTheirFormForEachRange() {
        moved(500, 2_500);
        // The precision of each form drops as the value grows: 0.50 and 2.50 get two decimals,
        // 42.4 gets one, and 513 gets none. The Mb forms follow the same pattern with 2.00, 20.0
        // and 200.
        assertEquals("0.50 KB", monitor.formatDownloadSpeedKb());
        assertEquals("2.50 KB", monitor.formatUploadSpeedKb());
        moved(42_370, 512_600);
        assertEquals("42.4 KB", monitor.formatDownloadSpeedKb());
        assertEquals("513 KB", monitor.formatUploadSpeedKb());
        moved(2_048_000, 1_500_000);
        assertEquals("2.00 Mb", monitor.formatDownloadSpeedMb());
        assertEquals("1.46 Mb", monitor.formatUploadSpeedMb());
        moved(20_480_000, 204_800_000);
        assertEquals("20.0 Mb", monitor.formatDownloadSpeedMb());
        assertEquals("200 Mb", monitor.formatUploadSpeedMb());
    }

    @Test
    public void speedsRunFromTheLastBaseline() {
        moved(3_000, 1_000);
        // Moves the baseline to 3,000 and 1,000 bytes past the start.
        monitor.updateBaselines();
        moved(5_000, 1_000);
        // The speed runs from the new baseline: 5,000 - 3,000 = 2,000 bytes received gives 2.0 KB,
        // and sent stays at 0.
        assertEquals(2.0, monitor.getDownloadSpeedKb(), 0);
        assertEquals(0.0, monitor.getUploadSpeedKb(), 0);
    }

    @Test
    public void downloadShareIsHalfWhenIdleAndFullOrNoneAtTheEdges() {
        // With no traffic, the share is 50 rather than a division by zero.
        assertEquals(50, monitor.getDownloadPercent());
        moved(300, 0);
        assertEquals(100, monitor.getDownloadPercent());
        moved(0, 300);
        assertEquals(0, monitor.getDownloadPercent());
        moved(300, 100);
        // 300 / (300 + 100) = 75.
        assertEquals(75, monitor.getDownloadPercent());
    }

    @Test
    public void totalsStartOverWhenTheDeviceCounterFallsBelowTheStart() {
        Context context = RuntimeEnvironment.getApplication();
        moved(1_000, 1_000);
        assertEquals(Formatter.formatFileSize(context, 2_000), monitor.formatTotalData(context));

        // The device counters restarted lower, as after a reboot of the network stack.
        ShadowTrafficStats.setTotalRxBytes(100);
        ShadowTrafficStats.setTotalTxBytes(100);
        // This call must see the drop. The assertion that follows only holds once the lower values
        // are the new start.
        monitor.formatTotalData(context);
        ShadowTrafficStats.setTotalRxBytes(600);
        ShadowTrafficStats.setTotalTxBytes(400);
        // Counted from the new start of 100 each, the total is (600 - 100) + (400 - 100) = 800.
        assertEquals(Formatter.formatFileSize(context, 800), monitor.formatTotalData(context));
    }
}
