import java.io.ByteArrayOutputStream;

/** A byte buffer whose array can be sent without a copy. */
public final class ByteSink extends ByteArrayOutputStream
{
    /**
     * Returns the array itself: only the first size() bytes hold data, and a later write may
     * change or replace it.
     */
    public byte[] getBuffer()
    {
        return buf;
    }
}
