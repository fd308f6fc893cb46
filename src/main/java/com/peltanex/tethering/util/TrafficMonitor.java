/*
 * Turns the device-wide byte counters from TrafficStats into a total since a start point,
 * per-interval speeds and a download share. It keeps three reading pairs: start marks where the
 * total begins, base where the current interval begins, and current holds the last reading. Speed
 * and percent getters measure from base without moving it; the caller reads them and then calls
 * updateBaselines to begin the next interval. One lazily created instance is shared across the
 * process.
 */
package com.peltanex.tethering.util;

import android.content.Context;
import android.net.TrafficStats;
import android.text.format.Formatter;

import java.text.DecimalFormat;

public class TrafficMonitor {

    /**
     * A KB is 1000 bytes here but an Mb is 1,024,000 bytes, so 2,048,000 bytes read as 2048 KB or
     * exactly 2 Mb.
     */
    private static double kbDivisor = 1000;
    private static double mbDivisor = 1024 * 1000;

    private static TrafficMonitor instance = null;

    private long txStartBytes = 0;
    private long rxStartBytes = 0;

    private long rxBaseBytes = 0;
    private long txBaseBytes = 0;

    private long txCurrentBytes = 0;
    private long rxCurrentBytes = 0;

    private TrafficMonitor()  {
        txStartBytes =      TrafficStats.getTotalTxBytes();
        rxStartBytes =      TrafficStats.getTotalRxBytes();
        rxBaseBytes = rxStartBytes;
        txBaseBytes = txStartBytes;
        rxCurrentBytes = rxStartBytes;
        txCurrentBytes = txStartBytes;
    }

    /**
     * Created on the first call and kept for the process. The constructor's readings become the
     * first start and base.
     */
    public static TrafficMonitor getInstance() {
        if(instance == null) {
            instance = new TrafficMonitor();
        }
        return instance;
    }

    /**
     * Returns bytes received since the last updateBaselines, and stores the reading in
     * rxCurrentBytes as a side effect.
     */
    private long computeRxDelta()  {
        rxCurrentBytes = TrafficStats.getTotalRxBytes();
        return rxCurrentBytes - rxBaseBytes;
    }

    /**
     * A negative difference means the system counter fell below the start. The start is then moved
     * to the current reading and 0 is returned, so totals count from there.
     */
    private long  computeRxTotal()  {
        long bytes = TrafficStats.getTotalRxBytes() - rxStartBytes;

        if(bytes < 0) {
            rxStartBytes = TrafficStats.getTotalRxBytes();
            bytes = 0;
        }

        return bytes;
    }

    /**
     * Mirrors the receive total: a reading below the start moves the start there and yields 0.
     */
    private long computeTxTotal()  {
        long bytes = TrafficStats.getTotalTxBytes() - txStartBytes;

        if(bytes < 0) {
            txStartBytes = TrafficStats.getTotalTxBytes();
            bytes = 0;
        }

        return bytes;
    }

    private long computeTxDelta()  {
        txCurrentBytes = TrafficStats.getTotalTxBytes();
        return txCurrentBytes - txBaseBytes;
    }

    public String formatTotalData(Context context)  {
        // Adds both directions and formats the sum with the platform Formatter; 3 MB in and 1 MB
        // out give a single figure of about 4 MB.
        return Formatter.formatFileSize(context, computeRxTotal() + computeTxTotal());
    }

    public String formatDownloadSpeedKb()  {
        DecimalFormat df ;
        double downloadsize = getDownloadSpeedKb();

        // Picks decimals by size: 0.456 gives 0.46, 5.5 gives 5.50, 45.67 gives 45.7, and 250.4
        // gives 250.
        if (downloadsize <1){
            df = new DecimalFormat("0.00");
        }
        else if (downloadsize <10 && downloadsize> 1){
            df = new DecimalFormat("0.00");
        }
        else if (downloadsize <100 && downloadsize> 10){
            df = new DecimalFormat("00.0");
        }else{
            df = new DecimalFormat("#");
        }
        return df.format(downloadsize)+ " KB";
    }


    /**
     * Uses the same size brackets as the KB form, applied to the Mb value.
     */
    public String formatDownloadSpeedMb()  {
        DecimalFormat df ;
        double downloadsize = getDownloadSpeedMb();

        if (downloadsize <1){
            df = new DecimalFormat("0.00");
        }
        else if (downloadsize <10 && downloadsize> 1){
            df = new DecimalFormat("0.00");
        }
        else if (downloadsize <100 && downloadsize> 10){
            df = new DecimalFormat("00.0");
        }else{
            df = new DecimalFormat("#");
        }
        return df.format(downloadsize)+
                " Mb";
    }

    public double getDownloadSpeedKb()  {
        return computeRxDelta() / kbDivisor;
    }

    public double getDownloadSpeedMb()  {
        return computeRxDelta() / mbDivisor;
    }

    public int getDownloadPercent()  {
        long txDelta = computeTxDelta();
        long rxDelta = computeRxDelta();

        // With no traffic either way, the bar sits at the midpoint. If only one direction moved,
        // it sits at that direction's end.
        if(txDelta == 0 && rxDelta == 0) return 50;
        if(txDelta <= 0) return 100;
        if(rxDelta <= 0) return 0;

        // This is the received share; 700 bytes received and 300 sent give 700 / 1000 * 100 = 70,
        // and the int cast truncates any fraction.
        return (int)((rxDelta * 1.0) / (txDelta + rxDelta) * 100);
    }


    public String formatUploadSpeedKb()  {
        DecimalFormat df ;
        double uploadSize = getUploadSpeedKb();

        if (uploadSize <1){
            df = new DecimalFormat("0.00");
        }
        else if (uploadSize <10 && uploadSize> 1){
            df = new DecimalFormat("0.00");
        }
        else if (uploadSize <100 && uploadSize> 10){
            df = new DecimalFormat("00.0");
        }else{
            df = new DecimalFormat("#");
        }
        return df.format(uploadSize)+
            " KB";
    }

    /**
     * Uses the same brackets and Mb divisor as the download form, applied to sent bytes.
     */
    public String formatUploadSpeedMb()  {
        DecimalFormat df ;
        double uploadSize = getUploadSpeedMb();

        if (uploadSize <1){
            df = new DecimalFormat("0.00");
        }
        else if (uploadSize <10 && uploadSize> 1){
            df = new DecimalFormat("0.00");
        }
        else if (uploadSize <100 && uploadSize> 10){
            df = new DecimalFormat("00.0");
        }else{
            df = new DecimalFormat("#");
        }
        return df.format(uploadSize)+
            " Mb";
    }

    public double getUploadSpeedKb()  {
        return computeTxDelta() / kbDivisor;
    }

    public double getUploadSpeedMb()  {
        return computeTxDelta() / mbDivisor;
    }

    /**
     * Takes the same readings as the constructor, so the total restarts at 0 and base matches
     * start.
     */
    public void resetCounters()  {
        txStartBytes = TrafficStats.getTotalTxBytes();
        rxStartBytes = TrafficStats.getTotalRxBytes();
        rxBaseBytes = rxStartBytes;
        txBaseBytes = txStartBytes;
        rxCurrentBytes = rxStartBytes;
        txCurrentBytes = txStartBytes;
    }

    /**
     * Takes a fresh reading rather than reusing current, so the next interval starts from this
     * moment.
     */
    public void updateBaselines()  {
        rxBaseBytes = TrafficStats.getTotalRxBytes();
        txBaseBytes = TrafficStats.getTotalTxBytes();
    }

}
