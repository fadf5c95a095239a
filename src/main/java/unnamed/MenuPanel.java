/*
 * Runs a vertical menu of TextButton children with one selected entry. layout gathers the buttons
 * once and selects the first one with an action. moveSelection steps between buttons that have
 * actions, and activateSelected fires the chosen one. When the selected button's lower edge lies
 * below scrollOffset, paint shifts every child up until that edge sits at scrollOffset, and
 * publishes the shift in ReaderView.scrollOffset. layout must run before activateSelected, since
 * items stays empty until then.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MenuPanel extends BaseView {

    // Constructors
    public MenuPanel(BaseView parent, ReaderView reader)
    {
        // The first argument is not used; only reader reaches BaseView.
        super(reader);
    }

    /**
     * Throws when items is empty, as before the first layout, because there is no element at
     * selectedIndex.
     */
    public final void activateSelected() {
        ((TextButton) this.items.elementAt(this.selectedIndex)).activate();
    }

    public final void paint(Graphics g) {
        if (this.items.size() > 0) {
            TextButton selected = (TextButton) this.items.elementAt(this.selectedIndex);
            // Lower edge of the selected button measured from the panel top; with the panel at y
            // 100 and the button at y 140 with height 20, bottom is 60.
            int bottom = selected.bounds.y - this.bounds.y + selected.bounds.height;
            int shift;
            // When the selected button already ends at or above scrollOffset, nothing moves.
            if (bottom <= this.scrollOffset) {
                ReaderView.scrollOffset = 0;
                super.paint(g);
            } else {
                // scroll the children so the selected item is visible
                ReaderView.scrollOffset = -(shift = this.scrollOffset - bottom);

                // shift is negative: with scrollOffset 0 and bottom 60, ReaderView.scrollOffset
                // becomes 60 and every child moves up 60 pixels for this paint.
                for(int i = 0; i < this.childCount; ++i) {
                    this.children[i].translate(0, shift);
                }

                super.paint(g);

                // Moving the children back keeps their bounds unchanged between paints.
                for(int i = 0; i < this.childCount; ++i) {
                    this.children[i].translate(0, -shift);
                }

            }
        } else {
            ReaderView.scrollOffset = 0;
            super.paint(g);
        }
    }

    public final void layout(int x, int y, int w) {
        if (!this.initialized) {
            for(int i = 0; i < this.childCount; ++i) {
                if (this.children[i] instanceof TextButton) {
                    this.items.addElement(this.children[i]);
                    // Only the first button with an action is selected and highlighted; if none
                    // has one, selectedIndex keeps its default 0.
                    if (!this.initialized && ((TextButton)this.items.lastElement()).action != null) {
                        this.initialized = true;
                        this.selectedIndex = this.items.size() - 1;
                        ((Focusable)this.children[i]).highlight();
                    }
                }
            }

            // Set even when no button has an action, so later layouts never add the buttons to
            // items a second time.
            this.initialized = true;
        }

        super.layout(x, y, w);
    }

    public final void moveSelection(int direction) {
        int previous = this.selectedIndex;
        // Forward always steps at least once and stops at the last item whatever its action; with
        // A (action), B (no action), C (action) and selection 0, it passes B and lands on 2.
        if (direction >= 0) {
            do {
                ++this.selectedIndex;
            } while(this.selectedIndex < this.items.size() - 1 && ((TextButton)this.items.elementAt(this.selectedIndex)).action == null);
        } else {
            --this.selectedIndex;

            // Backward skips items without actions and may run to -1.
            while(this.selectedIndex >= 0 && ((TextButton)this.items.elementAt(this.selectedIndex)).action == null) {
                --this.selectedIndex;
            }
        }

        if (this.selectedIndex >= 0 && this.selectedIndex < this.items.size()) {
            if (previous != this.selectedIndex) {
                ((Focusable)this.items.elementAt(previous)).unhighlight();
                ((Focusable)this.items.elementAt(this.selectedIndex)).highlight();
            }
        } else {
            // Running off either end restores the previous selection, so the highlight stays where
            // it was.
            this.selectedIndex = previous;
        }

    }

    public static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException exception) {
            throw new NoClassDefFoundError(exception.getMessage());
        }
    }

    // Fields

    public int selectedIndex;
    public Vector items = new Vector(5);
    public boolean initialized = false;
    public int scrollOffset = 0;

    public static Class itemClass;
}
