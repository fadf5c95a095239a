/*
 * Shows text by running each of its lines as a command on a scene found or created by path, then
 * painting that scene from the panel's top-left corner at a fixed width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// A panel showing lines of text
public final class TextPanel extends BaseView implements Focusable {

    // Constructors
    public TextPanel(String path, String text, ReaderView parent)
    {
        super(parent);

        fixedWidth = 200;

        this.setHeight(100);

        textBlock = GameManager.findOrCreateScene(path, true);

        // Lines run in order, one command each.
        String[] lines = Util.split(text, "\n");

        for(int i = 0; i < lines.length; ++i) {
            textBlock.runCommand(lines[i]);
        }
    }

    // Methods

    public final void layout(int x, int y, int w) {
        // The width argument is ignored; the panel always takes fixedWidth.
        int currentWidth = this.fixedWidth;
        bounds.setPosition(x, y);
        bounds.setSize(currentWidth, this.getHeight());
    }

    public final int getHeight() {
        return this.bounds.height;
    }

    public final void paint(Graphics g) {
        // Translating back afterwards leaves the caller's origin as it was.
        g.translate(bounds.x, bounds.y);
        textBlock.paint(g);
        g.translate(-bounds.x, -bounds.y);
    }

    // this uh .. does nothing
    public final void highlight() {

    }

    // this .. does nothing
    public final void unhighlight() {

    }

    // this does nothing
    public final void activate() {

    }

    // Fields
    private WorldScene textBlock;
}
