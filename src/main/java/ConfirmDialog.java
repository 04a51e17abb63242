/*
 * Runs a small modal dialog whose wording, backdrop and actions are chosen by an integer mode, 0
 * to 4, passed as an Integer in the setup message 4096. Setup sizes the screen, stores the mode,
 * prepares or clears the back buffer, sets hint and title, then builds a popup with a text label
 * (plus a hint label in mode 3). Later cancel (2050) and confirm (2051) messages branch on the
 * stored mode to exit, reset records, switch to the game or just close. Messages 8224 to 8226 are
 * passed to the popup, so they may only arrive after setup has created it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ConfirmDialog extends Screen
{
	/**
	 * Created only during setup; until message 4096 arrives it is null and the forwarding cases
	 * for 8224 to 8226 would fail.
	 */
	PopupMenu textBox;
	TextBox textLabel;
	TextBox hintLabel;
	/**
	 * Set from the setup data and read again on cancel and confirm, so both branches act on the
	 * mode the dialog was opened with.
	 */
	int mode;
	
	// -------------------------------------------------------------------
	// message handling
	// -------------------------------------------------------------------
	
	public final boolean handleMessage(int msgCode, int param, Object data)
	{
		// handle messages
		switch(msgCode)
		{
			
		case 2050:	// cancel
			// Modes 0 to 2 just close the dialog on cancel. Mode 3 also ends the tutorial before
			// closing.
			switch(mode)
			{
			case 0:
			case 1:
			case 2:
				kor.popScreen();
				break;

			case 3:
				PieceGame.tutorialActive = false;
				Board.tutorialFinished = true;
				kor.popScreen();
				break;
			}
			// Mode 4 has no cancel branch, so cancel leaves that dialog on screen.
			break;
			
		case 2051:	// confirm
			switch(mode)
			{
			case 0:
				kor.exit();
				break;
			
			case 1:
				// Clears the stored records, passing true, and then closes the dialog.
				TetrisMania.resetRecords(true);
				kor.popScreen();
				break;
				
			case 2:
				System.out.println("swap from destMessage");

				// Unlike the other modes, this does not pop the dialog; it calls replaceTop with
				// the preload and game screen names.
				kor.replaceTop("tetrispreload", "tetris");
				break;
				
			case 3:
				kor.popScreen();
				break;
				
			case 4:
				kor.popScreen();
				break;
			}
			break;
			
		case 4096:	// screen setup, data holds the dialog mode
			
			setSize(kor.screenWidth(), kor.screenHeight());
			
			// The cast needs an Integer; null or another type throws here before anything is
			// built.
			mode = ((Integer)data).intValue();
			
			drawBackground(mode);
			setMessage(mode);
			
			switch(mode)
			{
				
				// yes/no-style confirm dialogs
				
				case 0:
				case 1:
				case 2:
				case 4:
				{
									
					// Mode 4 reuses the back buffer of the screen registered as "tetris", so that
					// handler must exist and be a Screen; the other modes use the cached "menubg"
					// image.
					Image bg = (mode == 4) ?
						((Screen) kor.getHandler("tetris")).
							getBackBuffer() :
						ResourceFile.getCachedImage("menubg");
					
					// popup background
					
					textBox = new PopupMenu(30, 90, 100, 
											false, false, bg);
					addChild(textBox, "textbox");
					
					textBox.show();
					
					// text label
					int w = textBox.getWidth() - 20,
						h = textBox.getHeight() - 20;
					
					// The label is inset 10 px on every side: width and height are the popup's
					// less 20, at popup origin plus 10.
					textLabel = new TextBox("menufont", 1, 1);
					textLabel.setSize(w, h);
					textLabel.setPosition(textBox.getX() + 10,
							textBox.getY() + 10);
					textLabel.setText(getDialogText(mode));
					addChild(textLabel, "text");
					
					textLabel.show();

				}
				break;
			
				case 3:
				{
					// popup background

					Image bg = ((Screen)kor.getHandler("tetris")).getBackBuffer();
					
 					// Mode 3 uses a wider popup at (15, 50) with the game screen's back buffer as
 					// its image.
 					textBox = new PopupMenu(15, 50, 220, 
							false, false, bg);
					
					int w = textBox.getWidth() - 20,
					h = 25;
					
					// popup text
					textLabel = new TextBox("menufont", 1, 1);
					// A fixed 25 px line placed 185 px below the popup top, just under the 175 px
					// hint area.
					textLabel.setSize(w, h);
					textLabel.setPosition(textBox.getX() + 10,
							textBox.getY() + 175 + 10);
					textLabel.setText(getDialogText(mode));

					// message above the popup text
					hintLabel = new TextBox("defaultfont", 1, 1);
					hintLabel.setSize(w, 175);
					hintLabel.setPosition(textBox.getX() + 10, textBox.getY() + 10);
					
					addChild(textBox, "textbox");
					addChild(textLabel, "text");
					addChild(hintLabel, "hintbox");
					hintLabel.setBoxName("message");
					textBox.layoutRows(25);
					
					// The hint text follows the running game's mode; game modes other than 0 to 2
					// leave the hint label empty.
					switch (PieceGame.instance.board.gameState.mode)
					{
					case 0:
						hintLabel.setText(kor.getString(62));
						break;
					case 1:
						hintLabel.setText(kor.getString(64));
						break;
					case 2:
						hintLabel.setText(kor.getString(63));
						break;
					default:
						break;
					}
					textLabel.show();
					hintLabel.show();
					textBox.show();
				}
				break;
				
			}
			
			break;
			
		// These are the codes ListMenu sends its listener: 8224 carries the scroll range, 8225 the
		// visible count and 8226 the scroll top.
		case 8224:
			textBox.handleMessage(8224, param, null);
			return true;
			
		case 8225:
			textBox.handleMessage(8225, param, null);
			return true;
			
		case 8226:
			textBox.handleMessage(8226, param, null);
			// A scroll-position change also notifies the label's owner and repaints at once.
			textLabel.notifyOwner();
			kor.repaintNow();
			return true;
		}
		// Every message, including unknown ones, is reported as handled.
		return true;
	}
	
	// -------------------------------------------------------------------
	// initialization
	// -------------------------------------------------------------------
	
	public final void drawBackground(int mode)
	{
	
		// Only modes 0 to 2 get their own back buffer holding the menu background; modes 3 and 4
		// clear it to null.
		if(!((mode == 0) || (mode == 1) || 
				(mode == 2)))
		{
			setBackBuffer((Image)null);
			return;
		}	
		
		createBackBuffer();
					
		Image bg = ResourceFile.getCachedImage("menubg");
			
		Graphics g = getBackBuffer().getGraphics();
		

		g.drawImage(bg, 0, 0, Graphics.LEFT | Graphics.TOP);
		
	}
	
	/**
	 * Sets up the hints and title.
	 * 
	 * @param mode
	 */
	
	public final void setMessage(int mode)
	{
		// Modes 0 to 3 share one hint and title; mode 4 uses string 8 as hint and a null title.
		switch (mode)
		{
		case 0:
			setHint(kor.getString(72));
			setTitle(kor.getString(29));
			return;
		case 1:
			setHint(kor.getString(72));
			setTitle(kor.getString(29));
			return;
		case 2:
			setHint(kor.getString(72));
			setTitle(kor.getString(29));
			return;
		case 3:
			setHint(kor.getString(72));
			setTitle(kor.getString(29));
			return;
		case 4:
			setHint(kor.getString(8));
			setTitle((String)null);
			break;
		default:
			break;
		}
	}
	
	public final String getDialogText(int mode)
	{
		// An unknown mode yields this empty string.
		String ret = "";

		switch(mode)
		{
		case 0:
			// The inline texts apply only when more games are enabled and the language code is one
			// of five; anything else falls through to string 38.
			if (MoreGames.moreGamesEnabled)
			{
				String lang = kor.getLanguageCode().toLowerCase();
				if (lang.equals("en"))
					ret = "TO CONTINUE YOUR GAME WILL EXIT. DO YOU WISH TO CONTINUE?";
				else if (lang.equals("fr"))
					ret = "VOUS DEVREZ QUITTER LA PARTIE POUR CONTINUER. VOULEZ-VOUS CONTINUER?";
				else if (lang.equals("de"))
					ret = "UM FORTFAHREN ZU KÖNNEN, MUSS DAS SPIEL BEENDET WERDEN. SPIEL BEENDEN?";
				else if (lang.equals("es"))
					ret = "SI CONTINÚAS, TU PARTIDA FINALIZARÁ. ¿DESEAS CONTINUAR?";
				else if (lang.equals("it"))
					ret = "PER CONTINUARE, DOVRAI USCIRE DAL GIOCO. VUOI CONTINUARE?";
				if (ret.length() > 0)
					break;
			}
			ret = kor.getString(38);
			break;
		case 1:
			ret = kor.getString(40);
			break;
			
		case 2:
			String tmp = kor.getString(11);
			// Line breaks in the string are turned into spaces so the text flows as one paragraph
			// in the label.
			ret = tmp.replace('\n', ' ');
			break;
			
		case 3:
			ret = kor.getString(56);
			break;
			
		case 4:
			ret = kor.getString(57);
			break;
			
		}
		
		return ret;
	}
}
