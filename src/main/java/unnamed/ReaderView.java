/*
 * Hosts a page viewer. It keeps the current PageView plus a back history of at most six pages,
 * loads one URL at a time, and draws the page inside margins with a button bar and an optional
 * ListScroller popup. Each tick first starts any pending load and refreshes the page, then handles
 * keys, then, on touch devices, the gesture that TouchTracker reports. While the popup is active,
 * keys and taps go to it instead of the page. Form submissions gather Labeled page items into an
 * HttpUploader body, which the next load posts instead of making a plain request.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Primary reader window.
 */
public final class ReaderView extends LayoutNode {

    /**
     * Slots filled by the constructor: 0 and 1 are white, 0 with a black outline, and 2 is black
     * and is used by ListScroller. Slots 3 and 4 stay null.
     */
    public static TextWrapper[] fonts = new TextWrapper[5];
    
    /**
     * Collects form fields between submitForm or submitData and the next startLoad, which posts
     * its body when that body is non-null.
     */
    private HttpUploader pendingEdit;
    private String pendingUrl;

    public int width;

    public int height;

    public int offsetX;

    public int offsetY;

    public int selectionColor = 0;

    /**
     * 0 means idle and 1 means a load was started by startLoad; parsePage sets it back to 0. Both
     * setPendingUrl and loadPendingPage act only at 0.
     */
    private int loadState;

    /**
     * Back history. parsePage pushes only while stackDepth < 6, so at most six of the seven slots
     * are used.
     */
    private PageView[] pageStack;

    private final Vector pendingPages;

    private final Hashtable pageCache;

    private int stackDepth;

    private PageView currentPage;

    /** Horizontal margin around the page. */
    public static int marginX = 7;

    /** Vertical margin around the page. */
    public static int marginY = 7;

    /** Inner padding between content and margins. */
    public static int padding = 3;

    /** Height of the bottom bar. */
    public static int bottomBarHeight = 24;

    /** Index of the active bottom-bar button. */
    public static int selectedIndex = -1;

    /**
     * Extra y offset added to taps on pages whose control has content, once the tap is more than
     * 50 px below the top of the page area.
     */
    public static int scrollOffset = 0;


    /** Renders popup menus and listbox lists. */
    private final ListScroller listView;

    /** Keyboard input state. */
    private final KeyState keyInput;

    /** Touch-screen gesture tracker. */
    private final TouchTracker pointerInput;

    /** True while a tap is in progress. */
    private boolean pointerDown;

    /** Text-input widget. */
    private final TextInputBox navigator;


    private BaseView selectedItem = null;

    private BaseView lastItem = null;

    private int pressX;

    private int pressY;

    public static int lastEvent = 0;

    public static Image fillImage;
    private static int fillColor;

    public int frameCounter = 0;
    
    /**
     * Font setup is wrapped in a catch-all, so if Util.loadFont or a font constructor throws, the
     * remaining slots stay null and getFont returns null for them.
     */
    public ReaderView(
            int w,
            int h,
            KeyState inputState,
            TouchTracker pointerInput,
            TextInputBox navigator) {
        this.navigator = navigator;

        width = w;
        height = h;
        keyInput = inputState;
        this.pointerInput = pointerInput;
        listView = new ListScroller(this);
        pendingPages = new Vector();
        pendingEdit = new HttpUploader(null);
        pageCache = new Hashtable();
        loadState = 0;
        pageStack = new PageView[7];
        stackDepth = 0;

        try {
            Util.loadFont("/amigaFontV2");
            TextWrapper f;

            f = new SystemFont(64, 0, 8);
            f.setColor(0xffffff);
            f.setOutlineColor(0);
            setFont(f, 0);
            f = new SystemFont(64, 0, 8);
            f.setColor(0xffffff);
            setFont(f, 1);
            f = new SystemFont(64, 1, 8);
            f.setColor(0);
            setFont(f, 2);
        } catch (Exception e) {}
    }
    
    private static void setFont(TextWrapper f, int idx) {
        fonts[idx] = f;
    }

    public final void setPadding(int p) {}

    public final int getKeyMode() {
        return 1;
    }
    
    /**
     * Pending loads start before input is handled, and pointer gestures are read only when
     * Globals.hasPointer is set.
     */
    public final void tick() {
        processPending();
        update();

        if (Globals.hasPointer)
            handlePointerEvent();
    }

    /**
     * Returns null for unset slots and for ids at or above fonts.length; only the upper bound is
     * checked, so ids must be non-negative.
     */
    public static TextWrapper getFont(int fontId) {
        if (fontId < fonts.length) {
            if (fonts[fontId] == null)
                return null;
            return fonts[fontId];
        }
        return null;
    }

    /**
     * The gesture codes 1 press, 3 drag and 2 release are the ones handlePointerEvent switches on.
     */
    public final void pointerPressed(int x, int y) {
        pointerInput.update(x, y, (byte) 1);
    }

    public final void pointerDragged(int x, int y) {
        pointerInput.update(x, y, (byte) 3);
    }

    public final void pointerReleased(int x, int y) {
        pointerInput.update(x, y, (byte) 2);
    }

    public final void keyPressed(int keyCode) {
        keyInput.press(keyCode);
    }

    public final void keyReleased(int keyCode) {
        keyInput.release(keyCode);
    }

    /**
     * Pops the history; at depth 0 the current page stays.
     */
    private void goBack() {
        if (stackDepth > 0) {
            currentPage = pageStack[stackDepth - 1];
            stackDepth--;
        }
    }

    /**
     * A PageView constructor that throws gives false and leaves the current page in place.
     * Otherwise the old page is pushed onto the history, or is not kept once six are stored, and
     * the new page becomes current. Either way loadState returns to 0 so the next queued URL can
     * load. A page that is already closed also gives false.
     */
    public final boolean parsePage(String url) {
        try {
            System.out.println("Start parse page " + url);
            PageView page = new PageView(url, this);
            if (currentPage != null) {
                if (stackDepth < pageStack.length - 1)
                    pageStack[stackDepth++] = currentPage;
            }
            currentPage = page;

            currentPage.centerView();
            loadState = 0;
        } catch (Exception e) {
            e.printStackTrace();
            loadState = 0;
            return false;
        } 
        if (currentPage.closed)
            return false;

        return true;
    }

    /**
     * With the default margins and padding this is width - 20, so 240 gives 220.
     */
    public final int getContentWidth() {
        return width - 2 * marginX - 2 * padding;
    }

    /**
     * With the defaults this is height - 14 - 9 - 24 = height - 47, so 320 gives 273.
     */
    public final int getContentHeight() {
        return height - 2 * marginY - 3 * padding - bottomBarHeight;
    }

    /**
     * A URL given while a load is running is dropped rather than queued.
     */
    public final void setPendingUrl(String url) {
        if (loadState == 0) {
            pendingUrl = url;
        }
    }

    /**
     * Only the first call for a URL creates, caches and requests the entry; later calls find it in
     * ResourceCache and do nothing.
     */
    public static void preloadPage(String url) {
        CachedImage e = (CachedImage) ResourceCache.getCached(url);
        if (e == null) {
            e = new CachedImage(url);
            ResourceCache.putCached(url, e);
            ResourceCache.sendCommand(url);
        }
    }

    /**
     * A non-null pendingEdit.body turns the load into an upload to the URL that buildUrl(url, 2)
     * returns; startForm runs only after the body has been handed to sendUpload.
     */
    private void startLoad(String url) {
        loadState = 1;
        if (pendingEdit.body == null) {
            ResourceCache.sendRequest(url);
        } else {
            String url2 = ResourceCache.buildUrl(url, 2);
            ResourceCache.sendUpload(
                    url2,
                    pendingEdit.body,
                    pendingEdit.boundary,
                    2);
        }
        pendingEdit.startForm();
    }

    /**
     * clearPages dereferences currentPage, so a current page must exist. The screen then switches
     * to whatever detach returns, and Globals.keyState is cleared.
     */
    public static void restoreState(ReaderView reader) {
        reader.clearPages();
        GameManager.currentScreen = reader.detach();
        Globals.keyState = 0;
        return;
    }

    private void processPending() {
        loadPendingPage();
        if (currentPage != null) {
            currentPage.refreshIfDirty();
        }
    }

    /**
     * Maps a screen point to a page item or a bar button. On touch devices the page area sits
     * bottomBarHeight + padding lower, with the bar above it. A point strictly inside the page is
     * converted to page-local coordinates for pointAt. A point in the bar band picks one of three
     * equal columns instead: with viewWidth 210, default margins and offsetX 0, x = 160 gives (160
     * - 10) / 70 = 2. Any other point clears selectedIndex and returns null.
     */
    private BaseView findItemAt(int screenX, int screenY) {
        int navH = 0;
        if (Globals.hasPointer)
            navH = bottomBarHeight + padding;

        if (currentPage != null) {

            if (screenX > marginX + padding + currentPage.offsetX
                    && screenX < marginX + padding
                            + currentPage.offsetX
                            + currentPage.viewWidth
                    && screenY > marginY + padding + currentPage.offsetY + navH
                    && screenY < navH + marginY + padding + currentPage.offsetY
                            + currentPage.viewHeight) {
                selectedIndex = -1;
                if (currentPage.control != null) {
                    int scrollShift = 0;
                    if (currentPage.control.content != null) {
                        if (screenY > navH + marginY
                                + padding + currentPage.offsetY + 50) {
                            if (scrollOffset > 0)
                                scrollShift = scrollOffset;
                        }
                        screenY += scrollShift;
                    }
                }

                return currentPage.pointAt(
                        screenX
                                - marginX
                                - padding
                                - currentPage.offsetX,
                        screenY
                                - navH
                                - marginY
                                - padding
                                - currentPage.offsetY,
                        false);
            }
            if (screenY > marginY + padding + currentPage.offsetY
                    && screenY < navH + 2 * padding
                            + bottomBarHeight
                            + currentPage.offsetY) {
                selectedIndex = (screenX - marginX - padding
                        - currentPage.offsetX) / (currentPage.viewWidth / 3);
                return null;
            }
        }
        selectedIndex = -1;
        return null;
    }

    /**
     * A press records the item under the finger. A release acts on a bar column first (0 back, 2
     * close, 1 nothing), then on the popup or the page. Moving more than 20 px from the press
     * point cancels the tap, and later drag events then scroll.
     */
    private void handlePointerEvent() {
        lastEvent = pointerInput.takeGesture();
        if (currentPage == null) {
            return;
        }
        switch (lastEvent) {
            case 1 : // press
                pointerDown = true;
                pressX = pointerInput.x;
                pressY = pointerInput.y;
                selectedItem = findItemAt(pointerInput.x, pointerInput.y);
                lastItem = selectedItem;

                break;
            case 2 : // release
                // selectedIndex was set by findItemAt during the press, so the action belongs to
                // the column that was pressed.
                if (selectedIndex >= 0) {
                    if (selectedIndex == 0) {
                        goBack();
                    } else if (selectedIndex == 1) {} else if (selectedIndex == 2) {
                        restoreState(this);
                    }
                    selectedIndex = -1;
                }
                if (pointerDown) {
                    if (listView.active) {
                        // The list origin is offset by marginX + padding and marginY + padding,
                        // the same translation paint applies before drawing the list.
                        listView.handlePress(pointerInput.x - marginX - padding, pointerInput.y - marginY - padding);
                    } else {
                        BaseView releasedItem = findItemAt(pointerInput.x, pointerInput.y);
                        // A tap selects only when press and release land on the same non-null
                        // item.
                        if (releasedItem == selectedItem) {
                            if (selectedItem != null) {
                                currentPage.selectAt(true);
                                System.out.println("SELECT ELEM");
                            }
                        }
                    }
                } else {
                    // The tap was cancelled by a drag, so the item highlighted at press time is
                    // cleared.
                    if (lastItem != null)
                        if (lastItem instanceof Focusable) {
                            ((Focusable) lastItem).unhighlight();
                        }
                }
                pointerDown = false;

                break;
            case 3 : // drag
                if (Math.abs(pressX - pointerInput.x) > 20
                        || Math.abs(pressY - pointerInput.y) > 20) {
                    pointerDown = false;
                    if (selectedItem != null) {
                        if (selectedItem instanceof Focusable) {
                            ((Focusable) selectedItem).unhighlight();
                        }
                    }
                    selectedItem = null;
                }
                if (listView.active) {
                    // ListScroller.scroll looks only at the sign of dy, so each drag event moves
                    // the selection by one row.
                    listView.scroll(pointerInput.dy);
                    selectedIndex = -1;
                } else {
                    if (!pointerDown){
                        int offX = 0;
                        int offY = -pointerInput.dy;
                        if (currentPage.control != null){
                            // Pages with a control get scrollBy(0, dy), since offY * -1 undoes the
                            // negation; other pages get moveCursor with both deltas negated.
                            currentPage.scrollBy(offX, offY * -1, false);
                        } else {
                            offX = -pointerInput.dx;
                            offY = -pointerInput.dy;
                            currentPage.moveCursor(offX, offY, false);
                        }
                        selectedIndex = -1;
                    }
                }

                break;
        }
    }

    /**
     * Clears focus on every stored page and the current one, then empties the history, the URL
     * queue and pageCache.
     */
    private void clearPages() {
        for (int i = 0; i < pageStack.length; i++) {
            if (pageStack[i] != null) {
                pageStack[i].clearFocus();
                pageStack[i] = null;
            }
        }
        stackDepth = 0;
        currentPage.clearFocus();
        currentPage = null;
        pendingPages.removeAllElements();
        pageCache.clear();
    }

    /**
     * While the popup is active only codes 1, 4 and 64 reach it, as up, down and select, and the
     * page receives no keys. Otherwise 64 selects, 128 goes back and 256 closes. Any other state
     * moves the page 5 px per tick for each held direction: codes 8, 2, 1 and 4 are checked before
     * the alternates 4096, 16384, 1024 and 65536. When scrollBy returns true, every held key is
     * released.
     */
    public final void update() {
        int keyState = keyInput.consumePressed();
        if (listView.active) {
            switch (keyState) {
                case 1 :
                    listView.moveUp();
                    return;
                case 4 :
                    listView.moveDown();
                    return;
                case 64 :
                    listView.select();
                    break;
                default :
                    return;
            }
            return;
        }
        switch (keyState) {
            case 64: 
                // When this view is Actions.messagePage, the select key leaves the view instead of
                // acting on the page.
                if (this == Actions.messagePage) {
                    GameManager.currentScreen = detach();
                } else
                    currentPage.selectAt(true);
                Globals.keyState = 0;
                return;
            case 128 :
                goBack();
                return;

            case 256 :
                restoreState(this);
                return;

            default :

                int dx = keyInput.isHeld(8)
                        ? -5
                        : keyInput.isHeld(2) ? 5 : 0;
                if (dx == 0) {
                    dx = keyInput.isHeld(4096)
                            ? -5
                            : keyInput.isHeld(16384) ? 5 : 0;
                }
                int dy = keyInput.isHeld(1)
                        ? -5
                        : keyInput.isHeld(4) ? 5 : 0;
                if (dy == 0) {
                    dy = keyInput.isHeld(1024)
                            ? -5
                            : keyInput.isHeld(65536) ? 5 : 0;
                }
                if ((dx != 0) || (dy != 0)) {
                    if (currentPage.scrollBy(dx, dy, true)) {
                        keyInput.releaseAll();
                    }
                }
                break;
        }
        return;
    }

    /**
     * An explicit pendingUrl takes priority and discards the queued URLs; otherwise the oldest
     * queued URL is started. At most one load starts per call, and only while idle.
     */
    private void loadPendingPage() {

        if (loadState == 0) {
            if (pendingUrl != null) {
                pendingPages.removeAllElements();
                startLoad(pendingUrl);
                pendingUrl = null;
                return;
            }
            if (!pendingPages.isEmpty()) {
                String url = (String) pendingPages.firstElement();
                pendingPages.removeElementAt(0);
                startLoad(url);
            }
        }
    }

    /**
     * Builds an opaque 20 by 20 tile, with alpha forced to 0xFF, and remembers its colour so paint
     * rebuilds the tile only when the page background changes.
     */
    private static void createFillImage(int color) {
        int[] pixels = new int[400];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xFF000000 | color;
        }
        fillImage = Image.createRGBImage(pixels, 20, 20, true);
        fillColor = color;

    }

    public final void paint(Graphics g) {
        if (currentPage != null) {
            // A page that has closed ends the view instead of being drawn.
            if (currentPage.closed) {
                restoreState(this);
                return;
            }
        }
        if (currentPage != null) {
            // While this view is not dirty, the next sibling is repainted only on even
            // frameCounter values; the counter does not advance on dirty frames.
            if (nextSibling != null) {
                boolean isdirty = dirty;
                if (!isdirty) {
                    if (frameCounter % 2 == 0) {
                        nextSibling.paint(g);
                    }
                   
                    frameCounter++;

                }
            }
            if (fillImage == null || fillColor != currentPage.bgColor) {
                createFillImage(currentPage.bgColor);
            }

            Actions.saveClip(g);

            // The clip covers the frame, which is viewWidth + 2 * padding wide and viewHeight + 3
            // * padding + bottomBarHeight high, so the last partial row and column of tiles are
            // cut at its edge.
            g.setClip(
                    marginX + currentPage.offsetX,
                    marginY
                            + currentPage.offsetY,
                    currentPage.viewWidth
                            + 2 * padding,
                    currentPage.viewHeight
                            + 3 * padding
                            + bottomBarHeight);
            for (int i = 0; i < currentPage.viewWidth + 2 * padding; i = i
                    + fillImage.getWidth()) {
                for (int j = 0; j < currentPage.viewHeight + 3 * padding
                        + bottomBarHeight; j = j + fillImage.getHeight()) {
                    g.drawImage(
                            fillImage,
                            marginX
                                    + i
                                    + currentPage.offsetX,
                            marginY
                                    + j
                                    + currentPage.offsetY,
                            0);
                }
            }
            Actions.restoreClip(g);

            int saveClipX = g.getClipX();
            int saveClipY = g.getClipY();
            int saveClipW = g.getClipWidth();
            int saveClipH = g.getClipHeight();
            int navH = 0;
            if (Globals.hasPointer) {
                navH = navH + bottomBarHeight + padding;
            }
            // The page is drawn in its own coordinates: the clip and translation put its origin at
            // the content area, shifted down by navH on touch devices to leave room for the bar.
            // The translation is undone right after.
            g.setClip(
                    marginX
                            + padding
                            + currentPage.offsetX,
                    marginY + navH
                            + padding
                            + currentPage.offsetY,
                    currentPage.viewWidth,
                    currentPage.viewHeight);
            g.translate(
                    marginX
                            + padding
                            + currentPage.offsetX,
                    marginY + navH
                            + padding
                            + currentPage.offsetY);
            currentPage.paint(g);

            g.translate(
                    -(marginX
                            + padding
                            + currentPage.offsetX),
                    -(navH
                            + marginY
                            + padding
                            + currentPage.offsetY));

            g.setClip(saveClipX, saveClipY, saveClipW, saveClipH);
            g.setColor(0);
            // On touch devices the labels sit in the top bar; otherwise they are drawn below the
            // page content.
            int navDraw =
                    marginY + padding + currentPage.offsetY;
            if (!Globals.hasPointer)
                navDraw =
                        navDraw + currentPage.viewHeight + padding;
            // BACK is shown only when there is history to return to.
            if (stackDepth > 0) {
                g.drawString(
                        "<<BACK",
                        marginX
                                + padding
                                + currentPage.offsetX,
                        navDraw,
                        Graphics.TOP | Graphics.LEFT);
            }
            g.drawString(
                    "CLOSE",
                    marginX
                            + padding
                            + currentPage.offsetX
                            + currentPage.viewWidth,
                    navDraw,
                    Graphics.TOP | Graphics.RIGHT);
            // The popup is drawn last so it covers the page, using the same offset that
            // handlePointerEvent subtracts from taps.
            if (listView.active) {
                g.translate(marginX + padding, marginY + padding);
                listView.paint(g);
                g.translate(-(marginX + padding), -(marginY + padding));
            }
            g.setClip(saveClipX, saveClipY, saveClipW, saveClipH);
            g.translate(-offsetX, -offsetY);
        }
        return;
    }

    /**
     * The popup shows at most three rows and draws with font 2.
     */
    public final void showMenu(Select menu) {
        listView.show(menu, 3, fonts[2]);
    }

    public final void navigate(TextReceiver target, String title) {
        navigator.show(target, 0, title);
    }

    /**
     * pendingForm must be set before this runs. When the form has attributes, only the labels it
     * maps are sent, under the mapped name. Otherwise every Labeled item except pendingForm itself
     * is sent under its own label. The data is then attached as a file named
     * pendingForm.description.
     */
    public final void submitData(byte[] data) {
        Enumeration e = currentPage.getItems();
        pendingEdit.newBoundary();
        boolean useFieldMap = pendingForm.hasAttributes();

        while (e.hasMoreElements()) {
            Object item = e.nextElement();
            boolean addField = false;
            if (item instanceof Labeled) {
                Labeled textField = (Labeled) item;
                if (!useFieldMap) {
                        if (item != pendingForm)
                            addField = true;
                } else {
                        String fieldName = pendingForm.getAttribute(textField.getLabel());
                        if (fieldName != null) {
                            pendingEdit.addField(fieldName, textField.getValue());
                        }
                }
                if (addField) {
                        pendingEdit.addField(textField.getLabel(), textField.getValue());
                }
            }
        }
        pendingEdit.addFile(pendingForm.description, data);
        // pendingUrl is assigned directly, so the target is recorded whatever loadState is;
        // setPendingUrl then stores the same value.
        pendingUrl = pendingForm.target;
        pendingEdit.endForm();
        setPendingUrl(pendingUrl);
    }

    /**
     * Form read by submitData for its attribute map, file field name and target URL.
     */
    public static Anchor pendingForm;

    /**
     * Runs only while idle. A field labelled q is sent under form.getAttribute("q") when the form
     * has attributes and that lookup is non-null; otherwise it is sent under its own label. An
     * empty field named form.description is added last.
     */
    public final void submitForm(Anchor form) {
        if (loadState == 0) {
            Enumeration e = currentPage.getItems();
            pendingEdit.newBoundary();
            boolean useFieldMap = form.hasAttributes();
            while (e.hasMoreElements()) {
                Object item = e.nextElement();
                if (item instanceof Labeled) {
                    Labeled textField = (Labeled) item;
                    if (!useFieldMap) {
                        pendingEdit.addField(textField.getLabel(), textField.getValue());
                    } else {
                        String fieldName = form.getAttribute(textField.getLabel());
                        if (fieldName != null) {
                            pendingEdit.addField(fieldName, textField.getValue());
                        }
                    }
                }
            }
            pendingEdit.addField(form.description, "");
            pendingUrl = form.target;
            pendingEdit.endForm();
            setPendingUrl(pendingUrl);
        }
    }
}
