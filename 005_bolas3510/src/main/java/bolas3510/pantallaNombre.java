/*
 * Form asking for a name for the high-score entry at posicion. Confirming with a nonempty name
 * inserts it into the midlet's campeones table, saves the scores and returns to the initial menu.
 */
package bolas3510;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class pantallaNombre  extends Form  implements CommandListener{
private Command comando;
private int posicion;
private Breakball midlet;
TextField celda;
public pantallaNombre(Breakball midlet,String cadenaTitulo,String mensaje,int pos){
                    super(cadenaTitulo);
                    this.midlet=midlet;
                     this.posicion=pos;
                    celda=new TextField("","",15,TextField.ANY);
                    this.append("Introduce tu nombre:");
                    this.append(celda);
                    this.append(mensaje);
                    comando = new Command("Ok", Command.BACK, 1);
                    this.addCommand(comando);

                     this.setCommandListener(this);

}
     public void commandAction(Command c, Displayable s) {
            // With an empty field, Ok does nothing and the form stays open.
            if(c==comando && celda.size()>0){
                                                // Shifts entries down one place from index 4,
                                                // dropping the old entry there, to free slot
                                                // posicion. For example, posicion 2 moves entry 3 to
                                                // 4 and entry 2 to 3.
                                                for(int i=4;i>posicion;i--){
                                                     midlet.campeones[i]=midlet.campeones[i-1];
                                                }
                                                midlet.campeones[posicion]=celda.getString();
                                                midlet.escribirPuntuaciones();
                                                midlet.menuInicial();
            }
    }
}
