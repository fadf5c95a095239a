/*
 * Contract for focusable items that can be highlighted, unhighlighted and activated.
 */
package unnamed;

public interface Focusable {
  public abstract void highlight();

  public abstract void unhighlight();

  public abstract void activate();
}
