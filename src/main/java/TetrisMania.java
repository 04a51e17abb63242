import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The root class: keeps the settings, the high-score table and the saved game in the record
 * store, and sets up fonts, images, sounds, the info bar and the screens at start-up.
 */
public final class TetrisMania implements GameListener
{
    /** mode names (3) and variant names (2), filled from the strings by the screens */
    public static String[] modeNames = new String[3];
    public static String[] variantNames = new String[2];
    /** the chosen mode 0 to 2 */
    public static int selectedMode;
    /** the chosen variant 0 or 1 */
    public static int selectedVariant;
    public static int counter;
    public static boolean showGhost = true;
    /** the tutorial option */
    public static boolean tutorialEnabled = true;
    /** a game is saved and can be resumed */
    public static boolean resumeGame;
    /** the next game start loads the saved game */
    public static boolean gameReady;
    /** one record per mode and variant */
    public static ScoreRecord[][] highScores = new ScoreRecord[3][2];

    /** record ids in the store: settings, high-score table, saved game */
    static final String STORE_NAME = "korsave";
    /**
     * RMS record ids start at 1. openStore makes sure all three exist.
     */
    static final int SETTINGS = 1, RECORDS = 2, GAME = 3;
    /** saved game: record, goal, well, hold flag and piece, four next pieces, flag and piece in play */
    static final int GAME_SIZE = 13 + 4 + 274 + 1 + 5 + 4 * 5 + 1 + 5;

    /** the splash scene whose loading stage is drawn */
    private Screen loadingScene;

    static
    {
        // Fills the table with fresh records before anything is loaded, without writing the store.
        resetRecords(false);
    }

    public final boolean handleMessage(int msg, int arg, Object data)
    {
        switch (msg)
        {
            case 32768:
                return true;
            case 32769:
                drawStage((Graphics) data, "logo", kor.screenWidth(), kor.screenHeight());
                return true;
            case 32770:
                loadSettings();
                kor.loadLanguage();
                MoreGames.initMoreGames();
                return true;
            case 32801:
                registerFont("menufont");
                registerFont("menuselectfont");
                registerFont("defaultfont");
                registerFont("menuheader");
                cacheImage("menubg");
                cacheImage("logo");
                cacheImage("danger");
                return true;
            case 32803:
                String[] sounds = {"atom", "clear1", "clear2", "clear3", "critical", "end",
                    "gamestart", "levelup", "lock", "tetris", "title"};
                for (int i = 0; i < sounds.length; i++)
                    SoundManager.register(sounds[i], sounds[i] + ".wav", "audio/x-wav", false, false);
                return true;
            case 32800:
                InfoBar bar = new InfoBar();
                bar.setFont("menufont");
                bar.setBanner(new ResourceFile("bottom.png").createImage());
                bar.setMargins(6, 2);
                bar.setAlign(1);
                bar.layout();
                return true;
            case 32815:
                registerScreen("menu", new MainMenu());
                registerScreen("languagemenu", new LanguageScreen());
                registerScreen("setup", new MenuScreen());
                registerScreen("tetrispreload", new PreloadScreen());
                registerScreen("tetris", new PieceGame());
                registerScreen("pausemenu", new PauseScreen());
                registerScreen("message", new ConfirmDialog());
                registerScreen("records", new ResultScreen());
                registerScreen("textdisplay", new TextDisplay());
                return true;
            case 32771:
                // Kept for the next case, which draws at this scene's size. loadingScene is null
                // until this case has run.
                loadingScene = (Screen) data;
                return true;
            case 32772:
                drawStage((Graphics) data, "menubg", loadingScene.getWidth(), loadingScene.getHeight());
                return true;
            case 33008:
                kor.resetTo("menu", null);
                return true;
            case 33009:
                // Writes the settings and the table, but not the game.
                saveGame(true, true, false);
                return true;
        }
        return false;
    }

    /** draws a cached image centred on a black area */
    private static void drawStage(Graphics g, String image, int width, int height)
    {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        // Centred on half the size: 240 by 320 puts the image centre at 120, 160.
        g.drawImage(ResourceFile.getCachedImage(image), width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    private static void registerFont(String name)
    {
        BitmapFont.register(name, new BitmapFont(new ResourceFile(name + ".png")));
    }

    private static void cacheImage(String name)
    {
        ResourceFile.cacheImage(name, new ResourceFile(name + ".png").createImage());
    }

    /** start-up runs twice, so a screen already registered is kept */
    private static void registerScreen(String name, Screen screen)
    {
        if (kor.getHandler(name) == null) kor.register(name, screen);
    }

    public static final void log(String text)
    {
        System.out.println(text);
    }

    public static final void debug(String text)
    {
        System.out.println(text);
    }

    public static final void resetRecords(boolean save)
    {
        for (int mode = 0; mode < 3; mode++)
            for (int variant = 0; variant < 2; variant++)
                highScores[mode][variant] = new ScoreRecord(mode, variant);
        // With save false, the new empty table lives only in memory until the next save.
        if (save) saveGame(false, true, false);
    }

    /**
     * Writes the settings, the high-score table and the running game, each when its flag is set.
     */
    public static final void saveGame(boolean settings, boolean records, boolean game)
    {
        // Any failure is logged and the remaining writes are skipped.
        try
        {
            RecordStore store = openStore();
            if (settings)
            {
                // 8 bytes in this order. loadSettings reads them back by the same indexes and
                // needs all 8.
                byte[] data = {
                    flag(SoundManager.isEnabled()), flag(SoundManager.isVibrateEnabled()), flag(showGhost),
                    flag(tutorialEnabled), (byte) LanguageScreen.pendingLanguage, flag(resumeGame),
                    (byte) selectedMode, (byte) selectedVariant};
                store.setRecord(SETTINGS, data, 0, data.length);
            }
            if (records)
            {
                // Six 13-byte records. Entry i is mode i >> 1, variant i & 1, so i = 5 is mode 2,
                // variant 1.
                byte[] data = new byte[6 * 13];
                for (int i = 0; i < 6; i++)
                    highScores[i >> 1][i & 1].writeTo(data, i * 13);
                store.setRecord(RECORDS, data, 0, data.length);
            }
            PieceGame piece = PieceGame.instance;
            // Nothing is written when no game screen or board exists. The old saved game stays in
            // the store.
            if (game && piece != null && piece.board != null)
            {
                byte[] data = new byte[GAME_SIZE];
                piece.board.gameState.writeTo(data, 0);
                ByteUtil.writeInt(data, 13, piece.board.gameState.goal);
                piece.well.save(data, 17);
                writePiece(data, 17 + 274, piece.holdPanel.piece);
                // 297: after the record, the goal, the well and the 6-byte hold slot.
                int offset = 17 + 274 + 6;
                // Writes up to four next pieces, 5 bytes each. With fewer in the preview, the rest
                // stays zero.
                for (int i = 0; i < 4 && i < piece.nextQueue.preview.size(); i++, offset += 5)
                    ((Drawable) piece.nextQueue.preview.elementAt(i)).writeState(data, offset);
                writePiece(data, GAME_SIZE - 6, piece.well.activePiece);
                store.setRecord(GAME, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            log("save failed: " + e);
        }
    }

    /**
     * puts the saved board, record, hold piece and next pieces back into the game, and the piece
     * that was in play, which Board.spawnPiece then lets fall first
     */
    public static final void loadGame(PieceGame piece)
    {
        byte[] data = readRecord(GAME);
        if (data == null) return;
        Board board = piece.board;
        // The mode and variant come from the saved record. They must be set before the drop
        // interval and the background, which depend on them.
        board.gameState = ScoreRecord.readFrom(data, 0);
        board.gameState.goal = ByteUtil.readInt(data, 13);
        selectedMode = board.gameState.mode;
        selectedVariant = board.gameState.variant;
        board.dropInterval = board.computeDropInterval();
        piece.well.buildBackground(selectedMode);
        piece.sprites.drawHeader(piece.getBackBuffer().getGraphics(), selectedMode, true);
        piece.well.load(data, 17);
        // The queue is started first, so its four preview entries exist to be overwritten with the
        // saved ones.
        piece.nextQueue.begin(board.gameState);
        piece.holdPanel.piece = readPiece(data, 17 + 274, piece.well);
        int offset = 17 + 274 + 6;
        for (int i = 0; i < 4; i++, offset += 5)
            ((Drawable) piece.nextQueue.preview.elementAt(i)).readState(data, offset);
        piece.well.activePiece = readPiece(data, GAME_SIZE - 6, piece.well);
    }

    /** writes a flag, then the piece when there is one: six bytes */
    private static void writePiece(byte[] data, int offset, Drawable piece)
    {
        // A flag of 0 leaves the 5 piece bytes unwritten.
        data[offset] = flag(piece != null);
        if (piece != null) piece.writeState(data, offset + 1);
    }

    /** @return the piece that writePiece wrote, or null */
    private static Drawable readPiece(byte[] data, int offset, GameBoard well)
    {
        // A zero flag means no piece. The 5 bytes after it are not read.
        if (data[offset] == 0) return null;
        Drawable piece = new Drawable(well);
        piece.readState(data, offset + 1);
        return piece;
    }

    /** @return the record of the saved game, or null */
    public static final ScoreRecord readSavedRecord()
    {
        byte[] data = readRecord(GAME);
        // Reads only the first 13 bytes, without touching any game.
        return data == null ? null : ScoreRecord.readFrom(data, 0);
    }

    /** loads the settings, the table and resumeGame; missing records keep the defaults */
    static final void loadSettings()
    {
        byte[] data = readRecord(SETTINGS);
        // Shorter settings records are ignored and the defaults stay.
        if (data != null && data.length >= 8)
        {
            SoundManager.setEnabled(data[0] != 0);
            SoundManager.setVibrateEnabled(data[1] != 0);
            showGhost = data[2] != 0;
            tutorialEnabled = data[3] != 0;
            LanguageScreen.pendingLanguage = data[4];
            resumeGame = data[5] != 0;
            selectedMode = data[6];
            selectedVariant = data[7];
        }
        data = readRecord(RECORDS);
        if (data != null)
            for (int i = 0; i < 6; i++)
            {
                ScoreRecord record = ScoreRecord.readFrom(data, i * 13);
                // A slot whose record cannot be read keeps its current record.
                if (record != null) highScores[i >> 1][i & 1] = record;
            }
    }

    private static byte flag(boolean on)
    {
        return (byte) (on ? 1 : 0);
    }

    /** opens the store, adding the three records when it is new */
    private static RecordStore openStore() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
        // A new store gets empty records until ids 1 to 3 exist, so setRecord never hits a missing
        // id.
        while (store.getNumRecords() < GAME)
            store.addRecord(new byte[0], 0, 0);
        return store;
    }

    private static byte[] readRecord(int id)
    {
        try
        {
            RecordStore store = openStore();
            byte[] data = store.getRecord(id);
            store.closeRecordStore();
            // An empty record, a store error and a missing record all read as null.
            return (data == null || data.length == 0) ? null : data;
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
