/*
 * Takes the text that a native text box returns: the chat (GameManager) or a page's input field.
 */
package unnamed;

public interface TextReceiver {
    void setValue(String text);
}
