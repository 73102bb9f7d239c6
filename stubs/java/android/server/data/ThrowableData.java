/*
 * Stand-in for the platform's android.server.data.ThrowableData, a crash's throwable: a flag and
 * the message (UTF), the type (UTF), the count of stack frames and each frame (UTF), then a flag
 * and the cause, in the same form.
 */
package android.server.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ThrowableData {
    private final String message;
    private final String type;
    private final String[] stackTrace;
    private final ThrowableData cause;

    public ThrowableData(DataInputStream in) throws IOException {
        message = in.readBoolean() ? in.readUTF() : null;
        type = in.readUTF();
        stackTrace = new String[in.readInt()];
        for (int i = 0; i < stackTrace.length; i++) {
            stackTrace[i] = in.readUTF();
        }
        cause = in.readBoolean() ? new ThrowableData(in) : null;
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeBoolean(message != null);
        if (message != null) out.writeUTF(message);
        out.writeUTF(type);
        out.writeInt(stackTrace.length);
        for (String frame : stackTrace) {
            out.writeUTF(frame);
        }
        out.writeBoolean(cause != null);
        if (cause != null) cause.write(out);
    }
}
