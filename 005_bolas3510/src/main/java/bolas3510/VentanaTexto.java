/*
 * Form showing a title and a block of text, with one back command that returns to the midlet's
 * initial menu. opcionVuelta is stored but not read here.
 */
package bolas3510;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class VentanaTexto extends Form  implements CommandListener{
Command exitCommand;
Breakball midlet;
int opcionVuelta;
    public VentanaTexto(Breakball midlet,String cadenaTitulo,String cadena,int opcionVuelta) {
        super(cadenaTitulo);
        this.opcionVuelta=opcionVuelta;
        this.midlet=midlet;
        this.append(cadena);
        exitCommand = new Command("Atr\u00e1s", Command.EXIT, 1);
        this.addCommand(exitCommand);
        this.setCommandListener(this);
    }
    /**
     * Only exitCommand is added, so any other command is ignored.
     */
    public void commandAction(Command c, Displayable s) {
         if (c == exitCommand) {
                        midlet.menuInicial();
                    }
    }
}
