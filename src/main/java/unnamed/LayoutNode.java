package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Represents a layout element linked into a chain of nodes.
 */
public abstract class LayoutNode
{
    public LayoutNode parent;        //previous node in the chain
    public LayoutNode nextSibling;   //next node in the chain
    public String name;
    public boolean dirty = false;

    /**
     * Stores all attributes parsed from markup
     */
    public Attributes attributes = null;

    public final LayoutNode attachChild(LayoutNode child)
    {
        if(child == this)
        {
            return this;
        }

        parent = child;
        child.nextSibling = this;
        return child;
    }

    public final void insertSibling(LayoutNode newChild)
    {
        //add in the middle or in the end
        if(nextSibling != null)
        {
            //do not insert same child in between twice
            if(nextSibling == newChild)
            {
                return;
            }

            //relink children
            LayoutNode temp = nextSibling;
            temp.parent = newChild;
            newChild.parent = this;
            nextSibling = newChild;
            newChild.nextSibling = temp;
            return;
        }

        //add in the end of the sibling chain
        nextSibling = newChild;
        newChild.parent = this;
    }

    /**
     * Removes itself from the chain and
     * links its neighbours to each other
     * @return previous node, or the next one if there is none
     */
    public final LayoutNode detach()
    {
        if(parent == null)
        {
            //if there are other children linked to me
            if(nextSibling != null)
            {
                //unparent them
                nextSibling.parent = null;
            }

            //return next child
            LayoutNode tempSibling = nextSibling;
            nextSibling = null;
            parent = null;
            return tempSibling;
        }

        //sibling chain escapes itself from parent tree
        LayoutNode tempNext = nextSibling;
        LayoutNode tempParent = parent;
        nextSibling = parent = null;
        LayoutNode result;

        if(tempParent != null)
        {
            tempParent.nextSibling = tempNext;
            result = tempParent;
        }
        else
        {
            result = tempNext;
        }

        //link the next sibling back to the previous node
        if(tempNext != null)
        {
            tempNext.parent = tempParent;
        }

        return result;
    }

    public final LayoutNode findSibling(LayoutNode target)
    {
        LayoutNode i = this;

        do
        {
            if(i == target)
            {
                return i;
            }
        }
        while((i = i.nextSibling) != null);

        return null;
    }

    /**
     * Returns the attribute map, creating it on first use
     * @return existing or new attributes object
     */
    public final Attributes getAttributes()
    {
        if(attributes == null)
        {
            attributes = new Attributes();
        }

        return attributes;
    }

    /**
     * Gets the width of current view
     */
    public static int getScreenWidth()
    {
        return Globals.screenWidth;
    }

    /**
     * Gets the height of current view
     */
    public static int getScreenHeight()
    {
        return Globals.screenHeight;
    }

    public abstract void paint(Graphics g);
    public abstract void pointerPressed(int x, int y);
    public abstract void pointerDragged(int x, int y);
    public abstract void pointerReleased(int x, int y);
    public abstract void keyPressed(int key);
    public abstract void keyReleased(int key);

    public abstract void tick();
    
    public abstract int getKeyMode();
    public abstract void setPadding(int padding);
    public abstract void update();
}
