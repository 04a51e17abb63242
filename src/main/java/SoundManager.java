/*
 * Plays registered sound resources one at a time and gates vibration. register maps a key to a
 * locator and MIME type in a static table; play closes the current Player, then builds, realizes,
 * prefetches and starts a new one from the resource stream. The enabled flags are read on each
 * play or vibrate call.
 */
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager
{

    public SoundManager()
    {
        new Hashtable();
    }

    public final void release()
    {
        closePlayer();
    }

    public static final void register(String key, String locator, String mimeType, boolean firstOption, boolean secondOption)
    {
        if(tracks == null)
            tracks = new Hashtable();
        // The first registration of a key wins; later ones are ignored.
        if(tracks.get(key) != null)
            return;
        try
        {
            Entry entry = new Entry();
            entry.locator = locator;
            entry.mimeType = mimeType;
            tracks.put(key, entry);
        }
        catch(Exception exception) { }
    }

    public static final void play(String key)
    {
        if(!enabled)
            return;
        // Nothing plays before any track is registered. An unregistered key fails inside the try
        // block and plays nothing.
        if(tracks == null)
            return;
        closePlayer();
        Entry entry = (Entry)tracks.get(key);
        try
        {
            // Failures are swallowed; if one comes after createPlayer, player keeps that Player
            // and the next closePlayer releases it.
            ChunkedInputStream chunkedinputstream = ResourceLoader.openResource(entry.locator);
            player = Manager.createPlayer(chunkedinputstream, entry.mimeType);
            player.realize();
            player.prefetch();
            player.start();
        }
        catch(Exception exception) { }
    }

    public static final void closePlayer()
    {
        if(player != null)
        {
            player.close();
            // Cleared so repeated calls do nothing.
            player = null;
        }
    }

    public static final void setEnabled(boolean on)
    {
        enabled = on;
    }

    public static final boolean isEnabled()
    {
        return enabled;
    }

    public static final boolean isSupported()
    {
        return true;
    }

    public static final void setVibrateEnabled(boolean on)
    {
        vibrateEnabled = on;
    }

    public static final boolean isVibrateEnabled()
    {
        return vibrateEnabled;
    }

    public static final void vibrate(int duration)
    {
        if(!vibrateEnabled)
            return;
        // duration is in milliseconds, per Display.vibrate.
        kor.display.vibrate(duration);
    }

    static boolean enabled;
    static boolean vibrateEnabled;
    static Hashtable tracks;
    static Player player;

    private static class Entry
    {

        public String locator;
        public String mimeType;

        private Entry()
        {
        }

    }

}
