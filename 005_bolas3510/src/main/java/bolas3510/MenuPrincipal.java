/*
 * Shows an implicit list titled Menu with an Ok command; when that command fires, it passes the
 * selected row index plus a fixed offset to the Breakball midlet through menuPrincipalDone.
 */
package bolas3510;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MenuPrincipal extends List implements CommandListener
{

    private final Command  selectCommand;//opcion para seleccionar
    private final Breakball midlet;
    int sumaOpcion;


    public MenuPrincipal(Breakball m, int s)
    {
        super("Menu", List.IMPLICIT);//nombre y tipo de seleccion
        midlet = m;//reactualizar quien es el midlet principal
        sumaOpcion=s;

        selectCommand = new Command("Ok", Command.OK, 1);
        addCommand(selectCommand);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable s)
    {

        if (c == selectCommand)
        {

            // The offset lets one list map its rows onto later options: with s=2, picking row 0
            // reports 2.
            midlet.menuPrincipalDone(getSelectedIndex()+sumaOpcion);

        }







    }
}
