/*
 * Checks the packaged jar against lists of names and ids the code uses: one test looks up each
 * resource entry and the manifest's MIDlet class, the other reads each language's string file and
 * checks every listed id and its characters. It opens the built jar file itself, so the jar must
 * be built first.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.jar.JarFile;

import org.junit.Test;

/** The built jar holds every resource the code opens by name, and every string it asks for. */
public class ResourcesIT
{
    /**
     * Each name is looked up as a jar entry at the root, so a resource moved into a folder fails
     * the test.
     */
    static final String[] RESOURCES = {
        "ea_black.png", "msb.png", "mss.png", "gbg.png", "gbg0", "gbg1", "gbg2", "gbg3", "mset.png",
        "trail.png", "top.png", "bottom.png", "loading-3.png", "butg1.png", "butb.png", "butg2.png",
        "butg3.png", "tabtrans.png", "highlight.png", "pop.png", "menubg.png", "logo.png", "danger.png",
        "menufont.png", "menuselectfont.png", "defaultfont.png", "menuheader.png", "device.cfg",
        "tutscript0", "tutscript1", "tutscript2", "tutnext0", "tutnext1", "tutnext2",
        "tutwell0", "tutwell1", "tutwell2", "atom.wav", "clear1.wav", "clear2.wav", "clear3.wav",
        "critical.wav", "end.wav", "gamestart.wav", "levelup.wav", "lock.wav", "tetris.wav", "title.wav"};
    /**
     * Ids missing from this list are not checked.
     */
    static final int[] STRING_IDS = {
        1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 14, 15, 17, 19, 20, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33,
        34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 54, 55, 56, 57, 62,
        63, 64, 70, 72};

    /**
     * The path is relative to the working directory, so the tests must run from the project root
     * after packaging.
     */
    static JarFile jar() throws Exception
    {
        return new JarFile("target/blocks-1.0.0.jar");
    }

    @Test
    public void everyResourceTheCodeOpensIsInTheJar() throws Exception
    {
        try (JarFile jar = jar())
        {
            for (int i = 0; i < RESOURCES.length; i++)
                assertNotNull(RESOURCES[i], jar.getEntry(RESOURCES[i]));
            // MIDlet-1 holds name, icon and class separated by commas, so the third field must
            // name the MIDlet class kor.
            assertEquals("kor", jar.getManifest().getMainAttributes().getValue("MIDlet-1").split(", *")[2]);
        }
    }

    @Test
    public void everyLanguageFileHoldsEveryStringTheCodeAsksFor() throws Exception
    {
        try (JarFile jar = jar())
        {
            for (int i = 0; i < LanguageScreen.languageNames.length; i++)
            {
                // The file name is the language's first two letters in lower case plus .lcs, so
                // the two-letter prefix of each entry in languageNames must be unique.
                String name = LanguageScreen.languageNames[i].substring(0, 2).toLowerCase() + ".lcs";
                assertNotNull(name, jar.getEntry(name));
                DataInputStream in = new DataInputStream(jar.getInputStream(jar.getEntry(name)));
                Hashtable strings = new Hashtable();
                short id;
                // The file is a run of short ids, each followed by a UTF string, and ends at id 0;
                // a file without that 0 ends in an EOFException and fails the test.
                while ((id = in.readShort()) != 0)
                    strings.put(new Integer(id), in.readUTF());
                for (int j = 0; j < STRING_IDS.length; j++)
                {
                    String text = (String) strings.get(new Integer(STRING_IDS[j]));
                    assertNotNull(name + " " + STRING_IDS[j], text);
                    // Any character at 256 or above fails, since the test expects a glyph only for
                    // codes below 256.
                    for (int c = 0; c < text.length(); c++)
                        assertTrue(name + " " + STRING_IDS[j] + " has a glyph for each letter", text.charAt(c) < 256);
                }
            }
        }
    }
}
