/** Wildcard patterns: '*' stands for any run of characters, '?' for any one. */
public final class PatternMatcher
{
    // The string when the whole of it matches the pattern, else null.
    public static String match(String pattern, String string)
    {
        // Null rather than false means no match, so a caller must check for null before using the
        // result.
        return matches(pattern, 0, string, 0) ? string : null;
    }

    private static boolean matches(String p, int i, String s, int j)
    {
        if (i == p.length()) return j == s.length();
        if (p.charAt(i) == '*')
        {
            // k runs up to s.length() inclusive, so '*' can match an empty run or all the rest.
            for (int k = j; k <= s.length(); k++)
            {
                if (matches(p, i + 1, s, k)) return true;
            }
            return false;
        }
        // '?' and a literal each need a character left: "a?" fails on "a".
        return j < s.length() && (p.charAt(i) == '?' || p.charAt(i) == s.charAt(j)) && matches(p, i + 1, s, j + 1);
    }
}
