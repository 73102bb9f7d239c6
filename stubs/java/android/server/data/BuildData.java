/*
 * Stand-in for the platform's android.server.data.BuildData, the build a crash happened on:
 * fingerprint and incremental version (UTF), then the build time (long).
 */
package android.server.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BuildData {
    private final String fingerprint;
    private final String incrementalVersion;
    private final long time;

    public BuildData(DataInputStream in) throws IOException {
        fingerprint = in.readUTF();
        incrementalVersion = in.readUTF();
        time = in.readLong();
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeUTF(fingerprint);
        out.writeUTF(incrementalVersion);
        out.writeLong(time);
    }
}
