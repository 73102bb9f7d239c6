/*
 * Stand-in for the platform's android.server.data.CrashData, which the SDK 35 host no longer
 * has. Its bytes, as write gives them: id and activity (UTF), the BuildData, the ThrowableData,
 * then the state (the logs): a length (-1 for none) and that many bytes.
 */
package android.server.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CrashData {
    private final String id;
    private final String activity;
    private final BuildData buildData;
    private final ThrowableData throwableData;
    private final byte[] state;

    public CrashData(String id, String activity, BuildData buildData,
            ThrowableData throwableData, byte[] state) {
        this.id = id;
        this.activity = activity;
        this.buildData = buildData;
        this.throwableData = throwableData;
        this.state = state;
    }

    public CrashData(DataInputStream in) throws IOException {
        id = in.readUTF();
        activity = in.readUTF();
        buildData = new BuildData(in);
        throwableData = new ThrowableData(in);
        int length = in.readInt();
        if (length < 0) {
            state = null;
        } else {
            state = new byte[length];
            in.readFully(state);
        }
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeUTF(id);
        out.writeUTF(activity);
        buildData.write(out);
        throwableData.write(out);
        if (state == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(state.length);
            out.write(state);
        }
    }

    public String getActivity() {
        return activity;
    }

    public BuildData getBuildData() {
        return buildData;
    }

    public ThrowableData getThrowableData() {
        return throwableData;
    }
}
