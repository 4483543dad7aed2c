import java.util.Vector;

/** Entries are Object[] rows whose first element is their name. */
public final class Entry
{
    public static boolean contains(String name, Vector entries)
    {
        // A null list holds nothing. name must not be null.
        for (int i = 0; entries != null && i < entries.size(); i++)
        {
            if (name.equals(((Object[]) entries.elementAt(i))[0])) return true;
        }
        return false;
    }
}
