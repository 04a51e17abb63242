/*
 * Builds and runs the main menu. Message 4096 loads the localized strings, paints the background,
 * logo and frame into the back buffer, and creates a button list, a text box for hints or the
 * saved record, and a variant label. Selection input (2048) goes to the list and then refreshes
 * the text box through updateTitle(). Message 4098 starts a "drop" timer whose 1024 ticks scroll
 * the list up. While that timer runs, selection, back (2050) and 2051 are ignored. Message 4100
 * cancels the timer, and so does the list reporting true from scrollUp().
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main menu screen. Message 4096 builds everything. dropTimerId holds a running timer id and is -1
 * when no timer is running.
 */
public final class MenuScreen extends Screen {
    MenuList buttons;
    TextBox titleText;
    TextBox labelText;
    String infoText;
    String[] hintTexts;
    String separator;
    boolean showRecord;
    int dropTimerId;

    public MenuScreen() {
        this.hintTexts = new String[6];
        this.dropTimerId = -1;
    }

    public final boolean handleMessage(final int msg, final int param, final Object data) {
        switch (msg) {
            case 1024: {
                // Ticks from any other timer are ignored.
                if (param == this.dropTimerId) {
                    // lastPageStep counts down one per tick, and scrolling begins only once it
                    // reaches 0. Example: a value of 3 gives three idle ticks, and scrolling
                    // starts on the fourth.
                    if (this.buttons.lastPageStep <= 0) {
                        // While scrollUp() returns false the list is marked for repaint and the
                        // timer keeps running; once it returns true the timer is cancelled, which
                        // unlocks input.
                        if (!this.buttons.scrollUp()) {
                            this.buttons.notifyOwner();
                        } else if (this.dropTimerId >= 0) {
                            kor.cancelTimer(this.dropTimerId);
                            this.dropTimerId = -1;
                        }
                    }
                    final MenuList buttons = this.buttons;
                    --buttons.lastPageStep;
                    break;
                }
                break;
            }
            case 2048: {
                // Selection input is dropped while the timer runs, so the list cannot be moved
                // during the scroll.
                if (this.dropTimerId != -1) {
                    return true;
                }
                this.buttons.handleMessage(msg, param, data);
                this.updateTitle();
                return true;
            }
            case 4100: {
                if (this.dropTimerId >= 0) {
                    kor.cancelTimer(this.dropTimerId);
                    this.dropTimerId = -1;
                    break;
                }
                break;
            }
            case 4098: {
                if (this.dropTimerId == -1) {
                    // A negative id means no timer was created, and nothing is started. Otherwise
                    // the ticks come every 50 ms, the first after 50 ms.
                    this.dropTimerId = kor.addTimer("setup", "drop");
                    if (this.dropTimerId >= 0) {
                        kor.startTimer(this.dropTimerId, 50L, 50L);
                        break;
                    }
                    break;
                }
                break;
            }
            case 4096: {
                this.setSize(kor.screenWidth(), kor.screenHeight());
                // Resets the timer id on every rebuild, because any id still stored would block
                // input.
                this.dropTimerId = -1;
                this.setHint(kor.getString(45));
                this.setTitle(kor.getString(3));
                this.hintTexts[0] = kor.getString(47);
                this.hintTexts[1] = kor.getString(51);
                this.hintTexts[2] = kor.getString(49);
                this.hintTexts[3] = kor.getString(46);
                this.hintTexts[4] = kor.getString(50);
                this.hintTexts[5] = kor.getString(48);
                // These shared name tables are read later in this method, by the label, and
                // through savedRecord.
                TetrisMania.variantNames[0] = kor.getString(20);
                TetrisMania.variantNames[1] = kor.getString(7);
                TetrisMania.modeNames[0] = kor.getString(24);
                TetrisMania.modeNames[1] = kor.getString(26);
                TetrisMania.modeNames[2] = kor.getString(25);
                // The back buffer must exist before getBackBuffer() is drawn into. The "logo" and
                // "menubg" images must already be in the ResourceFile cache.
                this.createBackBuffer();
                PopupMenu.loadImages();
                final Image logoImage = ResourceFile.getCachedImage("logo");
                final Image menubgImage = ResourceFile.getCachedImage("menubg");
                final Graphics graphics = this.getBackBuffer().getGraphics();
                graphics.drawImage(menubgImage, 0, 0, 20);
                graphics.drawImage(logoImage, kor.screenWidth() >> 1, -10, 17);
                PopupMenu.drawFrame(graphics, this.getWidth() - 20, 97, 10, 93);
                // Menu type 5, the challenge variant's, when selectedVariant is 1, otherwise type 4.
                this.buttons = new MenuList((TetrisMania.selectedVariant == 1) ? 5 : 4, 190);
                this.addChild(this.buttons, "buttons");
                this.buttons.show();
                // French puts a space before the colon.
                this.separator = (kor.getLanguageCode().equals("fr") ? " : " : ": ");
                this.infoText = "";
                // showRecord shifts updateTitle's hint indexes even when no saved record is read,
                // in which case infoText stays empty.
                this.showRecord = TetrisMania.resumeGame;
                if (this.showRecord) {
                    final ScoreRecord savedRecord = TetrisMania.readSavedRecord();
                    if (savedRecord != null) {
                        // mode indexes modeNames, which has three entries. Only variant 0 adds a
                        // level line.
                        this.infoText += TetrisMania.modeNames[savedRecord.mode];
                        this.infoText += "\n";
                        switch (savedRecord.variant) {
                            case 0: {
                                this.infoText += TetrisMania.variantNames[0];
                                this.infoText += "\n";
                                this.infoText = this.infoText + kor.getString(19) + this.separator + savedRecord.level;
                                this.infoText += "\n";
                                break;
                            }
                            case 1: {
                                this.infoText += TetrisMania.variantNames[1];
                                this.infoText += "\n";
                                break;
                            }
                        }
                        // Mode 0 shows the score. Other modes show elapsed time without countdown
                        // or hundredths, so 83,450 ms shows as "01:23".
                        if (savedRecord.mode == 0) {
                            this.infoText = this.infoText + kor.getString(44) + this.separator + savedRecord.score;
                        }
                        else {
                            this.infoText = this.infoText + kor.getString(54) + this.separator + savedRecord.formatTime(false, false);
                        }
                    }
                }
                (this.titleText = new TextBox("menufont", 1, 1)).setSize(this.getWidth() - 24 - 20, 129);
                // Width and height must be set before anchoring, since the anchor uses them.
                // Anchor 17 centres the box both ways on the point (width / 2, 173).
                this.titleText.setAnchoredPosition(this.getWidth() >> 1, 173, 17);
                // Runs only after both buttons and titleText exist, since it reads both.
                this.updateTitle();
                this.addChild(this.titleText, "text");
                this.titleText.show();
                (this.labelText = new TextBox("menufont", 1, 0)).setSize(MainMenu.menuFont.getCharWidth() * 15, 16);
                // Anchor 16 centres the label horizontally, with its top edge at y 77.
                this.labelText.setAnchoredPosition(this.getWidth() >> 1, 77, 16);
                // selectedVariant indexes variantNames, so it must be 0 or 1.
                this.labelText.setText(TetrisMania.variantNames[TetrisMania.selectedVariant]);
                this.addChild(this.labelText, "label");
                super.syncChildFlags(new Widget[] { this.titleText, this.buttons, this.labelText });
                return false;
            }
            case 2050: {
                if (this.dropTimerId == -1) {
                    kor.popScreen();
                    break;
                }
                break;
            }
            case 2051: {
                if (this.dropTimerId == -1) {
                    // Replayed to the list as a 2048 message with param 32, but sent straight to
                    // the list, so updateTitle() does not run here.
                    this.buttons.handleMessage(2048, 32, null);
                    break;
                }
                break;
            }
        }
        return false;
    }

    /**
     * hintTexts holds two groups of three, and 3 * selectedVariant picks the group. With a record shown,
     * button 0 shows the record and the hints shift by one. Example: selectedVariant 1 and selected 2
     * give index 4.
     */
    public final void updateTitle() {
        if (this.showRecord) {
            switch (this.buttons.selected) {
                case 0: {
                    this.titleText.setText(this.infoText);
                    break;
                }
                case 1:
                case 2:
                case 3: {
                    this.titleText.setText(this.hintTexts[this.buttons.selected - 1 + 3 * TetrisMania.selectedVariant]);
                    break;
                }
                // The last button (4 with a record, 3 without) clears the text; with a record, any
                // selection outside 0 to 4 leaves the text unchanged.
                case 4: {
                    this.titleText.setText("");
                    break;
                }
            }
        }
        else if (this.buttons.selected == 3) {
            this.titleText.setText("");
        }
        else {
            // Without a record, button 3 has no hint. Example: selectedVariant 0 and selected 2 give
            // index 2.
            this.titleText.setText(this.hintTexts[this.buttons.selected + 3 * TetrisMania.selectedVariant]);
        }
    }
}
