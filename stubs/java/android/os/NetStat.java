/*
 * Stand-in for the platform's android.os.NetStat, which the SDK 35 host no longer has: it hands
 * on to android.net.TrafficStats.
 */
package android.os;

import android.net.TrafficStats;

public class NetStat {
    public static long getMobileRxBytes() {
        return TrafficStats.getMobileRxBytes();
    }

    public static long getMobileRxPkts() {
        return TrafficStats.getMobileRxPackets();
    }

    public static long getMobileTxBytes() {
        return TrafficStats.getMobileTxBytes();
    }

    public static long getMobileTxPkts() {
        return TrafficStats.getMobileTxPackets();
    }
}
