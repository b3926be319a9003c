/*
 * Lists the strings in ResourceStore.helpLines in an LCDUI form, one line per string, with a back
 * command that returns the display to the GameCanvas and switches it to screen 0. The constructor
 * builds the form once. show() rebuilds the title, lines and command only if
 * ResourceStore.languageIndex has changed since the last build, then makes the form current.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class ListForm
  implements CommandListener
{
  private Form form;
  private GameCanvas navigator;
  public String[] items;
  private String title;
  /**
   * Language index the form was last built for; show() compares it to detect a change.
   */
  private int mode;
  private Command backCommand;

  public ListForm(GameCanvas navigator)
  {
    this.navigator = navigator;
    this.mode = ResourceStore.languageIndex;
    this.title = ResourceStore.strings[4];
    this.items = ResourceStore.helpLines;
    this.backCommand = new Command(ResourceStore.strings[27], 2, 1);
    this.form = new Form(this.title);
    fillForm();
    this.form.addCommand(this.backCommand);
    this.form.setCommandListener(this);
  }

  public void show()
  {
    if (this.mode != ResourceStore.languageIndex)
    {
      // The new Command is a different object, so the old one must come off first or both stay.
      this.form.removeCommand(this.backCommand);
      clearForm();
      this.title = ResourceStore.strings[4];
      this.form.setTitle(this.title);
      this.items = ResourceStore.helpLines;
      this.backCommand = new Command(ResourceStore.strings[27], 2, 1);
      fillForm();
      this.form.addCommand(this.backCommand);
      this.form.setCommandListener(this);
      this.mode = ResourceStore.languageIndex;
    }
    this.navigator.setDisplayable(this.form);
  }

  private void fillForm()
  {
    for (int i = 0; i < this.items.length; i++)
    {
      form.append(new StringBuffer().append(this.items[i]).append("\n").toString());
    }
  }

  private void clearForm()
  {
    while (this.form.size() > 0)
    {
      this.form.delete(0);
    }
  }
  /**
   * Matched by identity, so only the current backCommand acts.
   */
  public void commandAction(Command cmd, Displayable disp) {
    if (cmd == this.backCommand)
    {
      this.navigator.setDisplayable(this.navigator);
      this.navigator.switchScreen(0);
    }
  }
}
