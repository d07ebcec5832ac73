/*
 * Checked exception that keeps only its message; the integer argument is discarded.
 */
package unnamed;

public final class CodecException extends Exception
{
    public CodecException(final int i, final String s) {
        super(s);
    }
}
