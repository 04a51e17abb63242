/**
 * Pause screen whose message 4096 builds a PauseMenu child and hint, then the main menu; 4100
 * saves the game through TetrisMania.saveGame, and 2051 is passed to the menu as message 2048 with
 * 32. It returns false for 4104, 257 and unlisted codes, true otherwise.
 */
public final class PauseScreen extends Screen
{

    public final void onInit()
    {
        menu = new PauseMenu();
        addChild(menu, "pausewid");
        setHint(kor.getString(45));
    }

    public final boolean handleMessage(int i, int j, Object obj)
    {
        switch(i)
        {
        default:
            return false;

        case 4104: 
            return false;

        case 4100: 
            TetrisMania.saveGame(true, false, true);
            break;

        case 4099: 
            break;

        case 4098: 
            break;

        case 4097: 
            break;

        case 4096: 
            onInit();
            menu.buildMainMenu();
            break;

        case 257: 
            return false;

        case 2051: 
            menu.handleMessage(2048, 32, null);
            break;

        case 2048: 
            break;
        }
        return true;
    }

    private PauseMenu menu;
}
