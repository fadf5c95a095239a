/*
 * Holds the settings and state of an on-screen chat panel. applyCommand fills in its settings from
 * packet commands; setup then sizes the panel from the screen, builds a translucent tiled
 * background and creates its buttons; paint draws that background and the messages. onMessage
 * either handles a colon-prefixed server command or puts a new ChatLine at the head of a
 * newest-first linked list. A sorted Vector of nicks, where nickIndex -1 selects defaultNick, is
 * cycled by the nick button and the arrow keys. Clicks on buttons or lines open a message dialog
 * or send a request.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Attributes {

    public Actor host;

    public int x;
    public int y;

    public int width;
    public int height;

    /**
     * MODE_ALERTS makes onMessage drop lines whose sender equals this client's own nick.
     */
    public static final int MODE_ALL = 0;
    public static final int MODE_ALERTS = 1;
    public int mode = MODE_ALL;
    
    /**
     * Either a percentage of the screen such as "70%" or a plain pixel count; computeWidth and
     * computeHeight read these.
     */
    public String widthSpec = "70%";
    public String heightSpec = "40%";
    /**
     * Colours are 0xRRGGBB; setup ORs backgroundColor with an alpha byte, so the background image
     * is partly transparent.
     */
    public int backgroundColor = 0xffffff;
    public int alertColor = 0xff0000;
    public int okColor = 0x00ff00;
    public int linkColor = 0x00ffff;
    public int noticeColor = 0xffff00;
    public int textColor = 0x0000ff;
    public int toggleButtonId;
    public int toggleButtonX;
    public int toggleButtonY;
    public int toggleButtonAlign;
    public String prefix;
    public int infoButtonId;
    public int infoButtonX;
    public int infoButtonY;
    public int infoButtonAlign;

    public int nickButtonId;
    public int nickButtonX;
    public int nickButtonY;
    public int nickButtonAlign;


    public Image background;


    /** The button that toggles collapsed-ness */
    public Actor toggleButton;

    public Actor infoButton;

    public Actor nickButton;

    /**
     * Head of the message list: the newest line, whose next field leads to older ones.
     */
    public ChatLine lastLine;

    /**
     * Sum of the heights of the lines counted by updateLineHeights; paint passes it to the head
     * line when drawing.
     */
    public int totalHeight = 0;

    public static Font font = loadFont();

    public String defaultNick = "All";
    public Vector nicks = new Vector();
    /**
     * Index into nicks, or -1 for defaultNick. It starts at 0, and currentNick still gives
     * defaultNick while the list is empty.
     */
    public int nickIndex = 0;
    /**
     * Steps forward and wraps through -1, so with three nicks the order is 0, 1, 2, -1, 0. With an
     * empty list it goes straight to -1.
     */
    public final void nextNick() {
	if (nickIndex + 1 < nicks.size()) {
	    nickIndex++;
	} else {
	    nickIndex = -1;
	}
	if (nickButton != null) {
	    nickButton.setActionText(currentNick());
	}

    }
    /**
     * Reverse of nextNick: from -1 it jumps to the last nick, and from 0 it goes back to -1.
     */
    public final void prevNick() {
	if (nickIndex == -1) {
	    nickIndex = nicks.size()-1;
	} else {
	    nickIndex--;
	}
	if (nickButton != null) {
	    nickButton.setActionText(currentNick());
	}
    }

    public final String currentNick() {
	if (nickIndex == -1 || nicks.size() == 0) {
	    return defaultNick;
	} else {
	    return (String) nicks.elementAt(nickIndex);
	}
    }

    public static Font loadFont() {
        // Also assigns the static field, since this method is the initialiser of font itself.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	return font;
    }

    // reloads the template of every button that is not initialized yet
    public final void refreshChildren() {
        if (infoButton != null && !infoButton.initialized) {
            infoButton.loadObjectTemplate();
        }
        if (toggleButton != null && !toggleButton.initialized) {
            toggleButton.loadObjectTemplate();
        }
	if (nickButton != null && !nickButton.initialized) {
            nickButton.loadObjectTemplate();
        }
    }

    public boolean collapsed = false;
    public int savedWidth, savedHeight;

    /**
     * setup must have run first, because the loops below tile the background image that setup
     * creates.
     */
    public final void paint(Graphics g) {
        refreshChildren();

        // The panel is always drawn at the origin; vertical shifting is done through offsetY on
        // the host and the buttons instead.
        x = 0; y = 0;

        // save clipping for local restoration
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        g.setClip(x, y, width, height);

        // Tiles the 20x20 background over width by height; the clip set above cuts off the last
        // partial tiles.
        for (int i = 0 ; i < width; i+=background.getWidth()) {
            for (int j = 0; j < height; j+= background.getHeight()) {
                g.drawImage(background, x + i, y + j, 0);
            }
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.setFont(font);


        {
            int h = height;
            // If any of the buttons is visible, 22 pixels are kept free for them. Example: height
            // 128 leaves h 106.
            if (infoButton != null || toggleButton != null || nickButton != null) {
                // calculate offset for button(s)
                int offset = 0;
                if (infoButton != null && infoButton.visible) {
                    offset = 22;
                }
                if (toggleButton != null && toggleButton.visible) {
                    offset = 22;
                }
                if (nickButton != null && nickButton.visible) {
                    offset = 22;
                }
                h -= offset;
            }
            if (lastLine != null) {
                // The lines are drawn from the lower of h and totalHeight, so a short history sits
                // at its own height and a long one at the bottom of the free area.
                int tempHeight = Math.min(h, totalHeight);
                lastLine.draw(g, x, y+tempHeight, totalHeight);
            }
        }


    }

    public final void addMessage(String nick, String message) {

        // Empty messages add no line at all.
        if (message.length() == 0) {
            // bail quick
            return;
        }

        addLine(new ChatLine(this, null, nick, message));
    }

    /**
     * Adds a name to the sorted nick list. The client's own nick, names starting with ":" and
     * duplicates are skipped.
     */
    public final void addNick(String nick) {
	if (nick.equals(this.nick)) {
	    return;
	}
	if (nick.startsWith(":")) {
	    return;
	}
	for (int i = 0; i < nicks.size(); i++) {
	    if (nick.equals((String) nicks.elementAt(i))) {
		return;
	    }
	}
	// The empty case is handled here because the do-while below reads elementAt(0) before it tests
	// the size.
	if (nicks.size() == 0) {
	    nicks.addElement(nick);
	    return;
	}
	int i = 0;
	do {
	    // Inserts before the first name that sorts after it, using String.compareTo, which is
	    // case-sensitive. Example: adding "Cat" to [Bob, Dan] compares greater than Bob and less
	    // than Dan, so it goes in at index 1.
	    if (nick.compareTo((String) nicks.elementAt(i)) < 0) {
		nicks.insertElementAt(nick, i);
		return;
	    }
	    i++;
	} while (i < nicks.size());
	// No name sorted after it, so it is appended.
	nicks.insertElementAt(nick, nicks.size());
    }


    // walks the nick list without doing anything
    public final void scanNicks() {
	for (int i = 0; i < nicks.size(); i++) {
	}
    }

    /**
     * This client's own nick, set by the ":setnick" command; addNick and MODE_ALERTS compare
     * against it.
     */
    public String nick = null;

    /**
     * Text starting with ":" is a server command and adds no line; anything else is a chat line
     * from the sender.
     */
    public final void onMessage(String from, String text) {

        if (text != null && text.startsWith(":")) {
            // system command from server

            if (text.startsWith(":setnick")) {
                // Skips the 8 characters of ":setnick" and one separator. This must arrive before
                // ":NICKS" if the own nick is to be kept out of the list.
                nick = text.substring(9);
                System.out.println("nick = " + nick);
            } else if (text.startsWith(":NICKS")) {
		// Skips ":NICKS" plus one separator, then splits the rest on ";".
		String nickPacket = text.substring(7);
		String names[] = Util.split(nickPacket, ";");
		// Remembers the selected name, not its index, so after the sorted rebuild the selection
		// follows that name to its new position; a name that is gone keeps the index, or -1 past
		// the new list's end.
		String sel = null;
		if (nickIndex != -1) {
		    sel = currentNick();
		}
		nicks.removeAllElements();
		for (int i = 0; i < names.length; i++) {
		    addNick(names[i]);
		}
		if (sel == null) {
		    nickIndex = -1;
		} else {
		    if (nicks.size() == 0) {
			nickIndex = -1;
		    } else {
			for (int i = 0; i < nicks.size(); i++) {
			    if (sel.equals((String) nicks.elementAt(i))) {
				nickIndex = i;
			    }
			}
			if (nickIndex >= nicks.size()) {
			    nickIndex = -1;
			}
		    }
		}
		if (nickButton != null) {
		    nickButton.setActionText(currentNick());
		}
            } else if (text.startsWith(":todef")) {
		// The offsets 7 and 11 are the command word plus one separator character.
		defaultNick = text.substring(7);
	    } else if (text.startsWith(":setsmiles")) {
		String smileStr = text.substring(11);
		MenuItem2.parseItems(smileStr);
	    }
	    scanNicks();

            return;
        }

	// In MODE_ALERTS the client's own messages are not shown.
	if ((from.equals(nick)) && mode == MODE_ALERTS) {
	    return;
	}

	// The sender joins the nick list before its leading ":" is removed, so addNick still rejects
	// colon-prefixed senders.
	addNick(from);

	if (from.startsWith(":")) {
	    from = from.substring(1);
	}


        addLine(new ChatLine(this, null, from, text));
    }

    /**
     * Puts the line at the head of the list, lays it out at lineWidth, then recounts the heights.
     * Lines added before setup use the default lineWidth of 190.
     */
    private void addLine(ChatLine line) {
        if (lastLine == null) {
	    // first message
            lastLine = line;
        } else {
            line.next = lastLine;
            lastLine = line;
        }

        if (font != null) {
            line.layout(font, lineWidth);
        }

	updateLineHeights();
    }

    /**
     * Adds up the heights of at most the 30 newest lines. After that it clears the next links of
     * the older lines beyond that count, one node at a time.
     */
    public final void updateLineHeights() {
	totalHeight = 0;

	ChatLine line = lastLine;
	ChatLine left = null;
	int count = 0;
	while (line != null && count < 30) {
	    totalHeight+=line.height;
	    line = line.next;
	    count++;
	}
	while (line != null) {
	    left = line.next;
	    line.next = null;
	    line = left;
	}
    }

    public final void computeWidth() {
        // A "%" after the first character means a percentage of the screen width. Example: "70%"
        // on a 240-pixel screen gives 240*70/100 = 168. A leading "%" or no "%" is read as a plain
        // number.
        if (widthSpec.indexOf("%") > 0) {
            width = (WorldScene.getScreenWidth()*Util.intValue(widthSpec.substring(0, widthSpec.length()-1)))/100;
        } else {
            width = Util.intValue(widthSpec);
        }
    }

    public final void computeHeight() {
        // Same rule as computeWidth, but using the screen height.
        if (heightSpec.indexOf("%") > 0) {
            height = (WorldScene.getScreenHeight()*Util.intValue(heightSpec.substring(0, heightSpec.length()-1)))/100;
        } else {
            height = Util.intValue(heightSpec);
        }
    }

    /**
     * Vertical shift applied to the host and to every button; toggleCollapsed sets it.
     */
    public int offsetY;

    /**
     * Run after applyCommand has supplied the specs and button ids, since it reads them. Height
     * and width must be computed before they are used for the inner width and the button
     * alignment.
     */
    public final void setup(Actor host) {
        this.host = host;
        computeHeight();
        computeWidth();

        // Inner width after 3 * 3 pixels of margins. Example: width 168 gives w 159,
        // nickListHeight 47 and lineWidth 111.
        int w = width - (3 * 3);

	paddingTop = 0;
	nickListHeight = 30 * w / 100;

        lineWidth = 70 * w / 100;

        padding = 3;

	// With padding 3 and paddingTop 0 this gives lineAreaTop 6, and with nickListHeight 47 it
	// gives splitX 56, the x limit that handleClick tests.
	lineAreaTop = padding + 3 + paddingTop;
	splitX = lineAreaTop + 3 + nickListHeight;

        int[] pix = new int[20*20];
        for (int i = 0; i < pix.length; i++) {
            pix[i] = 0xE0000000 | backgroundColor;
        }
        background = Image.createRGBImage(pix, 20, 20, true);

        // A button is created only when its id is positive. Each one takes a new id by
        // decrementing Util.localIdCounter, and it starts visible only when Globals.hasPointer is
        // set.
        if (infoButtonId > 0) {
            infoButton = GameManager.createObject(GameManager.getScene("game"), --Util.localIdCounter, infoButtonId, Util.alignX(infoButtonAlign, width, infoButtonX), Util.alignY(infoButtonAlign, height, infoButtonY) + offsetY, 0);
	    infoButton.visible = Globals.hasPointer;
        }

        if (toggleButtonId > 0) {
            toggleButton = GameManager.createObject(GameManager.getScene("game"), --Util.localIdCounter, toggleButtonId, Util.alignX(toggleButtonAlign, width, toggleButtonX), Util.alignY(toggleButtonAlign, height, toggleButtonY) + offsetY, 0);
	    toggleButton.visible = Globals.hasPointer;
        }
	if (nickButtonId > 0) {
	    nickButton = GameManager.createObject(GameManager.getScene("game"), --Util.localIdCounter, nickButtonId, Util.alignX(nickButtonAlign, width, nickButtonX), Util.alignY(nickButtonAlign, height, nickButtonY) + offsetY, 0);
	    nickButton.setActionText(defaultNick);
	    nickButton.visible = Globals.hasPointer;
        }
	layoutChildren();
    }

    /**
     * Puts every button back at its aligned position plus offsetY, and moves the host to (0,
     * offsetY); call it after width, height or offsetY change.
     */
    public final void layoutChildren() {
        if (infoButton != null) {
            infoButton.setPosition(Util.alignX(infoButtonAlign, width, infoButtonX), Util.alignY(infoButtonAlign, height, infoButtonY)+offsetY);
        }

        if (toggleButton != null) {
            toggleButton.setPosition(Util.alignX(toggleButtonAlign, width, toggleButtonX), Util.alignY(toggleButtonAlign, height, toggleButtonY)+offsetY);
        }
	if (nickButton != null) {
            nickButton.setPosition(Util.alignX(nickButtonAlign, width, nickButtonX), Util.alignY(nickButtonAlign, height, nickButtonY)+offsetY);
        }
        if (host != null) {
            host.setPosition(0, offsetY);
        }
    }

    public int lineWidth = 190;

    /**
     * Each case reads its own fields in a fixed order; the button cases read three varints in the
     * order x, y, align. A new widthSpec or heightSpec only takes effect when computeWidth or
     * computeHeight runs again, as in setup.
     */
    public final void applyCommand(int command, PacketBuffer buffer) {
        switch (command) {
            case 0x29:
                break;
            case 0x2a:
                this.widthSpec = buffer.readString();
                break;
            case 0x2B:
                this.heightSpec = buffer.readString();
                break;
            case 0x2C:
                {
                    String str = buffer.readString();
                    int padding = Util.intValue(str);
                    break;
                }
            case 0x2D:
                {
                    String str = buffer.readString();
                    int paddingTop = Util.intValue(str);
                    break;
                }
            case 0x2E:
                this.backgroundColor = Util.parseColor(buffer.readString());
                break;
            case 0x2F:
                this.alertColor = Util.parseColor(buffer.readString());
                break;
            case 0x30:
                this.okColor = Util.parseColor(buffer.readString());
                break;
            case 0x31:
                this.textColor = Util.parseColor(buffer.readString());
                break;
            case 0x32:
                {
                    int color = Util.parseColor(buffer.readString());
                    break;
                }
            case 0x33:
                {
                    int color = Util.parseColor(buffer.readString());
                    break;
                }
            case 0x34:
                {
                    int fontColor = Util.parseColor(buffer.readString());
                    break;
                }
            case 0x35:
                {
                    String fontInfo = buffer.readString();
                    break;
                }
            case 0x36:
                {
                    int color = Util.parseColor(buffer.readString());
                    break;
                }
            case 0x37:
                {
                    int color = Util.parseColor(buffer.readString());
                    break;
                }

            case 0x38:
                {
                    int color = Util.parseColor(buffer.readString());
                    break;
                }

            case 0x39:
                {
                    int color = Util.parseColor(buffer.readString());
                    break;
                }

            case 0x3A:
                {
                    int color = Util.parseColor(buffer.readString());
                    break;
                }

            case 0x3B:
                {
                    int color = Util.parseColor(buffer.readString());
                    break;
                }

            case 0x3C:
                {
                    String color = buffer.readString();
                    break;
                }

            case 0x3D:
                {
                    int color = Util.parseColor(buffer.readString());
                    break;
                }

            case 0x3E:
                {
                    int color = Util.parseColor(buffer.readString());
                    break;
                }

            case 0x3F:
                {
                    int color = Util.parseColor(buffer.readString());
                    break;
                }

            case 0x40:
                {
                    int color = Util.parseColor(buffer.readString());
                    break;
                }

            case 0x41:
                {
                    int color = Util.parseColor(buffer.readString());
                    break;
                }

            case 0x42:
                {
                    int color = Util.parseColor(buffer.readString());
                    break;
                }

            case 0x43:
                {
                    int color = Util.parseColor(buffer.readString());
                    break;
                }

            case 0x44:
                {
                    int color = Util.parseColor(buffer.readString());
                    break;
                }
            case 0x45:
                {
                    this.toggleButtonId = buffer.readRawVarint();
                    break;
                }
            case 0x46:
                {
                    this.toggleButtonX  = buffer.readRawVarint();
                    this.toggleButtonY  = buffer.readRawVarint();
                    this.toggleButtonAlign = buffer.readRawVarint();
                    break;
                }
            case 0x47:
                {
                    this.prefix = buffer.readString();
                    break;
                }
            case 0x48:
                {
                    this.infoButtonId = buffer.readRawVarint();
                    break;
                }
            case 0x49:
                {
                    this.infoButtonX  = buffer.readRawVarint();
                    this.infoButtonY  = buffer.readRawVarint();
                    this.infoButtonAlign = buffer.readRawVarint();
                    break;
                }
            case 0x4A:
                {
                    int sx = buffer.readRawVarint();
                    int sy = buffer.readRawVarint();
                    int args = buffer.readRawVarint();
                    break;
                }
            case 0x4B:
                {
                    this.noticeColor = Util.parseColor(buffer.readString());
                    break;
                }
            case 0x4C:
                {
                    this.linkColor = Util.parseColor(buffer.readString());
                    break;
                }
            case 0x4D:
                {
		    this.mode = buffer.readRawVarint();
		    break;
		}
            case 0x4E:
                {
                    this.nickButtonId = buffer.readRawVarint();
                    break;
                }
            case 0x4F:
                {
                    this.nickButtonX = buffer.readRawVarint();
                    this.nickButtonY = buffer.readRawVarint();
                    this.nickButtonAlign = buffer.readRawVarint();
                    break;
                }
        }
    }

    public int paddingTop = 0;
    public int padding = 3;

    public int lineAreaTop = 0;

    public int splitX = 0;

    public int nickListHeight = 50;

    /**
     * When collapsed is false, the panel grows to full screen. offsetY becomes the full height
     * minus the saved height, e.g. 320 - 128 = 192, and layoutChildren shifts the host and buttons
     * down by that much. When collapsed is true, the saved size is restored and offsetY goes back
     * to 0. Without a pointer, the nick button is shown only in the full-screen state.
     */
    public final void toggleCollapsed() {
        if (!collapsed) {
            savedWidth = width;
            savedHeight = height;
            width = Globals.screenWidth;
            height = Globals.screenHeight;
	    offsetY = height-savedHeight;
	    if (!Globals.hasPointer && nickButton != null) {
		nickButton.visible = true;
	    }

            layoutChildren();
        } else {
            width = savedWidth;
            height = savedHeight;
	    offsetY = 0;
	    if (!Globals.hasPointer && nickButton != null) {
		nickButton.visible = false;
	    }
            layoutChildren();
        }
        collapsed = !collapsed;
    }

    /**
     * Bounds are exclusive, so points on row 0, column 0 or the far edges do not count.
     */
    public final boolean contains(int x0, int y0) {
        if (x0 > 0 && x0 < width && y0 > 0 && y0 < height) {
            return true;
        }
        return false;
    }


    /**
     * The info and toggle buttons consume the click. The nick button advances the selection but
     * does not return, so the same click is still tested against the toggle button and the lines.
     */
    public final boolean handleClick(int x0, int y0) {
        if (x0 > 0 && x0 < width && y0 > 0 && y0 < height) {

            if (infoButton != null && infoButton.hitTest(x0, y0)) {
		String prefix = "";
		if (nickIndex != -1) {
		    prefix=(currentNick() + ", ");
		}
		Actions.showMessage(prefix, 10);
                return true;
            }

	    if (nickButton != null && nickButton.hitTest(x0, y0)) {
		nextNick();
	    }


            if (toggleButton != null && toggleButton.hitTest(x0, y0)) {
                toggleCollapsed();
                return true;
            }

            // Walks from the newest line and acts on the first one whose containsY accepts the
            // point.
            ChatLine l = lastLine;
            while (l != null) {
                if (l.containsY(y0)) {

		    String nick = "";
		    if (l.nickData != null) {
			// This uses the byte-array String constructor, which decodes nickData with the
			// platform default charset.
			nick = new String(l.nickData, 0, l.nickData.length);
		    }

		    // Clicks right of splitX open the message dialog addressed to the nick. Other clicks
		    // send the prefix field from command 0x47 followed by the nick; the local prefix
		    // variables do not reach this block.
		    if (x0 > splitX) {
			// show dialog
			Actions.showMessage(nick + ", ", 10);
		    } else {
			// send the prefix followed by this nick
			ResourceCache.sendRequest(prefix + nick);
		    }



                    return true;
                }
                l = l.next;
            }
        }
        return false;
    }

    /**
     * Keys are handled only while collapsed is true. Only the left key makes this return true.
     * Clearing Globals.keyState does not change the keyState argument, so the later bit tests
     * still see the original keys.
     */
    public final boolean handleKey(int keyState) {
        if (collapsed) {

            if ((keyState & Globals.leftBit) != 0) {
                prevNick();
		Globals.keyState = 0; // unset all checks
		return true;
	    } else if ((keyState & Globals.rightBit) != 0) {
                nextNick();
		Globals.keyState = 0; // unset all checks
	    }

            // The 0x800 bit opens the message dialog, addressed to the selected nick unless the
            // selection is -1.
            if ((keyState & 0x800) != 0) {
		Globals.keyState = 0; // unset all checks
		String prefix = "";
		if (nickIndex != -1) {
		    prefix=(currentNick() + ", ");
		}
		Actions.showMessage(prefix, 10);
            }
            // Up and down do nothing here except clear Globals.keyState.
            if ((keyState & Globals.upBit) != 0) {
		Globals.keyState = 0; // unset all checks
            }
            if ((keyState & Globals.downBit) != 0) {
		Globals.keyState = 0; // unset all checks
            }
	}

	return false;
    }


}
