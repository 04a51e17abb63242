/*
 * Shows a pause menu over the game well as a ListMenu subclass. ListMenu handles cursor, scrolling
 * and row layout, and this class supplies the title, row labels, selection highlight and item
 * actions through the codes ListMenu sends to its own handleMessage. The constructor loads
 * localized labels, sizes the menu to the well minus its margins and builds the main list and a
 * tiled background. Items are identified by constants: 0x01xx for the main list, 0x02xx for the
 * quit confirmation. Choosing quit swaps the same list to yes/no in place, and "no" restores the
 * main list. Each setting toggle saves and repaints so its on/off label updates.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PauseMenu extends ListMenu
{

	/**
	 * Static, yet reassigned on every construction, so all instances share the latest loaded
	 * strings.
	 */
	private static String mainMenuLabel;
	private static String vibrationLabel;
	private static String resumeLabel;
	private static String soundLabel;
	private static String ghostLabel;
	private static String helpLabel;
	private static String quitLabel;
	
	private static String subMenuTitle;
	private static String yesLabel;
	private static String noLabel;
	
	private static String onText;
	private static String offText;
	
	/**
	 * Switched between the main title and the quit-confirmation title as the list is rebuilt.
	 */
	private String titleText;
	private String separator;
	
	private BitmapFont menuFont;
	private BitmapFont defaultFont;
	private int titleY;
	private int centerX;
	private int itemY;
	
	public PauseMenu()
	{
		// French puts a space before the colon, for example "Sound : On".
		separator = 
			kor.getLanguageCode().equals("fr") ? " : " : ": ";
		
		mainMenuLabel = kor.getString(33);
		vibrationLabel = kor.getString(70);
		resumeLabel = kor.getString(42);
		soundLabel = kor.getString(52);
		ghostLabel = kor.getString(15);
		helpLabel = kor.getString(17);
		quitLabel = kor.getString(9);
		
		subMenuTitle = kor.getString(10);
		yesLabel = kor.getString(72);
		noLabel = kor.getString(29);

		onText = kor.getString(31);
		offText = kor.getString(30);
		
		GameBoard b = PieceGame.instance.well;
		// Margins are taken off both sides, so each is doubled with a shift.
		int w = b.getWidth() - (GameBoard.marginX << 1);
		int h = b.getHeight() - (GameBoard.marginY << 1);
		
		setSize(w, h);
		setPosition(b.getX()	+ GameBoard.marginX,
					b.getY()	+ GameBoard.marginY);

		// Normal and selected rows are both 16 px tall with 5 px spacing, so each row steps 21 px
		// down.
		setItemMetrics(128, 16, 16);
		setSpacing(5);
		
		// title sits a third of the way down, the items 30px below it
		titleY = h / 3 - 16;
		centerX = w >> 1;
		// With h = 300, titleY is 100 − 16 = 84 and itemY is 114.
		itemY = titleY + 30;
		menuFont = BitmapFont.find("menufont");
		defaultFont = BitmapFont.find("defaultfont");
		
		buildMainMenu();
		
		// Uses getWidth and getHeight, so setSize above must run first.
		buildBackground(b);
	}
	
	public final void buildMainMenu()
	{
		// Resets the item count and calls setSelected(0) before the new items are added.
		clear();
		
		addItem(MENUITEM_MAIN_RESUME);
		addItem(MENUITEM_MAIN_SOUND);
		addItem(MENUITEM_MAIN_VIBRATION);
		addItem(MENUITEM_MAIN_GHOST);
		addItem(MENUITEM_MAIN_HELP);
		addItem(MENUITEM_MAIN_QUIT);
		
		titleText = mainMenuLabel;
	}
	
	public final void buildSubMenu()
	{
		clear();
		
		addItem(MENUITEM_SUB_YES);
		addItem(MENUITEM_SUB_NO);
		
		titleText = subMenuTitle;
	}
	
	// -------------------------------------------------------------------
	// message handling
	// -------------------------------------------------------------------

	public final boolean handleMessage(int msgCode, int param, Object data)
	{
		switch (msgCode)
		{
		// Breaks instead of returning, so after the title is drawn the message also reaches
		// ListMenu, which draws the rows.
		case 8196:	// draw contents: the title here, the items in the superclass
			drawTitle((Graphics)data);
			break;
			
		case 8209:	// draw item
		case 8210:	// draw selected item
			drawItemLabel((Graphics)data, param);
			return true;
			
		// Non-selected rows get no background; only the selected row is highlighted.
		case 8211:
			return true;
					
		case 8212:	// draw selection highlight
			drawHighlight((Graphics)data, param);
			return true;
			
		case 8215:	// item chosen
			performAction(param);
			return true;
		}
		
		// Key input and initialization are left to ListMenu.
		if(super.handleMessage(msgCode, param, data))
			return true;
		
		return false;
	}
	
	public final void performAction(int param)
	{
		switch(param)
		{
		case MENUITEM_MAIN_RESUME:
			// Resume pops only when this menu is the top screen; otherwise it does nothing.
			if(kor.isTopScreen("pausemenu"))
			{
				kor.popScreen();
				return;
			}
			break;
			
		case MENUITEM_MAIN_SOUND:
		{
			if(SoundManager.isEnabled())
			{
				// Turning sound off closes the player first; turning it on plays a sound as
				// feedback.
				SoundManager.closePlayer();
				SoundManager.setEnabled(false);
			}
			else
			{
				SoundManager.setEnabled(true);
				SoundManager.play("atom");
			}
			// The toggle is saved at once, then the owner is notified and the screen repainted so
			// the row shows the new state.
			TetrisMania.saveGame(true, false, false);
			notifyOwner();
			kor.repaintNow();
			break;
		}
			
		case MENUITEM_MAIN_VIBRATION:
		{
			if (SoundManager.isVibrateEnabled())
				SoundManager.setVibrateEnabled(false);
			else {
				SoundManager.setVibrateEnabled(true);
				// A 250 ms vibration confirms that vibration is now on.
				SoundManager.vibrate(250);
			}
			TetrisMania.saveGame(true, false, false);
			notifyOwner();
			kor.repaintNow();
		}
		break;
			
		case MENUITEM_MAIN_GHOST:
		{
			GameBoard b = PieceGame.instance.well;
			
			if(TetrisMania.showGhost)
			{
				TetrisMania.showGhost = false;
				
				// The board may have no active piece, so it is checked for null before being changed.
				if(b.activePiece != null) {
					b.activePiece.showGhost = false;
				}
			}
			else
			{
				TetrisMania.showGhost = true;
				
				if(b.activePiece != null) {
					b.activePiece.showGhost = true;
					// The ghost is refreshed when it is shown again, because it was not kept up
					// to date while hidden.
					b.activePiece.updateGhost();
					
				}
			}
			
			TetrisMania.saveGame(true, false, false);
			notifyOwner();
			kor.repaintNow();
		}
		break;
		
		case MENUITEM_MAIN_HELP:
			// Help is pushed on top, so popping it returns to this menu.
			kor.pushScreen("textdisplay", new Integer(2));
			break;
			
		case MENUITEM_MAIN_QUIT:
			// Quit reuses this list for the yes/no confirmation instead of opening another screen.
			buildSubMenu();
			notifyOwner();
			kor.repaintNow();
			break;
			
		case MENUITEM_SUB_YES:
			// Yes marks the title as done and resets the screen stack to the main menu, leaving
			// the game.
			MainMenu.titleDone = true;
			kor.resetTo("menu", null);
			break;
			
		case MENUITEM_SUB_NO:
			buildMainMenu();
			// Index 5 is quit, the sixth item added by buildMainMenu, so the cursor returns to it.
			setSelected(5);
			notifyOwner();
			kor.repaintNow();
			break;
		}
	}
	
	// -------------------------------------------------------------------
	// drawing
	// -------------------------------------------------------------------
	
	public final void drawHighlight(Graphics g, int i)
	{
		int col = 0xFFB040;
		g.setColor(col);
		
		int w = getItemWidth();
		int h = getItemHeight(i);
		// The bar is centred on the menu: with width 128, x = centerX − 64.
		int x = centerX - (w >> 1);
		
		// ListMenu translates the Graphics to each row's offset before this call, so the same
		// itemY works for every row.
		g.fillRect(x, itemY - 12, w, h + 1);
	}
	
	public final void drawItemLabel(Graphics g, int i)
	{
		switch(i)
		{
		case MENUITEM_MAIN_RESUME:
			defaultFont.drawString(g, centerX, itemY, resumeLabel,
					Graphics.HCENTER);
			break;
		case MENUITEM_MAIN_SOUND:
			// The separator set in the constructor joins the label and the on/off text.
			String buf = soundLabel + separator +
						(SoundManager.isEnabled() ? onText : offText);
			defaultFont.drawString(g, centerX, itemY, buf,
					Graphics.HCENTER);
			break;
		case MENUITEM_MAIN_VIBRATION:
			buf = vibrationLabel + separator +
				(SoundManager.isVibrateEnabled() ? onText : offText);
			defaultFont.drawString(g, centerX, itemY, buf,
					Graphics.HCENTER);
			break;
		case MENUITEM_MAIN_GHOST:
			buf = ghostLabel + separator +
				(TetrisMania.showGhost ? onText : offText);
			defaultFont.drawString(g, centerX, itemY, buf,
					Graphics.HCENTER);
			break;

		case MENUITEM_MAIN_HELP:
			defaultFont.drawString(g, centerX, itemY, helpLabel,
					Graphics.HCENTER);
			break;
			
		case MENUITEM_MAIN_QUIT:	
			defaultFont.drawString(g, centerX, itemY, quitLabel,
									Graphics.HCENTER);
			break;
			
		case MENUITEM_SUB_YES:
			defaultFont.drawString(g, centerX, itemY, yesLabel,
					Graphics.HCENTER);
			break;
			
		case MENUITEM_SUB_NO:	
			defaultFont.drawString(g, centerX, itemY, noLabel,
									Graphics.HCENTER);
			break;
		}
		
	}	
	
	public final void drawTitle(Graphics g)
	{
		menuFont.drawString(g, centerX, titleY, titleText, Graphics.HCENTER);
	}

	
	public final void buildBackground(GameBoard b)
	{
		int w = getWidth(),
			h = getHeight();
		
		Image ret = Image.createImage(w, h);
		Graphics g = ret.getGraphics();
		
		Image block = BlockSprites.background;
		int blockW = block.getWidth();
		int blockH = block.getHeight();
		
		// Tiles the block across the whole menu; tiles at the right and bottom edges are clipped
		// by the image bounds.
		for(int y = 0; y < h; y += blockH)
			for(int x = 0; x < w; x += blockW)
				g.drawImage(block, x, y, Graphics.LEFT | Graphics.TOP);
		
		setPaint(3, ret);
	}
	
	/**
	 * The high byte marks the list: 0x01 for main items, 0x02 for the quit confirmation.
	 */
	private final static int MENUITEM_MAIN_RESUME = 0x0101;
	private final static int MENUITEM_MAIN_SOUND = 0x0102;
	private final static int MENUITEM_MAIN_VIBRATION = 0x0103;
	private final static int MENUITEM_MAIN_GHOST = 0x0104;
	private final static int MENUITEM_MAIN_HELP = 0x0105;
	private final static int MENUITEM_MAIN_QUIT = 0x0106;
	
	private final static int MENUITEM_SUB_YES = 0x0201;
	private final static int MENUITEM_SUB_NO = 0x0202;
	

}
