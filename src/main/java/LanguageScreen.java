/*
 * Runs a language-selection screen through one message handler. Message 4096 builds the back
 * buffer with background and logo, creates a text label and a menu list, and adds both hidden.
 * Later messages show or hide the list, start or cancel timers and handle keys. Timer ticks are
 * routed by id: the drop timer scrolls the list up until scrollUp returns true, and the close
 * timer scrolls it down until scrollDown returns true. Each timer is then cancelled and its id
 * reset to -1. Message 4096 must come first, since other messages dereference menu and menuLabel.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LanguageScreen extends Screen
{
    static MenuList menu;
    /**
     * Its length of five bounds currentLanguage, which wraps between 0 and 4 when cycled.
     */
    static String[] languageNames =
        {
            "ENGLISH",
            "FRAN\u00c7AIS",
            "ITALIANO",
            "DEUTSCH",
            "ESPA\u00d1OL",
        };
    /**
     * Positions matching the order of languageNames, from 0 for the first entry to 4 for the last.
     */
    static int indexLanguage = 0;
    static int indexLangue   = 1;
    static int indexLingua   = 2;
    static int indexSprache  = 3;
    static int indexIdioma   = 4;

    static
    {
        // unused
        String[] languageTitles = {"LANGUAGE", "LANGUE", "LINGUA", "SPRACHE", "IDIOMA"};
    }

    TextBox menuLabel;
    static BitmapFont menuFont;

    /**
     * An id of -1 means no timer is held, so the checks against -1 keep a second timer from being
     * started over a running one.
     */
    int dropTimerId = -1;
    int closeTimerId = -1;
    /**
     * Stays -1 until a key press or the positive softkey copies the current selection into it;
     * being static, it outlives any single screen instance.
     */
    static int pendingLanguage = -1;
    static int currentLanguage = 0;
    static boolean menuRequested = false;

    /**
     * Stamped during setup; key messages arriving within 2000 ms of it are dropped.
     */
    public static long lastInputTime;

    public final boolean handleMessage(int message, int param, Object data)
    {
        switch(message)
        {
            case 1024:
            {
                // timer tick
                menuLabel.notifyOwner();
                if(param == dropTimerId)
                {
                    // Scrolling waits until lastPageStep has counted down to zero, and the counter
                    // is decremented on every tick either way.
                    if(menu.lastPageStep <= 0)
                    {
                        if(!(menu.scrollUp()))
                        {
                            menu.notifyOwner();
                            menuLabel.notifyOwner();
                        }
                        else if(dropTimerId >= 0)
                        {
                            kor.cancelTimer(dropTimerId);
                            dropTimerId = -1;
                        }
                    };
                    // With lastPageStep at 3, ticks one to three only count down, and the first
                    // scroll happens on the fourth tick.
                    menu.lastPageStep--;
                };
                if(param == closeTimerId)
                {
                    // Like the drop timer, this timer is released once scrollDown reports true.
                    if(!(menu.scrollDown()))
                    {
                        menu.notifyOwner();
                        menuLabel.notifyOwner();
                    }
                    else if(closeTimerId >= 0)
                    {
                        kor.cancelTimer(closeTimerId);
                        closeTimerId = -1;
                    };
                };
            };
            break;

            case 2048:
                // key input, ignored shortly after entering the screen
                if (System.currentTimeMillis() - lastInputTime < 2000L) break;
                switch(param)
                {
                    case 2:
                    case 256:
                        // Moving back from index 0 wraps to 4, the last name.
                        if(currentLanguage > 0)
                        {
                            currentLanguage--;
                        }
                        else
                        {
                            currentLanguage = languageNames.length - 1;
                        }
                        pendingLanguage = currentLanguage;
                        break;
                    case 4:
                    case 16384:
                        // Moving forward from index 4 wraps back to 0.
                        if(currentLanguage < (languageNames.length - 1))
                        {
                            currentLanguage++;
                        }
                        else
                        {
                            currentLanguage = 0;
                        }
                        pendingLanguage = currentLanguage;
                        break;
                    // Code 32 confirms the current index without moving it.
                    case 32:
                        pendingLanguage = currentLanguage;
                        break;
                    default:
                        break;
                };
                // Keys reach the menu only while no drop timer is running, so during the opening
                // scroll the index still changes but the list gets no input.
                if(dropTimerId == -1)
                {
                    menuLabel.notifyOwner();
                    menu.handleMessage(message, param, data);
                };
                break;

            case 2050:
                // Opens the "menu" screen and flags that it was requested.
                kor.pushScreen("menu", null);
                menuRequested = true;
                break;

            case 2051:
                System.out.println("softkey pos - current language  = " +currentLanguage);
                pendingLanguage = currentLanguage;
                // Saves first, then sends the menu code 32, the same code the select key uses.
                TetrisMania.saveGame(true, false, false);
                menu.handleMessage(2048, 32, null);
                menuLabel.notifyOwner();
                break;

            case 4096:
            {
                // screen setup
                setSize(kor.screenWidth(), kor.screenHeight());
                menuFont = BitmapFont.find("menufont");
                BitmapFont.find("menuselectfont");
                // With languageMenuPending set, the hint is the literal "OK" and no title is set.
                if (!SplashScene.languageMenuPending)
                {
                    setHint(kor.getString(45));
                    setTitle(kor.getString(3));
                }
                else setHint("OK");

                createBackBuffer();

                PopupMenu.loadImages();
                Image menubg = ResourceFile.getCachedImage("menubg");
                Graphics g = getBackBuffer().getGraphics();
                g.drawImage(menubg, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(ResourceFile.getCachedImage("logo"), getWidth()>>1, -10, Graphics.HCENTER | Graphics.TOP); // the logo

                menuLabel = new TextBox("menufont", 1, 0);
                // The label is sized to fifteen menu-font characters wide and one line tall.
                menuLabel.setSize(menuFont.getCharWidth() * 15, menuFont.getLineHeight());

                menu = new MenuList(6, 85);

                // Both children start hidden and are shown later by message 4098 or 1073741826.
                addChild(menu, "languageMenu");
                menu.hide();
                addChild(menuLabel, "label");
                menuLabel.hide();
                lastInputTime = System.currentTimeMillis(); // debounce
            }
            break;

            case 4099:
                // Cancels any held timer and resets its id so later show messages can start a
                // fresh one.
                menu.hide();
                if (dropTimerId >= 0)
                {
                    kor.cancelTimer(dropTimerId);
                    dropTimerId = -1;
                };
                if (closeTimerId >= 0)
                {
                    kor.cancelTimer(closeTimerId);
                    closeTimerId = -1;
                }
                break;

            case 4098:
                // Each show resets the selection to the first name, then starts a 50 ms drop timer
                // if none is held.
                currentLanguage = 0;
                menu.show();
                if (dropTimerId == -1)
                {
                    dropTimerId = kor.addTimer("languagemenu", "drop");
                    if (dropTimerId >= 0) kor.startTimer(dropTimerId, 50, 50);
                };
                break;
                
            // Hides the list, but still starts the drop timer if none is held.
            case 1073741825:
                if (dropTimerId == -1)
                {
                    dropTimerId = kor.addTimer("languagemenu", "drop");
                    if (dropTimerId >= 0) kor.startTimer(dropTimerId, 50, 50);
                };
                menu.hide();
                setTitle(kor.getString(3));
                break;
            case 1073741826:
                // A zero param is ignored, leaving the list and title untouched.
                if (param == 0) break;
                if (dropTimerId == -1)
                {
                    dropTimerId = kor.addTimer("languagemenu", "drop");
                    if (dropTimerId >= 0) kor.startTimer(dropTimerId, 50, 50);
                }
                menu.show();
                setTitle(kor.getString(37));
                break;
            case 1073741827:
                if (closeTimerId == -1)
                {
                    // Scrolling restarts from position 0. This timer uses the same name as the
                    // drop timer but gets its own id, so tick routing by param tells them apart.
                    menu.scrollStart = 0;
                    closeTimerId = kor.addTimer("languagemenu", "drop");
                    if (closeTimerId >= 0) kor.startTimer(closeTimerId, 50, 50);
                };
                break;
            default:
                break;
        };
        // Every message reports true, whether or not it was handled.
        return true;
    };
};
