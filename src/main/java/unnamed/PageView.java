/*
 * Turns one page of markup into a tree of views and handles scrolling, pointer selection and
 * painting for it. The constructor strips line breaks and tabs, parses the markup, builds views
 * through parseChildren and createElement, lays the tree out and may focus the first focusable
 * element. Scrolling goes through a CompositePanel viewport whose first layer is the pointer and
 * whose second is the content size; scrollBy reads back how far the viewport really moved and
 * shifts the root by the opposite amount. Once a "2dcontrol" node has set control, scrolling,
 * selection and cursor drawing are handed to that CardCarousel instead of the page. "act" and
 * "data" nodes run their effects during parsing and add no view.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PageView
{
    /**
     * Root container; every parsed element ends up somewhere beneath it.
     */
    private BaseView root;      //main content area
    private ReaderView reader;  //back reference
    public BaseView hovered;    //element under the cursor (tap tracking)
    public CompositePanel viewport;   //composite layer used for scrolling
    /**
     * Held in content coordinates, so it includes the viewport offset; pointAt adds the offset and
     * selectAt removes it before hit testing.
     */
    public Bounds pointer;     //cursor position (composite's first layer)
    private Bounds contentSize; //size of the laid out content (composite's second layer)

    /**
     * When non-null, scrollBy, selectAt and paint defer to this carousel rather than the page's
     * own pointer.
     */
    public CardCarousel control = null; //reference to the skin element
    /**
     * Only one element is highlighted at a time; selectAt unhighlights the old one before
     * highlighting the new one.
     */
    private Focusable focused;  //selected link/input

    public int bgColor = 0xFFFFFF;
    /**
     * The constructor always replaces this value: it uses the fontcolor attribute when present and
     * black otherwise.
     */
    public int fontColor = 0xFFFFFF;
    public int viewWidth;     //width of current view
    public int viewHeight;    //height of current view
    /**
     * Filled by centerView: half the unused content-area width, so a narrow page sits in the
     * middle.
     */
    public int offsetX;       //horizontal centering offset
    public int offsetY;       //vertical centering offset
    
     //set by an "act" directive with value close or hide
    public boolean closed = false; 

    /**
     * Creates all state for viewing a markup.
     * @param markup
     */
    public PageView(String markup, ReaderView browser)
    {
        // The viewport layers must be linked before layout reads viewport.x and viewport.y.
        reader = browser;
        contentSize = new Bounds();
        viewport = new CompositePanel();
        pointer = new Bounds();
        viewport.first = pointer;
        viewport.second = contentSize;
        char [] chars = markup.toCharArray();
        String filtered = "";
        
        // Drops '\n', '\r' and '\t' but keeps spaces, so "a\n\tb" is parsed as "ab".
        for(int i = 0; i < chars.length; i++)
        {
            if(chars[i] != '\n' && chars[i] != '\r' && chars[i] != '\t')
            {
                filtered += chars[i];
            }
        }
        
        // The top-level node supplies the page colours through its attributes; only its children
        // become views.
        MarkupNode node = MarkupParser.parseElement(filtered);
        root = new BaseView(reader);

        String tmp = null;

        if(( tmp = node.getAttribute("bgcolor") ) != null)
        {
            bgColor = Util.parseColor(tmp);
        }

        if(( tmp = node.getAttribute("fontcolor") ) != null)
        {
            fontColor = Util.parseColor(tmp);
        }
        else
        {
            fontColor = 0x000000;
        }

        // Child widths given as percentages, or left unset, are taken from this fixed width
        // through parseWidth.
        root.hAlign = 0; //left
        root.fixedWidth = browser.getContentWidth();
        parseChildren(node.children, root);

        // control is set by the time parseChildren returns, so focusFirstInside can see whether a
        // carousel exists.
        layout();
        focusFirstInside(root, 0, 0);
    }

    /**
     * Depth-first search for the first Focusable child. It passes that child's centre to scrollBy
     * with directSelect true, so selectAt highlights whatever lands under the pointer. It returns
     * true so that every enclosing call stops searching.
     */
    private boolean focusFirstInside(BaseView v, int px, int py)
    {
        //Never select options by default if pointer is hidden; a skin control highlights its own first item
        if(!Globals.hasPointer && control == null)
        {
            for(int i = 0; i < v.childCount; i++)
            {
                if(v.children[i] instanceof Focusable)
                {
                    scrollBy(v.children[i].getCenterX(), v.children[i].getCenterY(), true);
                    return true;
                }
                else if(((BaseView)v.children[i]).childCount > 0)
                {
                    if(focusFirstInside(v.children[i], px + v.getX(), py + v.getY()))
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Example: if the content area is 240 wide and the viewport is 200, offsetX becomes (240 -
     * 200) / 2 = 20. If the viewport fills the area, both offsets stay 0.
     */
    public final void centerView()
    {
        viewHeight = viewport.height;
        viewWidth = viewport.width;
        offsetX = 0;
        offsetY = 0;

        //center view if content is smaller
        if(viewWidth < reader.getContentWidth())
        {
            offsetX = (reader.getContentWidth() - viewWidth) / 2;
        }

        if(viewHeight < reader.getContentHeight())
        {
            offsetY = (reader.getContentHeight() - viewHeight) / 2;
        }
    }

    /**
     * Lays out and recentres only when root.update() reports a change.
     */
    public final void refreshIfDirty()
    {
        if(root.update())
        {
            layout();
            centerView();
        }
    }

    /**
     * The root is laid out at the negative scroll offset, so its bounds are relative to the
     * visible area. The viewport is then clipped to the reader's content area: 300x500 content in
     * a 240x320 area gives a 240x320 viewport.
     */
    private void layout()
    {
        root.layout(-viewport.x, -viewport.y, 0);
        contentSize.setSize(root.bounds.width, root.bounds.height);
        viewport.setSize
        (
            Math.min(reader.getContentWidth(), contentSize.width),
            Math.min(reader.getContentHeight(), contentSize.height)
        );
    }

    /**
     * Returns an enumeration over a new Vector filled by collectAll, so it is a snapshot of the
     * tree taken at call time.
     */
    public final Enumeration getItems()
    {
        Vector flat = new Vector();
        root.collectAll(flat);
        return flat.elements();
    }

    /**
     * Selects the element underneath the pointer
     */
    public final BaseView selectAt(boolean retrieveContent)
    {
        //skin handler
        if(control != null)
        {
            // With a carousel present, an activating call fires the carousel's current item; any
            // other call only moves its selection. Both paths return null.
            if(retrieveContent)
            {
                control.activateSelected();
            }
            else
            {
                handleControl();
            }
            
            return null;
        }

        // Converts the pointer into root coordinates for the hit test and converts it back
        // afterwards, because the same Bounds object is the viewport's first layer.
        pointer.translate(-viewport.x, -viewport.y);
        BaseView hit = root.hitTest(pointer);
        pointer.translate(viewport.x, viewport.y);
        //if there's a selected element, unselect it
        if(focused != null)
        {
            // Runs even when the same element is hit again; that element is highlighted again just
            // below.
            focused.unhighlight();
        }

        //highlight new element
        if(hit instanceof Focusable)
        {
            focused = (Focusable)hit;
            focused.highlight();

            if(retrieveContent)
            {
                focused.activate();
            }
        
        }
        else
        {
            // A hit on a non-focusable view, or on nothing, leaves no element focused.
            focused = null;
        }

        //returns the item hit by the pointer
        return hit;
    }

    /**
     * Moves cursor and scrolls the page if it's outside view boundary
     * @param deltaX
     * @param deltaY
     */
    public final void moveCursor(int deltaX, int deltaY, boolean directSelect)
    {
        //calculate the adjustment needed to scroll view
        //so the pointer is drawn just outside the screen, not in the middle
        scrollBy(deltaX + (deltaX < 0 ? viewport.x - pointer.x : viewport.x + viewport.width - pointer.x),
                deltaY + (deltaY < 0 ? viewport.y - pointer.y : viewport.y + viewport.height - pointer.y), directSelect);
    }

    /**
     * Scrolls root element
     * @param x pixels to move horizontally
     * @param y pixels to move vertically
     * @param directSelect
     * @return true if the skin control handled the scroll
     */
    public final boolean scrollBy(int x, int y, boolean directSelect)
    {
        // The carousel takes every scroll; true tells the caller the page itself did not move.
        if(control != null)
        {
            control.scroll(x, y);
            return true;
        }

        // dispatchEvent may move the viewport by less than asked, so the real movement is read
        // back. Example: if viewport.x goes from 0 to 30, x becomes -30 and the root moves 30
        // pixels left.
        int tempX = viewport.x;
        int tempY = viewport.y;
        viewport.dispatchEvent(x, y);
        x = tempX - viewport.x;
        y = tempY - viewport.y;

        // Re-evaluates which element is under the pointer after the viewport has moved.
        if(directSelect)
        {
            selectAt(false);
        }

        // When the viewport did not move, the root is left in place.
        if(x != 0 || y != 0)
        {
            root.translate(x, y);
        }

        return false;
    }

    public final void clearFocus()
    {
        // Drops the reference without calling unhighlight on the element.
        focused = null;
    }

    private void handleControl()
    {
        //Check top options first
        //translate pointer at origin to select top options
        pointer.translate(-viewport.x, -viewport.y);
        // The carousel's selectedIndex picks which panel's items are tested, so choosing a bottom
        // item below changes the panel checked on the next call.
        MenuPanel top = (MenuPanel)control.panels.elementAt(control.selectedIndex);

        for(int i = 0; i < top.items.size(); i++)
        {
            BaseView test = (BaseView)top.items.elementAt(i);

            // An item is (re)selected when it is not yet the panel's selection, or when lastEvent
            // is 1 and it differs from hovered. The previously selected item is unhighlighted
            // first.
            if(test.bounds.contains(pointer.x, pointer.y))
            {
                //Select if not selected already OR if mouse moved and it's a different item
                if(top.selectedIndex != i || (ReaderView.lastEvent == 1 && test != hovered))
                {
                    focused = (Focusable)top.items.elementAt(top.selectedIndex);
                    focused.unhighlight();
                    focused = (Focusable)test;
                    focused.highlight();
                    top.selectedIndex = i;
                    pointer.translate(viewport.x, viewport.y);

                    if(ReaderView.lastEvent == 1)
                    {
                        hovered = test;
                    }
                }

                // Activation needs lastEvent 2 and the pointer over the item stored as hovered
                // during an earlier lastEvent 1 pass.
                if(ReaderView.lastEvent == 2 && test == hovered)
                {
                    control.activateSelected();
                }
            }
        }

        //Select bottom menu option
        for(int i = 0; i < control.items.size(); i++)
        {
            BaseView test = (BaseView)control.items.elementAt(i);

            // Bottom items are tested with the pointer shifted by CardCarousel.scrollX; the first
            // match becomes the carousel's selection.
            if(test.bounds.contains(pointer.x + CardCarousel.scrollX, pointer.y))
            {
                control.selectedIndex = i;
                return;
            }
        }
    }

    public final BaseView pointAt(int x, int y, boolean retrieveContent)
    {
        // Arguments are relative to the visible area; adding the viewport offset puts them in the
        // content coordinates that pointer stores.
        x += viewport.x;
        y += viewport.y;
        pointer.setPosition(x, y);
        return selectAt(retrieveContent);
    }

    public final void paint(Graphics g)
    {
        // The cursor is drawn on top, in red, after the page content.
        root.paint(g);
        g.setColor(0xEE2222);

        //draw pointer unless a skin control is active or the pointer is hidden
        if(control == null && !Globals.hasPointer)
        {
            // Extends the clip by 10 pixels so the 10-pixel-tall cursor is not cut off near the
            // bottom edge; the clip is shrunk back afterwards.
            g.setClip(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() + 10);
            int x = pointer.x - viewport.x;
            int y = pointer.y - viewport.y;
            //draw cursor

            g.drawLine(x, y, x + 5, y + 10);
            // These four lines draw a 10x10 arrow whose tip is at the pointer position.
            g.drawLine(x + 5, y + 10, x + 5, y + 5);
            g.drawLine(x + 5, y + 5, x + 10, y + 5);
            g.drawLine(x + 10, y + 5, x, y);

            g.setClip(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() - 10);
        }
    }

    /**
     * Adds children (form elements, etc.)
     * and adjusts parent
     * @param nodes
     */
    private void parseChildren(MarkupNode [] nodes, BaseView parent)
    {
        //do nothing if no children found
        if(nodes == null)
        {
            return;
        }

        // hadText is set by each br and cleared by every other node. Example: for [text, br, br,
        // text], the first br only sets the flag, the second adds a hidden 1x10 spacer, and the
        // last text is created with hadText true, so createElement hides it.
        BaseView next = null;
        boolean hadText = false;

        for(int i = 0; i < nodes.length; i++)
        {
            if(nodes[i].name.equals("br"))
            {
                //add an empty line only for consecutive line breaks
                if(hadText)
                {
                    next = new BaseView(reader);
                    next.hide();
                    next.bounds.setSize(1, 10);
                    parent.addChild(next);
                }

                hadText = true;
            }
            else
            {
                // A null result ("act", "data" or an unrecognised name) adds nothing, but it still
                // clears hadText.
                next = createElement(nodes[i], parent, hadText);

                if(next != null)
                {
                    parent.addChild(next);
                }

                hadText = false;
            }
        }
    }

    /**
     * Creates element based on MarkupNode
     * @param node element definition
     * @param parent parent reference
     * @return element created
     */
    private BaseView createElement(MarkupNode node, BaseView parent, boolean hadText)
    {
        BaseView next = null;

        // Nodes are matched by tag name; a name that matches no branch leaves next null, and
        // nothing is added for it.
        if(node.name.equals("a"))
        {
            //Check for link color too
            next = new Link(node.value, node.getAttribute("href"), reader);

            if(node.getAttribute("color") != null)
            {
                ((Link)next).loadValue(node.getAttribute("color"));
            }
        }
        else if(node.name.equals("b"))
        {
            next = createStyled(node);
        }
        else if(node.name.equals("font"))
        {
            next = createStyled(node);
        }
        else if(node.name.equals("p"))
        {
            next = createStyled(node);
        }
        else if(node.name.equals("img"))
        {
            next = createImage(node);
        }
        else if(node.name.equals("mimg"))
        {
            next = createMImage(node);
        }
        else if(node.name.equals("table") || node.name.equals("td") || node.name.equals("tr"))
        {
            next = createTable(node, parent);
        }
        else if(node.name.equals("input"))
        {
            // Takes the page font colour, and its width from "w" relative to the parent's fixed
            // width.
            next = new TextField(node.getAttribute("name"), node.getAttribute("val"), reader);
            ((TextField)next).textColor = fontColor;
            next.fixedWidth = parseWidth(node.getAttribute("w"), parent.fixedWidth);
        }
        else if(node.name.equals("select"))
        {
            next = createSelect(node);
            next.fixedWidth = parseWidth(node.getAttribute("w"), parent.fixedWidth);
        }
        else if(node.name.equals("anchor"))
        {
            next = createAnchor(node);
        }
        else if(node.name.equals("act"))
        {
            String action =null;
            // "close" and "hide" refresh the page and set closed; "play" refreshes the page and
            // starts the game. All three act while the markup is parsed.
            if((action = node.getAttribute("val"))!=null)
            {
                if( node.getAttribute("val").equals("close") ||
                node.getAttribute("val").equals("hide"))
                {
                    Actions.refreshPage();
                    closed = true;
                }
                if( node.getAttribute("val").equals("play"))
                {
                    Actions.refreshPage();
                    GameManager.playGame();
                }
            }
            return null;
        }
        else if(node.name.equals("data"))
        {
            // Passes a name/value pair on to GameManager and creates no view.
            GameManager.applySetting( node.getAttribute("name"), node.getAttribute("val"));
            return null;
        }
        else if(node.name.equals("world"))
        {
            next = createWorld(node);
        }
        else if(node.name.equals("2dcontrol"))
        {
            next = createControl(node, parent);
            // Every later scroll and selection goes to this carousel; if the page has several, the
            // last one parsed is kept.
            control = (CardCarousel)next;
        }
        else if(node.name.equals("2dlabel"))
        {
            next = createLabel(node, parent);
        }
        else if(node.name.equals("2ddir"))
        {
            next = createDirectory(node, parent);
        }
        else if(node.name.equals("2ditem"))
        {
            next = createItem(node, parent);
        }

        // An element that directly follows a br is hidden.
        if(hadText && next != null)
        {
            next.hide();
        }

        return next;
    }

    private StyledText createStyled(MarkupNode node)
    {
        // The 1 passed here is the same for b, font and p; only b is made bold below.
        StyledText next = new StyledText(node.value, 1, reader);

        try
        {
            // With no color attribute, parseColor calls charAt on null and throws
            // NullPointerException, which selects the page font colour instead.
            next.textColor = parseColor(node.getAttribute("color"));
        }
        catch(NullPointerException e)
        {
            next.textColor = fontColor;
        }

        if(node.name.equals("b"))
        {
            next.makeBold();
        }

        MarkupNode[] children = null;

        if((children = node.children) != null && children.length > 0)
        {
            // Nested markup becomes children of this text view.
            parseChildren(children, next);
        }

        return next;
    }

    /**
     * Gets image from URL and creates a view
     * @param node image URL
     * @return new view
     */
    private BaseView createImage(MarkupNode node)
    {
        String src = null;

        // The source is preloaded only when present; the image views are given src even when it is
        // null.
        if((src = node.getAttribute("src")) != null)
        {
            ReaderView.preloadPage(src);
        }

        //Create button if it has href='url' too
        BaseView newImg = null;

        // An href turns the image into an ImageButton whose action is that href; without one it
        // becomes a plain ImageLabel.
        if(node.getAttribute("href") != null)
        {
            newImg = new ImageButton(
            Util.parseSize(node.getAttribute("w")),
            Util.parseSize(node.getAttribute("h")),
            src, reader);

            if(node.getAttribute("href") != null)
            {
                ((ImageButton)newImg).action = node.getAttribute("href");
            }
        }
        else
        {
            newImg = new ImageLabel(
            Util.parseSize(node.getAttribute("w")),
            Util.parseSize(node.getAttribute("h")),
            src, reader);
        }

        return newImg;
    }

    private FrameSprite createMImage(MarkupNode node)
    {
        String src = node.getAttribute("src");
        FrameSprite newSprite = new FrameSprite(
            Util.parseSize(node.getAttribute("w")),
            Util.parseSize(node.getAttribute("h")),
            src, reader);

        // targetUrl is set only when an href is given.
        if(node.getAttribute("href") != null)
        {
             newSprite.targetUrl = node.getAttribute("href");
        }

        return newSprite;
    }

    /**
     * Creates a table, row or cell view with its children
     * @param node
     * @param parent
     */
    private BaseView createTable(MarkupNode node, BaseView parent)
    {
        // table, tr and td all become plain containers that differ only in the attributes read
        // here.
        BaseView next = new BaseView(reader);
        next.fixedWidth = parseWidth(node.getAttribute("w"), parent.fixedWidth);
        next.hAlign = parseAlign(node.getAttribute("align"));
        next.vAlign = parseValign(node.getAttribute("valign"));
        String border = null;

        // An explicit bordercolor wins; otherwise a parent that has a border passes its colour
        // down, so borders reach nested rows and cells.
        if((border = node.getAttribute("bordercolor")) != null)
        {
            next.setBorderColor(parseColor(border));
        }
        else if(parent.hasBorder)
        {
            next.setBorderColor(parent.borderColor);
        }

        String bgColor = null;

        // A background is set only when bgcolor is given.
        if((bgColor = node.getAttribute("bgcolor")) != null)
        {
            next.setBackgroundColor(parseColor(bgColor));
        }

        parseChildren(node.children, next);
        return next;
    }

    private Select createSelect(MarkupNode node)
    {
        // Two passes: the first counts the option children to size the arrays, the second fills
        // them in document order. Children that are not options are ignored.
        MarkupNode [] children = node.children;
        int count = 0;

        //Find the size first
        for(int i = 0; i < children.length; i++)
        {
            if(children [i].name.equals("option"))
            {
                count++;
            }
        }

        //Initiates list of items for the combo-box
        String [] labels = new String[count];
        String [] vals = new String[count];
        int num = 0;

        for(int i = 0; i < children.length; i++)
        {
            if(children [i].name.equals("option"))
            {
                labels[num] = children [i].getAttribute("text");
                vals[num] = children [i].getAttribute("val");
                num++;
            }
        }

        return new Select(node.getAttribute("name"), labels, vals, reader);
    }

    private Anchor createAnchor(MarkupNode node)
    {
        MarkupNode [] params;

        params = node.children;
        Anchor anchor = new Anchor(node.getAttribute("text"), node.getAttribute("href"), reader);
        // The name attribute becomes the anchor's description, and actionName is set only when an
        // action attribute is given.
        anchor.description = node.getAttribute("name");

        if(node.getAttribute("action") != null)
            anchor.actionName = node.getAttribute("action");

        if(params != null)
        {
            for(int i = 0; i < params.length; i++)
            {
                // Each "post" child adds a name/value pair to the anchor; other children are
                // ignored.
                if(params [i].name.equals("post"))
                {
                    anchor.putAttribute(params [i].getAttribute("name"), params [i].getAttribute("val"));
                }
            }
        }

        return anchor;
    }

    private TextPanel createWorld( MarkupNode node )
    {
        String id = node.getAttribute("name");
        String w = node.getAttribute("w");
        String h = node.getAttribute("h");

        // The TextPanel is built from the name attribute and the node's text.
        return new TextPanel( id, node.value, reader );
    }

    private CardCarousel createControl(MarkupNode node, BaseView parent)
    {
        // The carousel is sized to the reader's whole content area.
        CardCarousel next = new CardCarousel(reader.getContentWidth(), reader.getContentHeight(), reader);
        next.fixedWidth = parseWidth(node.getAttribute("w"), parent.fixedWidth);
        next.hAlign = parseAlign(node.getAttribute("align"));
        next.vAlign = parseValign(node.getAttribute("valign"));
        // selcolor sets the reader's shared selection colour, which affects the reader as a whole,
        // not just this element.
        reader.selectionColor = Util.parseColor(node.getAttribute("selcolor"));
        int btnColor = Util.parseColor(node.getAttribute("btncolor"));
        parseChildren(node.children, next);
        return next;
    }

    private TextButton createLabel(MarkupNode node, BaseView parent)
    {
        TextButton next = new TextButton(parent, reader);
        next.hAlign = parseAlign(node.getAttribute("align"));
        next.vAlign = parseValign(node.getAttribute("valign"));
        parseChildren(node.children, next);
        return next;
    }
    
    private MenuPanel createDirectory(MarkupNode node, BaseView parent)
    {
        MenuPanel next = new MenuPanel(parent, reader);
        next.fixedWidth = parseWidth(node.getAttribute("w"), parent.fixedWidth);
        next.hAlign = parseAlign(node.getAttribute("align"));
        next.vAlign = parseValign(node.getAttribute("valign"));
        parseChildren(node.children, next);
        return next;
    }
    
    private TextButton createItem(MarkupNode node, BaseView parent)
    {
        TextButton next = new TextButton(parent, reader);
        next.fixedWidth = parseWidth(node.getAttribute("w"), parent.fixedWidth);
        next.hAlign = parseAlign(node.getAttribute("align"));
        next.vAlign = parseValign(node.getAttribute("valign"));
        // The item's action comes from its href attribute.
        next.setAction(node.getAttribute("href"));
        parseChildren(node.children, next);
        return next;
    }

    /**
     * Example: "#FF8000" and "FF8000" both give 0xFF8000.
     */
    private static final int parseColor(String code)
    {
        if(code.charAt(0) == '#')
        {
            return parseHex(code.substring(1));
        }
        else
        {
            return parseHex(code);
        }
    }

    /**
     * Each digit is weighted by 16 to the power of its distance from the end, using a shift of
     * four bits per place. Example: for "1A", '1' adds 1 << 4 = 16 and 'A' adds 10 << 0 = 10,
     * giving 26.
     */
    private static final int parseHex(String code)
    {
        int digit = 0;
        int result = 0;
        char curr;
        int length = code.length();

        for(int i = 0; i < length; i++)
        {
            curr = code.charAt(i);

            if(curr >= 0x30 && curr <= 0x39)
            {
                digit = curr - 0x30; //char - '0' char
            }
            else if(curr >= 'A' && curr <= 'F')
            {
                digit = curr - 'A' + 0xA; //char - 'A' char + 'A' hex
            }
            else if(curr >= 'a' && curr <= 'f')
            {
                digit = curr - 'a' + 0xA; //same going down
            }

            result += digit * (1 << ((length - i - 1) << 2));
            //characters that are not hex digits count as 0
            digit = 0;
        }

        return result;
    }

    /**
     * Maps "center" to 1 and "bottom" to 2; any other value, or null, gives 0.
     */
    private static final int parseValign(String code)
    {
        if(code != null)
        {
            if(code.equals("center"))
            {
                return 1;
            }
            else if(code.equals("bottom"))
            {
                return 2;
            }
        }

        return 0; //top
    }

    /**
     * Maps "center" to 1 and "right" to 2; any other value, or null, gives 0.
     */
    private static final int parseAlign(String code)
    {
        if(code != null)
        {
            if(code.equals("center"))
            {
                return 1;
            }
            else if(code.equals("right"))
            {
                return 2;
            }
        }

        return 0; //left
    }

    /**
     * Parses width attribute '80%' or '100' into integer pixels
     * @param width string from markup
     * @param maxWidth width used for percentages and when no width is given
     * @return width in pixels
     */
    private static final int parseWidth(String width, int maxWidth)
    {
        // Example: with maxWidth 200, null gives 200, "80%" gives 80 * 200 / 100 = 160 (integer
        // division), and "100" gives 100.
        if(width == null)
        {
            return maxWidth;
        }

        final int last = width.length() - 1;

        if(width.charAt(last) == '%')
        {
            return (Integer.parseInt(width.substring(0, last)) * maxWidth) / 100;
        }
        else
        {
            return Integer.parseInt(width);
        }
    }
}
