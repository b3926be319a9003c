/*
 * Runs the game's lifecycle and storage as a MIDlet. startApp builds the game screen once, resumes
 * a saved game from the Partida store, loads the purchase state, the score table and the highest
 * level reached, and shows the menu. menuPrincipalDone maps numeric option codes to actions:
 * start, continue or pick a level, show texts, or exit. All storage goes through RecordStore, with
 * numbers kept as decimal text, one per record. gameOver ranks the score and moves to a name
 * screen or back to the menu, while destroyApp saves a game still in progress.
 */
package bolas3510;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class Breakball extends MIDlet implements Constantes{    

    Pantalla pantallaJuego;      // la pantalla principal
    
    /**
     * Scores kept in descending order; only the first numScores entries are filled, and the rest
     * stay 0.
     */
    int      [] topScores = {0,0,0,0,0} ;
    
    /**
     * Player names parallel to topScores, at the same index for each entry.
     */
    String   [] campeones = {"","","","",""} ;
    /**
     * Count of filled table entries, 0 to 5; valorarPuntos raises it, and escribirPuntuaciones
     * writes only that many score and name pairs.
     */
    byte     numScores;
    
    boolean  enJuego;             // Limita cuando activar la acción

    
    Image    archivo;
    
    /**
     * Highest level reached so far; leeNivel reads it at start and only guardaNivel raises it. The
     * level list shows levels 1 up to this value.
     */
    byte     ultimoNivel;
    
    /**
     * Store handle shared by most of the storage methods; each one closes it inside its own try
     * before or after use, and ignores the error when it is already closed.
     */
    RecordStore rs;
    
    /**
     * Set in startApp when the Codigo store yields a code, and cleared by haCompradoJuego along
     * with the stored code.
     */
    boolean  esperaCodigo=false;
    String   codigoGuardado="";
    
    /**
     * Reset to false each time startApp builds the menu.
     */
    public static boolean    JUEGO_COMPRADO=false;
    public static boolean    EXPERTO_COMPRADO=false;
    public static byte       SMS_MANDADO;  // numero de veces que tenemos que mandar el sms
   
    /**
     * Ranking code shown with the top score; codifica makes it on a new record, and it is kept in
     * the CPuntos store.
     */
    String codigoRanking;
    
    /**
     * The game screen and the saved game load only on the first call; the menu path runs only
     * while no screen is shown yet, and the score table and the level are reread on every call.
     */
    protected void startApp() throws MIDletStateChangeException {
        
        // Al volver de una pausa la partida en curso sigue como estaba
        if (pantallaJuego == null) {
            enJuego = false;
            codigoRanking="";
                
            // Crea los objetos necesarios para jugar
            pantallaJuego = new Pantalla(this); 
            // If a Partida store exists, this restarts the game screen at the saved level and sets
            // enJuego, so option 0 can continue that game.
            leerPartida("Partida");// carga el juego
        }

        // A null current screen means nothing has been shown yet; on a later resume, the screen
        // that was showing is put back.
        Displayable Current = Display.getDisplay(this).getCurrent();

        // Arranca el menu
        if(Current == null)
       {
            esperaCodigo=false;
            // Empty when the Codigo store is missing or its record can't be parsed.
            codigoGuardado=leeCodigo();
            if(codigoGuardado.length()>0) 
            {
                        System.out.println(codigoGuardado);
                        esperaCodigo=true;
            }
            
            JUEGO_COMPRADO=false;
            
            SMS_MANDADO=0;
            // Miramos cuantas veces hay que mandar el SMS
            try {
                // The SMS store holds a single one-byte record with the count; if the store is
                // missing, opening it with false throws and SMS_MANDADO stays 0.
                rs = RecordStore.openRecordStore("SMS",false);

                byte []registro = new byte[1];
                registro= rs.getRecord(1);                
                SMS_MANDADO=registro[0];
                System.out.println(SMS_MANDADO);
                rs.closeRecordStore();
            
            }catch(Exception e) 
            {
                System.out.println(e.toString());
            }         
         
            // Closes the store if the read failed after it was opened; closing a store that is
            // already closed just throws, and the error is ignored.
            try {rs.closeRecordStore();}catch(Exception e){}
            
                
            Menu menuInicial = new Menu(this);
            Display.getDisplay(this).setCurrent(menuInicial);

            menuInicial = null;
        }
        else Display.getDisplay(this).setCurrent(Current);

        System.gc();
          
       
        // Carga las puntuaciones obtenidas       
        numScores = 0;
        // numScores is zeroed first, so a failed read leaves an empty table.
        leerPuntuaciones();
        
        ultimoNivel=leeNivel();
       
    }
 
    /**
     * Returns the last Codigo record as hex text. The record holds a decimal short;
     * Integer.toHexString widens it to int, so a negative value gives eight digits, whose first
     * four come from sign extension and are cut by substring(4). For example, -1 gives ffffffff
     * and then ffff, while 300 gives 12c unchanged. Any failure, including a value outside the
     * short range, yields an empty string.
     */
    private String leeCodigo() 
    {
       
            try 
            {
                rs=RecordStore.openRecordStore("Codigo",false);
                
                // The record count is used as the ID of the last record.
                int ultim=rs.getNumRecords();
               
                byte []registro = new byte[rs.getRecordSize(ultim)];
                
                registro= rs.getRecord(ultim);
                String cadena;
                rs.closeRecordStore();
                
                cadena=new String(registro);
                
                //Cogemos el valor hexadecimal sin los numeros aleatorios 
                
                short numero = Short.parseShort(cadena);
                
                cadena=Integer.toHexString(numero);
                
                if(cadena.length()>4) cadena=cadena.substring(4);
                
                return cadena;
                
            } catch(Exception e)
            {
                    //Si no existe
                    try {rs.closeRecordStore();}catch(Exception e1){}
                    return ""; 
            }
                   
    }

    /**
     * Stores a level only when it is higher than ultimoNivel. The store is deleted and recreated,
     * so the value is always record 1, where leeNivel reads it. ultimoNivel changes only after
     * addRecord succeeds, so a failed write leaves it as it was.
     */
    protected void guardaNivel(byte nivel) 
    {
        
        if (ultimoNivel>=nivel) return;//Solo guardamos niveles superiores 
            
        try {RecordStore.deleteRecordStore("Nivel");} catch (Exception e){}
        try 
        {
             RecordStore rs = RecordStore.openRecordStore("Nivel",true);
             byte []reg = new byte[1];
                           
             reg[0] = (byte )nivel;
             rs.addRecord(reg,0,1);
             ultimoNivel=nivel;
                           
            rs.closeRecordStore();
         }catch (Exception e){}
      
    }

    
    /**
     * Returns the stored level, or 1 when the store is missing or unreadable, or when its value
     * lies outside 1 to NIVELES; a stored 0 or a negative byte both give 1.
     */
    protected byte leeNivel()
    {
        
        try {rs.closeRecordStore();}catch(Exception e){}
        
        try 
        {
           rs = RecordStore.openRecordStore("Nivel",false);
            byte []reg = new byte[1];
            reg = rs.getRecord(1);
            rs.closeRecordStore();
            if (reg[0]>0 && reg[0]<=NIVELES ) return reg[0];
            else return 1;

        } catch(Exception e)
        {
           return 1;
        }
      
    }
    
    
    /**
     * Records a purchase: rewrites the SMS count one higher and clears the pending code. It then
     * loads the Congelada game and goes through option 0, which resumes that game if the load set
     * enJuego and otherwise shows the notice that no game is saved.
     */
    protected void haCompradoJuego() {
        
        try {
                             
            // Deleting first puts the new count in record 1, where startApp reads it.
            RecordStore.deleteRecordStore("SMS"); //Incrementamos el numero de veces que se ha comprado
                                                  //para saber cuando debemos terminar de enviar SMS
        } catch (Exception e){}      
        try {
             rs = RecordStore.openRecordStore("SMS",true);
             byte []registro = new byte[1];
            
             // SMS_MANDADO is a byte, so the count wraps past 127.
             SMS_MANDADO++;
             
             registro[0]=(byte)SMS_MANDADO;
             
             rs.addRecord(registro,0,registro.length);
                         
             rs.closeRecordStore();
        }catch (Exception e)
        {
             System.out.println("ERROR :"+e.toString());
        }

        try {
            esperaCodigo=false;
            codigoGuardado="";
            
            RecordStore.deleteRecordStore("Codigo");
        } catch (Exception e) {}
               
        leerPartida("Congelada");
        menuPrincipalDone(0);
    }
    
    /**
     * Ranks the finished score, then clears enJuego, so destroyApp won't save this game and option
     * 0 reports that no game is saved.
     */
    protected void gameOver() {
        valorarPuntos();
        enJuego = false;
        System.gc();
    }

    /**
     * Puts the score into the first slot whose value it equals or beats, shifts the lower entries
     * down and drops the fifth. For example, with a table of 900,500,300,0,0 and a score of 500,
     * slot 1 matches, the table becomes 900,500,500,300,0 and posic is 1. A score below all five
     * leaves the table as it was and returns to the menu.
     */
    protected void valorarPuntos() {
        
        boolean enTop=false;
        int posic=4;
        
        int i;  
        for (i = 0; i < 5 ; i++) {
            if (pantallaJuego.puntos < topScores[i]) continue;                   
             
             for (int j = 4; j > i; j--) topScores[j] = topScores[j-1];
                    
             topScores[i] = pantallaJuego.puntos;
             
             posic=i;
             enTop=true;
             
            // Stops at 5, because once the table is full each insert drops the last entry.
            if (numScores < 5) numScores++; 
            break;
        }
        
         // Mostrar la pantalla de records .............
        
        if (pantallaJuego.puntos>=topScores[0]){
            
             // Reached only when the score took slot 0, since an insert at any later slot leaves a
             // higher topScores[0]; a score of 0 on an empty table also lands here. The code is
             // made from 65535 minus the points.
             codigoRanking=codifica(pantallaJuego.puntos,65535);
            
            String cadena2="Para entrar en el Ranking nacional, introduce el código "+
                              codigoRanking+" en http://juegos.jugalandia.example"+
                              "\nEs totalmente gratis !!!";
                          
            // The last argument is the table position, as with posic in the branch below.
            pantallaNombre escribe = new pantallaNombre(this, "Nuevo Record!", cadena2,0);
            Display.getDisplay(this).setCurrent(escribe);
           
        } else if (enTop){
            pantallaNombre escribe = new pantallaNombre(this, "Top 5", "",posic);
            Display.getDisplay(this).setCurrent(escribe);
           
        } else 
            menuInicial(); 
        
    }

    protected void pauseApp() {
    }

    /**
     * Rebuilds the Puntuaciones store from scratch. Record 1 is numScores; for entry i, a score
     * record and a name record follow at IDs 2+2i and 3+2i, which is the layout leerPuntuaciones
     * reads back. The ranking code goes as a single record into its own CPuntos store.
     */
    protected void escribirPuntuaciones() {
        try {RecordStore.deleteRecordStore("Puntuaciones");} catch (Exception e){}
        
        try {
            rs = RecordStore.openRecordStore("Puntuaciones",true);           
            escribeShortRecord(rs, numScores);
            
            for (int i = 0; i < numScores ; i++) {
            
                escribeShortRecord(rs, topScores[i]);
                            
                byte []reg = new byte[campeones[i].length()];
                reg = campeones[i].getBytes();
                rs.addRecord(reg,0,reg.length);        
            }
            rs.closeRecordStore();
        }catch (Exception e){}
  
        try {rs.closeRecordStore();}catch(Exception e){}
        
        // Guarda el código del ultimo ranking realizado
        
        try {RecordStore.deleteRecordStore("CPuntos");} catch (Exception e){}
        
        
        try {
            rs = RecordStore.openRecordStore("CPuntos",true);
            
            byte []reg = new byte[codigoRanking.length()];
            reg = codigoRanking.getBytes();
                            
            rs.addRecord(reg,0,reg.length);     
            rs.closeRecordStore();         
        }catch (Exception e){}
        
        try{rs.closeRecordStore();}catch (Exception ex){}  
    }

    /**
     * Any error while reading the table resets all five entries, so a partly read table is never
     * kept. The ranking code is read separately, so it survives a failed table read and becomes
     * empty only when its own read fails.
     */
    protected void leerPuntuaciones() {
 
        try {rs.closeRecordStore();}catch(Exception e){}
        
        try {
            rs = RecordStore.openRecordStore("Puntuaciones",false);
            numScores = (byte )leeShortRecord(rs, 1);
            
            for (int i = 0; i <  numScores; i++) {
            
                // With two records per entry, entry 0 sits at records 2 and 3, and entry 1 at
                // records 4 and 5.
                topScores[i] = leeShortRecord(rs, 2 + i * 2);
                byte []registro = new byte[rs.getRecordSize(3 + i * 2)];
                registro = rs.getRecord(3 + i * 2);
                campeones[i] = new String(registro);
            }
            rs.closeRecordStore();
        }catch(Exception e) {
            topScores[0]=0; topScores[1]=0; topScores[2]=0; topScores[3]=0; topScores[4]=0;
            campeones[0]=""; campeones[1]="";campeones[2]="";campeones[3]="";campeones[4]=""; 
            numScores=0;
            
        }
        
        
        //Lee el código del último ranking realizado por el jugador
        
        try {
            rs = RecordStore.openRecordStore("CPuntos",false);
                       
            byte []registro = new byte[rs.getRecordSize(1)];
            registro = rs.getRecord(1);
            codigoRanking = new String(registro);
            rs.closeRecordStore();
            
        }catch (Exception e)
        {  
            codigoRanking="";
               
        }
        
        try{rs.closeRecordStore();}catch (Exception ex){}  
        
       System.gc(); 
        
    }
  
    /**
     * Restores a game from the named store, with the level in record 1, lives in record 2 and
     * points in record 3. On success the screen is set up, placed at that level and started, and
     * enJuego is set; a missing store leaves enJuego false. escribirPartida saves
     * puntosInicioNivel as the points, so a resumed game gets back the score from the start of its
     * level.
     */
    protected void leerPartida(String nombreRegistro) {

        try {rs.closeRecordStore();}catch(Exception e){}
        
        try {
            rs = RecordStore.openRecordStore(nombreRegistro,false);

            pantallaJuego.nivelActual = (short )leeShortRecord(rs, 1);
            
            Pantalla.vidasRestantes = (short )leeShortRecord(rs, 2);
            pantallaJuego.puntos = leeShortRecord(rs, 3);            
            
            pantallaJuego.inicializarDatos();
            pantallaJuego.comienzaNivel(pantallaJuego.nivelActual);
            pantallaJuego.start();
            enJuego = true;
            rs.closeRecordStore();
        }catch(Exception e) {
            enJuego = false;
        }
        try {rs.closeRecordStore();}catch(Exception e){}
        System.gc();
    }

    /**
     * Parses a record that holds decimal text; a missing record or text that isn't an int gives 0.
     */
    protected int leeShortRecord(RecordStore rs, int numeroRegistro) {
               
        try {
            byte []registro = new byte[rs.getRecordSize(numeroRegistro)];
            registro = rs.getRecord(numeroRegistro);
            String cadena = new String(registro);
            
            return Integer.parseInt(cadena);
              
        } catch (Exception e)
        {
            
            return 0;
        }
        
    }

    /**
     * Appends the value as decimal text in a new record, so the order of writes sets the record
     * IDs the readers expect; errors are only printed.
     */
    protected void escribeShortRecord(RecordStore rs, int valor) {
              
        try {            
            String cadena= Integer.toString(valor);
            
            byte [] reg = new byte[cadena.length()];
            
            reg= cadena.getBytes();
            
            rs.addRecord(reg, 0, reg.length);

        } catch(Exception e) {
            System.out.println(e.toString());
        }
        
    }

    /**
     * Saves the level, the lives and the points from the start of the level in records 1 to 3,
     * replacing any earlier store of that name. Nothing is written when no lives remain, so an
     * earlier save of that name is kept.
     */
    protected void escribirPartida(String nombreRegistro) {

        
        if(Pantalla.vidasRestantes<=0) return; //No guardamos un juego que se haya acabado

        try {RecordStore.deleteRecordStore(nombreRegistro);} catch (Exception e){}
        
        try {
            rs = RecordStore.openRecordStore(nombreRegistro,true);

            escribeShortRecord(rs, pantallaJuego.nivelActual);
            escribeShortRecord(rs, Pantalla.vidasRestantes);
            escribeShortRecord(rs, pantallaJuego.puntosInicioNivel);
            
            rs.closeRecordStore();
        }catch (Exception e){}

        try{rs.closeRecordStore();}catch (Exception ex){}
        
    }

    /**
     * Saving only a game in progress, and deleting Partida otherwise, means the next start resumes
     * only games that were not yet over.
     */
    protected void destroyApp(boolean forzar) throws MIDletStateChangeException {
       
        if (enJuego && Pantalla.vidasRestantes > 0) escribirPartida("Partida");
        else try {RecordStore.deleteRecordStore("Partida");} catch (Exception e){}
    }

    protected void menuInicial() {
        Display.getDisplay(this).setCurrent(new Menu(this));
    }

    /**
     * Option codes: -1 menu, 0 continue, 1 new game, 2 level list, 3 score table, 4 exit, 5 and 6
     * the ActivarNiveles screens, 10 to 12 text pages, and 20 or more a chosen level. The checks
     * are separate ifs, and only options 0 and 1 return early; since no code matches two checks,
     * each call runs at most one action.
     */
    protected void menuPrincipalDone(int opcion) {
        
        if (opcion == -1) menuInicial();
        

        //........................................................
        // continua el juego
        if (opcion == 0 && !enJuego) {
            VentanaTexto aviso = new VentanaTexto(this, "Atención", "No hay ninguna partida grabada",0);
            Display.getDisplay(this).setCurrent(aviso);
        }
       

        if (opcion == 0 && enJuego) {
                // The banner is set before repaint, so the first frame of the game screen includes
                // it.
                pantallaJuego.letrero.activar(60, "PARA CONTINUAR PULSA UNA TECLA");
                pantallaJuego.estadoPartida = 0;
                pantallaJuego.repaint();
                Display.getDisplay(this).setCurrent(pantallaJuego);
              
            return;
        }
        
        if (opcion == 1) {
            pantallaJuego.inicializarPartida();
            Display.getDisplay(this).setCurrent(pantallaJuego);
            pantallaJuego.start();
            enJuego = true; 
            
            return;
        }
        
        //...................................................
        // Seleccionar nivel
        if(opcion == 2) {
            MenuPrincipal menuPrincipal = new MenuPrincipal(this,20);
            
            // Lists levels 1 to ultimoNivel in order; option codes 20 and up start level
            // opcion-19.
            for (int i = 1; i <= ultimoNivel; i++) menuPrincipal.append("Nivel " + i,null);
                    
            Display.getDisplay(this).setCurrent(menuPrincipal);
            menuPrincipal = null;
                   
        }
       
        //.................................................
        // Ver top score
        
        if (opcion == 3) {
            String cadena = "";
            
            if (numScores > 0) {
                
                for (int i = 0; i < numScores ; i++) {
                        
                        cadena = cadena
                            +(i + 1) + ": "
                            + campeones[i] + "\n"
                            + topScores[i] + " puntos.\n";
                            
                // Only the first entry shows the ranking code, since only a score that takes slot
                // 0 produces one.
                if(i==0) cadena += "Código: "
                           + codigoRanking + "\n\n"; 
                        else cadena+="\n";  
                        
                }
            
            }else{
                cadena = "\nNo hay ningún record registrado.";
            }
            VentanaTexto pantallaTop5 = new VentanaTexto(this, "Puntuaciones máximas", cadena,0);
            
            Display.getDisplay(this).setCurrent(pantallaTop5);
        }
        
        if (opcion == 4) {                   
            exitRequest();  // graba el juego
        }
        
        //......................................................
        //Muestra el menú de ampliación del juego
        
        if (opcion == 5)
        {
             ActivarNiveles activar = new ActivarNiveles(this,true);
             Display.getDisplay(this).setCurrent(activar);   
        }
        
        //Comprobar el código para ver si podemos hacer algo 
        if (opcion == 6) 
        {
             ActivarNiveles activar = new ActivarNiveles(this);
             Display.getDisplay(this).setCurrent(activar);
        }
        
        //............................................................
        // muestra el objetivo
        if (opcion == 10) {
            VentanaTexto objetivo = new VentanaTexto(this, "Objetivo", "Tienes que destruir " +
                "todas las bolas que aparecen en pantalla sin que éstas "+
                "te toquen. Cuando alcances una bola, ésta se rompe en "+
                "bolas más pequeñas. Si recoges los objetos que "+
                "aparecerán en la pantalla, obtendrás puntos, "+
                "armas o vidas extra.", 1);
            Display.getDisplay(this).setCurrent(objetivo);
        }
        //................................................................
        //  muestra las instrucciones
        if (opcion == 11) {
            VentanaTexto objetivo = new VentanaTexto(this, "Instrucciones", 
                "4 - Izquierda\n"+
                "5 - Disparo\n"+
                "6 - Derecha\n"+
                "2 - Subir escalera\n"+
                "8 - Bajar escalera\n"+
                "Soft key - Pausa", 1);
            Display.getDisplay(this).setCurrent(objetivo);
        }
        
        //..........................................................
        // Muestra los datos de esta versión
        if (opcion == 12) {
            VentanaTexto objetivo = new VentanaTexto(this, "Jugalandia.example",
                "Breakball para Nokia 3510i\n"+
                "Producido por Jugalandia\n"+
                "(www.jugalandia.example)\n"+
                "(c)Junio-2003", 1);
            
            Display.getDisplay(this).setCurrent(objetivo);  
        }
        
        // Empieza el juego en un nivel determinado
        if (opcion >= 20) {            
            // Option 20 starts level 1, 21 starts level 2 and so on, with the score at 0 and 3
            // lives; the setup steps run in the same order as in leerPartida.
            pantallaJuego.puntos = 0;
            Pantalla.vidasRestantes = 3;

            pantallaJuego.inicializarDatos();
            pantallaJuego.comienzaNivel( opcion-19);
            Display.getDisplay(this).setCurrent(pantallaJuego);
            pantallaJuego.start();
            enJuego = true;
        }
    }

    /**
     * Runs the same save step as a platform shutdown, then tells the platform the MIDlet is done;
     * if destroyApp throws, notifyDestroyed is skipped.
     */
    void exitRequest() {
        try {
            destroyApp(false);
            notifyDestroyed();
        } catch (Exception e) {
        }
    }

/**
 * Esta es la función que nos devuelve el código con el que el usuario puede jugar al ranking
 * 
 * 1º Alteramos la información
 * 2º Vamos convirtiéndola en HEXADECIMAL
 * 3º Comprobamos cuanto suman los 16 bits
 * 4º Según la suma la transformamos en un número de forma que nos de caracteres en minúscula
 * 
 * **/    
    
    private String codifica(int numero, int base)
    {

      // The code starts from base minus the score; for example, 65535-1000 = 64535, which is fc17
      // in hex.
      int codigo= base-numero;
      Random aleatorio=new Random();
        
        String cadena=Integer.toHexString(codigo);
        
        String cadena2="";
     
        int suma=2;
        char caracter;
        
        // Each hex digit is followed by a random filler letter, so fc17 becomes f?c?1?7?, where
        // each ? is a letter from g to v.
        for (int i=0; i<cadena.length();i++)
        {
            cadena2+=""+cadena.charAt(i);
           
            byte octeto=(byte)aleatorio.nextInt();
                        
            // Masking keeps the low four bits even of a negative byte, giving 0 to 15, so the
            // filler is one of the 16 letters g to v, none of which is a hex digit.
            octeto = (byte)(octeto & 0x000F);
            caracter = (char)(octeto+'g');
            //Añadimos uno de los números hexadecimal alterados
            cadena2+= ""+caracter;
            
            // The sum starts at 2 and adds the character codes of each digit and of its filler.
            suma+= (int)cadena.charAt(i)+(int)caracter;
        }
                
        suma&=0xffff;
        
         caracter = (char)(suma);
         // Scales the sum onto a to z: a sum of 800 gives 800*25/65535 = 0, which is letter a, and
         // a sum of 2622 gives 1, which is letter b.
         caracter = (char)(((caracter*25)/65535)+'a');
        
         // The check letter comes first, then the digits with their fillers.
         cadena=caracter+""+cadena2;
        
        return cadena;
         
    }
    
}
