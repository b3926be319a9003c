/*
 * Builds the main menu as a canvas that shows a title image and offers commands chosen from the
 * midlet's enJuego and esperaCodigo flags, then forwards each picked command to menuPrincipalDone
 * as a numeric code.
 */
package bolas3510;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Menu extends Canvas implements CommandListener
{

	// Es el menú que arranca la aplicación.
    
    //Menú principal
    
	Command continuar, nuevo,elegir, topScore,instrucciones,ayuda, ampliar, codigo,salir;

	Image imagen;

	Breakball midlet;

	public Menu(Breakball midlet)
	{

        //Si hay una partida en curso se puede continuar
         if (midlet.enJuego)
         {
             // continuar is only created when a game is in progress; otherwise it stays null and
             // is never offered.
             continuar= new Command("Continuar", Command.OK, 1);	
             addCommand(continuar); 
         }         
         
         nuevo = new Command("Nuevo juego", Command.OK, 1); 
         
         elegir= new Command("Nivel", Command.OK, 1);	
         		

         //Si es invitado posibilidad de comprar el juego         
         if(midlet.esperaCodigo)
         {
             // ampliar and codigo likewise stay null unless esperaCodigo is set.
             ampliar = new Command("Ampliar juego", Command.OK, 1);
             codigo  = new Command("Introducir código",Command.OK,1);
             
             addCommand(ampliar);   
             addCommand(codigo);   
         }  
         
         topScore = new Command("Top Scores", Command.OK, 1);
         instrucciones =  new Command("Instrucciones", Command.OK,1 );
         
		 ayuda = new Command("Ayuda...", Command.OK, 1);
		 salir = new Command("Salir", Command.OK, 1);
		

         addCommand(nuevo);
         addCommand(elegir);
         
         addCommand(topScore);
         addCommand(instrucciones);
		 addCommand(ayuda);
		 addCommand(salir);

		// A failed image load is swallowed, leaving imagen null so paint draws nothing.
		try {imagen = Image.createImage("/titulo.png");
         } catch (Exception e) {}

		// midlet must be set before the listener is registered, because commandAction calls it.
		this.midlet = midlet;

		setCommandListener(this);
	}

	/**
	 * The anchor 20 is Graphics.TOP (16) plus Graphics.LEFT (4), placing the image's top-left
	 * corner at the origin.
	 */
	protected void paint(Graphics g)
	{
		// pinta la imagen con el título del juego
		if (imagen != null) g.drawImage(imagen,0,0,20);
	}

	public void commandAction(Command c, Displayable d)
	{
            // Commands are matched by reference, so a null field for an option that was never
            // added cannot match the incoming command.
            if(c == continuar) midlet.menuPrincipalDone(0);
            if(c == nuevo) midlet.menuPrincipalDone(1);
            
            if(c == elegir) midlet.menuPrincipalDone(2);
           
            if(c == topScore) midlet.menuPrincipalDone(3);
           
            if(c == salir) midlet.menuPrincipalDone(4);
            if(c == ampliar) midlet.menuPrincipalDone(5);
            
            if(c == codigo) midlet.menuPrincipalDone(6);
            
            if(c == instrucciones) midlet.menuPrincipalDone(11);
            if(c == ayuda) midlet.menuPrincipalDone(12);

             
	}
}
