/*
 * Builds the main menu over a drawn background and logo, with a main list and an options list of
 * which one is shown at a time. Showing either list starts a repeating 50 ms timer whose ticks
 * scroll the shown list in. While that timer runs, scrollTimerId is not -1 and key messages are
 * dropped, so keys reach the list only once the scroll has finished. The hide message cancels the
 * timer, and the two list-switch messages swap the lists, set the title and scroll the new list
 * in.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The main menu: the main items and the options, one list shown at a time, each scrolling in.
 */
public final class MainMenu extends Screen
{
    static BitmapFont menuFont = BitmapFont.find("menufont");
    static BitmapFont selectFont = BitmapFont.find("menuselectfont");
    /** set once the menu's first showing after start is past */
    static boolean titleDone;

    MenuList mainList;
    MenuList optionsList;
    /** the list that is shown */
    MenuList shown;
    /**
     * -1 means no scroll timer is running; each key case tests for exactly this value.
     */
    int scrollTimerId = -1;

    public final boolean handleMessage(int msg, int param, Object data)
    {
        switch (msg)
        {
            case 4096:
                setSize(kor.screenWidth(), kor.screenHeight());
                createBackBuffer();
                Graphics g = getBackBuffer().getGraphics();
                g.drawImage(ResourceFile.getCachedImage("menubg"), 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(ResourceFile.getCachedImage("logo"), getWidth() >> 1, -10, Graphics.HCENTER | Graphics.TOP);
                mainList = new MenuList(0, 85);
                optionsList = new MenuList(2, 85);
                addChild(mainList, "main");
                addChild(optionsList, "options");
                // Only the main list is visible at first, and shown must match it, since ticks and
                // keys go to shown.
                optionsList.hide();
                shown = mainList;
                setHint(kor.getString(45));
                setTitle(kor.getString(37));
                break;
            case 4098:
                // The title music plays only on the first showing after start.
                if (!titleDone)
                {
                    titleDone = true;
                    SoundManager.play("title");
                }
                startScroll();
                break;
            case 4099:
                if (scrollTimerId >= 0)
                {
                    kor.cancelTimer(scrollTimerId);
                    scrollTimerId = -1;
                }
                break;
            case 1024:
                // Ticks from any timer other than this menu's scroll timer are ignored.
                if (param != scrollTimerId) break;
                // While lastPageStep is above 0, a tick only counts it down. From 3, for example,
                // three ticks pass and scrollUp first runs on the fourth. When scrollUp returns
                // true the timer is cancelled, which lets keys through again.
                if (shown.lastPageStep <= 0)
                {
                    if (!shown.scrollUp())
                        shown.notifyOwner();
                    else
                    {
                        kor.cancelTimer(scrollTimerId);
                        scrollTimerId = -1;
                    }
                }
                shown.lastPageStep--;
                break;
            case 2048:
                if (scrollTimerId == -1) shown.handleMessage(msg, param, data);
                break;
            case 2050:
                if (scrollTimerId == -1) shown.activate(99);
                break;
            case 2051:
                if (scrollTimerId == -1) shown.handleMessage(2048, 32, null);
                break;
            case 1073741825:
                showList(optionsList, mainList, 3);
                break;
            case 1073741826:
                showList(mainList, optionsList, 37);
                break;
        }
        return true;
    }

    /** shows one list in place of the other, with its left soft key label */
    private void showList(MenuList list, MenuList other, int titleId)
    {
        other.hide();
        list.show();
        shown = list;
        setTitle(kor.getString(titleId));
        startScroll();
    }

    private void startScroll()
    {
        if (scrollTimerId == -1)
        {
            scrollTimerId = kor.addTimer("menu", "drop");
            if (scrollTimerId >= 0) kor.startTimer(scrollTimerId, 50, 50);
        }
    }
}
