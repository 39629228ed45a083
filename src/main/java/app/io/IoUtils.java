package app.io;

import java.io.Closeable;
import java.io.IOException;

import app.lang.Exceptions;

/**
 * Static methods to perform common I/O tasks.
 */
public abstract class IoUtils {

    /**
     * Closes a Closeable that might need to add a suppressed exception to the already thrown one.
     *
     *@param closeable the io resource to close.
     *@param m the main exception. If null, only the closeable exception is thrown, else any
     * exception thrown by the closeable is added to it as suppressed.
     */
    public static final void closeWithSuppressed(Closeable closeable, Throwable m /* main exception */) throws IOException {
        // A null closeable is ignored.
        if (closeable != null) {
            if (m == null) {
                // no main exception, just throw the one from the close
                closeable.close();
            } else {
                try {
                    // close and forward the top exception on in case this one throws too
                    closeable.close();
                } catch (Throwable s /* suppressed exception */) {
                    // A failure from close never replaces the main exception: it is attached to m
                    // and the method returns normally, so the caller can still rethrow m.
                    Exceptions.addSuppressed(m, s);
                }
            }
        }
    }
}
