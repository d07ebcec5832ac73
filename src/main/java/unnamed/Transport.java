/*
 * Abstract byte-stream connection; the one-byte connect wraps the byte in an array and calls
 * connect(byte[]).
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class Transport
{
    public abstract String connect();
    
    public final String connect(final byte b) {
        return this.connect(new byte[] { b });
    }
    
    public abstract String connect(final byte[] data);
    
    public abstract void reset();
    
    public abstract InputStream openInput();
    
    public abstract OutputStream openOutput();
    
    /**
     * Creates a new instance of the runtime class through its no-argument constructor, so
     * subclasses need one. Any failure becomes a RuntimeException carrying the exception's text.
     */
    public Transport copy() {
        try {
            return (Transport)this.getClass().newInstance();
        }
        catch (Exception ex) {
            throw new RuntimeException(new StringBuffer().append("Error ").append(ex).toString());
        }
    }
}
