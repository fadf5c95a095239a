package unnamed;

import javax.microedition.lcdui.Graphics;

// A panel showing lines of text
public final class TextPanel extends BaseView implements Focusable {

    // Constructors
    public TextPanel(String path, String text, ReaderView parent)
    {
        super(parent);

        width = 200;

        this.setWidth(100);

        textBlock = SceneLoader.load(path, true);

        String[] lines = Util.split(text, "\n");

        for(int i = 0; i < lines.length; ++i) {
            textBlock.runCommand(lines[i]);
        }
    }

    // Methods

    public final void layout(int x, int y, int w) {
        int currentWidth = this.width;
        layout.setPosition(x, y);
        layout.setSize(currentWidth, this.getHeight());
    }

    public final int getHeight() {
        return this.layout.dirty;
    }

    public final void draw(Graphics g) {
        g.translate(((LayoutBox) layout).x, ((LayoutBox) layout).y);
        textBlock.paint(g);
        g.translate(-((LayoutBox) layout).x, -((LayoutBox) layout).y);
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
