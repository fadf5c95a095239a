/*
 * A system text editor for a TextReceiver. show stores the receiver, fills the box with the
 * current value and displays it. OK passes the edited text to the receiver's setValue, while
 * Cancel discards it. Both return to the saved screen and set the canvas to full-screen mode.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import main.CMidlet;

public final class TextInputBox extends TextBox implements CommandListener {

  private Display display;
  private Displayable returnScreen;
  private TextReceiver listener;
  private Command okCommand;
  private Command cancelCommand;

  public TextInputBox(Display display, Displayable returnScreen) {
    // No title or initial text, at most 255 characters, and constraint 0 (TextField.ANY).
    super(null, null, 255, 0);

    this.display = display;
    this.returnScreen = returnScreen;

    this.okCommand = new Command(
      "ok",
      Command.OK, 2
    );

    this.cancelCommand = new Command(
      "cancel",
      Command.CANCEL, 1
    );

    addCommand(this.okCommand);
    addCommand(this.cancelCommand);

    setCommandListener(this);
  }


  /**
   * show must run before a command arrives, since OK calls the stored receiver.
   */
  public final void show(TextReceiver listener, int constraints, String value) {
    this.listener = listener;
    super.setString(value);
    this.display.setCurrent(this);
  }

  private void dismiss() {
    this.listener = null;
    CMidlet.Canvas.setFullScreenMode(true);
    this.display.setCurrent(this.returnScreen);
    CMidlet.Canvas.setFullScreenMode(true);
  }

  public final void commandAction(Command cmd, Displayable disp) {
    if (cmd == this.okCommand) {
      this.listener.setValue(super.getString());
      dismiss();
    } else if (cmd == this.cancelCommand) {
      dismiss();
    }
  }
}
