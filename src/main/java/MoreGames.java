/**
 * Chooses, from two application properties, how a more-games entry works, and opens links through
 * the MIDlet platform request. initMoreGames sets the mode to 2 for "wap" or "wapstatic" when a
 * non-blank WAP URI exists, to 1 for "static" or for "wapstatic" without a URI, and to 0
 * otherwise, ignoring case and surrounding spaces.
 */
public final class MoreGames
{
    public static int moreGamesMode = 0;
    public static String moreGamesUri;
    public static boolean moreGamesEnabled = false;

    public static final boolean isWapEnabled()
    {
        return true;
    }

    public static final void initMoreGames()
    {
        moreGamesMode = 0;
        String implType = kor.midlet.getAppProperty("MoreGames_Impl");
        moreGamesUri = kor.midlet.getAppProperty("MoreGames_WAP_URI");
        if (implType != null)
        {
            implType = implType.toLowerCase().trim();
            if (((implType.equals("wap")) || (implType.equals("wapstatic"))) && (isWapEnabled()))
            {
                if ((moreGamesUri != null) && (moreGamesUri.trim().length() > 0))
                {
                    moreGamesMode = 2;
                }
            }

            if (((implType.equals("wapstatic")) || (implType.equals("static"))) && (moreGamesMode == 0))
            {
                moreGamesMode = 1;
            }
        }
    }

    /**
     * Echoes the URL to standard error; any exception from platformRequest is swallowed, so the
     * caller gets no sign of failure.
     */
    public static final void openUrl(String s)
    {
        try
        {
            System.err.println(s);
            kor.midlet.platformRequest(s);
        }
        catch (Exception ex)
        {}

    }
}
