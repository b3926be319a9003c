/*
 * Shows the form for unlocking more levels and checks the activation code the player types in. The
 * constructor sets `tipo` to pick one of three screens: 1 shows a new or reused request code, 2
 * asks for the activation code, and 3 shows the code already stored in `midlet.codigoGuardado`.
 * `generaCodigo` makes a random 16-bit value, saves it in the "Codigo" RecordStore and stores it
 * as four hex digits on the midlet. `compararCodigo` later checks the typed code against that
 * value. `commandAction` reads `tipo` to decide where each command leads.
 */
package bolas3510;

import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class ActivarNiveles extends Form implements CommandListener, Constantes{
    Command si, siTipo3, volver;
    Breakball midlet;
    int numMensaje;
    /**
     * Screen mode set by the constructor that was used, and read by `commandAction` to route
     * commands.
     */
    byte tipo;
    TextField celda;
    RecordStore rs;
    
    // Tipo = 1 para primer mensaje (mandar SMS)
    // Tipo = 2 para escribir codigo
    // Tipo = 3 para volver a mostrar el código ya generado
    public ActivarNiveles(Breakball midlet, String cadena){
        super("Ampliar juego");

        this.midlet = midlet;
        tipo = 1;

        append(cadena);

        // Either reuses the pending code or makes, saves and marks a new one, so it must run after
        // `midlet` is assigned.
        String codigo = generaCodigo();

        append("Para ampliar el juego tienes que mandar un SMS al número 5868 con el siguiente texto:\n\nMOVI " + codigo +
                "\n\nRecibirás un SMS con el código de activación.\n\nSólo te costará 0,9 euros y seguirás el juego por donde se ha quedado.");


        si = new Command("Ok", Command.OK, 1);
        addCommand(si);
        setCommandListener(this);
    }

    public ActivarNiveles(Breakball midlet){
        super("Ampliar juego");

        this.midlet = midlet;
        tipo = 2;

        // Holds at most five characters: four hex digits followed by one hex parity digit, which
        // `compararCodigo` reads.
        celda = new TextField("", "", 5, TextField.ANY);

        append("Introduce el código de activación que has recibido por SMS:");
        append(celda);

        si = new Command("Aceptar", Command.OK, 1);
        volver = new Command("Atrás", Command.OK, 2);
        addCommand(si);
        addCommand(volver);
        setCommandListener(this);
    }

     public ActivarNiveles(Breakball midlet, boolean paque){
        super("Ampliar juego");
        this.midlet = midlet;
        tipo = 3;

        try{            
            // Builds the same "29" prefix plus four padded digits that `generaCodigo` returns, so
            // a repeat showing gives the player the text they saw before.
            String codigo = Integer.toHexString(2);
            codigo += Integer.toHexString(9);
            codigo += rellenaCeros(midlet.codigoGuardado);            

            append("Para ampliar el juego tienes que mandar un SMS al número 5868 con el siguiente texto:\n\nMOVI " + codigo +
                "\n\nRecibirás un SMS con el código de activación.\n\nSólo te costará 0,9 euros y seguirás el juego por donde se ha quedado.");
        }catch(Exception e){
            append("No se ha generado el código de activación.");
        }

        siTipo3 = new Command("Menú", Command.OK, 1);
        si = new Command("SI", Command.OK, 1);
        addCommand(siTipo3);
        setCommandListener(this);
        tipo = 3;


        
    }

     /**
      * Left-pads with zeros to four characters, so "1a" becomes "001a"; strings of four or more
      * characters come back unchanged.
      */
     private String rellenaCeros(String cadena){
        String retorno = "";

        for (int i=0; i<4-cadena.length(); i++){
            retorno += "0";
        }

        return retorno+cadena;
    }

    public void commandAction(Command comando, Displayable displayable){
        if(tipo==3 && comando == siTipo3){
            midlet.menuInicial();
            return;
        }
        // The request screen has only the Ok command, so any command here marks the game as
        // "Congelada" and ends it.
        if(tipo==1){
            midlet.escribirPartida("Congelada");
            midlet.gameOver();
            return;
        }

        if(tipo==2 && comando==si){ // Estoy en menú escribir código
            if(compararCodigo()){ // Si el código es correcto
                try{
                    // Once the code is accepted, the stored request is removed and the field is
                    // cleared, so the next request gets a new random value.
                    RecordStore.deleteRecordStore("Codigo");
                }catch(Exception e){}
                midlet.codigoGuardado = "";
                midlet.haCompradoJuego();
            }
            else{
                Alert aviso = new Alert("Breakball", "El código introducido es incorrecto.", null, AlertType.WARNING);
                aviso.setTimeout(3000);
                // The warning shows for three seconds and then returns to this form, so the player
                // can try again.
                Display.getDisplay(midlet).setCurrent(aviso, this);
            }
            return;
        }
        else if (tipo==2 && comando==volver){
            midlet.menuInicial();
            return;
        }
    }

    /**
     * Accepts the typed code only if both checks pass. First, its first four hex digits minus 2
     * must equal the bitwise complement of the stored value: stored 0x1234 gives 0xEDCB. Second,
     * its fifth digit must equal the low nibble of the sum of that complement's hex digits. Any
     * parse or substring exception, including input shorter than five characters, returns false.
     */
    private boolean compararCodigo(){
        try{
            String codigoEnviado = rellenaCeros(midlet.codigoGuardado);
            
            if (codigoEnviado.length()<4)
                return false;

            String subCadena = codigoEnviado.substring(0, 4);
            short sCodigoEnviado = (short) Integer.parseInt(subCadena, 16);

            System.out.println("sCodigoEnviado: " + subCadena + ", " + sCodigoEnviado);

            String codigo = celda.getString();
                    
            subCadena = codigo.substring(0, 4);
            System.out.println("Codigo total HEX: " + subCadena);

            short codigoTotal = (short) Integer.parseInt(subCadena, 16);

            System.out.println("Codigo total: (s) " + codigoTotal);

            short codigoBase = (short) (codigoTotal-2);
            System.out.println("Codigo base short: " + codigoBase);

            System.out.println("Resta: " + (short)((-1-sCodigoEnviado) & 0xFFFF));
            
            // Masking with 0xFFFF and casting to short keeps 16 bits, so `-1-s` works as `~s` in
            // the same signed range as `codigoBase`.
            if( (short)((-1-sCodigoEnviado) & 0xFFFF) != codigoBase)
                return false;

            // Ahora viene la parte de la paridad.

            subCadena = Integer.toHexString(codigoBase);

            // A negative short prints as eight hex digits, such as "ffffedcb", so only the last
            // four are kept for the parity sum.
            if(subCadena.length()>4)
                subCadena = subCadena.substring(4);

            System.out.println("Para suma HEX: " + subCadena);

            byte suma = 0, numParidad;
            char paridad;
            for(int i=0; i<subCadena.length(); i++){
                suma += Integer.parseInt(subCadena.charAt(i)+"", 16);
            }

            // For "edcb", 14+13+12+11 = 50, and the low nibble is 2, which must match the typed
            // fifth digit.
            suma = (byte) (suma&0x0F);

            paridad = codigo.charAt(4);
            numParidad = (byte) Integer.parseInt(paridad+"", 16);
            
            System.out.println("Paridad devuelta: " + numParidad + "    Calculada: " + suma);

            if(suma!=numParidad)
                return false;

            // Si hubieras llegado aquí el código es válido.
            
            return true;

        }catch (Exception e){
            return false;
        }
    }

    // Genera un código aleatorio y lo guarda en el RecordStore "Codigo"
    private String generaCodigo(){
        // A pending code is returned again, not replaced, so the SMS text stays the same until an
        // activation succeeds.
        if(midlet.codigoGuardado.length()>0){ // Si hay un código ya generado
            return Integer.toHexString(2) + Integer.toHexString(9) +
                    rellenaCeros(midlet.codigoGuardado);
        }
        
        String cadena="";
        Random aleatorio = new Random();

        short s1;

        // Takes the low 16 bits of a random int; zero is replaced by 237, and a negative value is
        // negated before it is written in hex.
        s1 = (short) (aleatorio.nextInt()&0xFFFF);
        
        if (s1==0)
            s1 = 237;

        if (s1<0)
            s1 = (short)-s1;

        cadena += Integer.toHexString(2);
        cadena += Integer.toHexString(9);
        cadena += rellenaCeros(Integer.toHexString(s1));

        try{
            try{
                // The old store is deleted first so the new store holds only this short.
                RecordStore.deleteRecordStore("Codigo");
            }
            catch(Exception e){System.out.println("Error al borrar");}
            rs = RecordStore.openRecordStore("Codigo", true);
            midlet.escribeShortRecord(rs, s1); // escribo el short
            rs.closeRecordStore();
        }
        catch(Exception e){ System.out.println("Error : "+e.toString());}
        // Closes the store again in case the first close was skipped by an exception; the error
        // from a second close is ignored.
        try{rs.closeRecordStore();}catch(Exception e){}

        // Marks an activation as pending and keeps the padded hex value that `compararCodigo` will
        // check against.
        midlet.esperaCodigo = true;
        midlet.codigoGuardado = rellenaCeros(Integer.toHexString(s1));

        return cadena;
    }
}
