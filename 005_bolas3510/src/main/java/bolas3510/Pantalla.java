package bolas3510;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//Pantalla del videojuego
public class Pantalla extends Canvas implements Runnable, Constantes {

    Breakball midlet;

    Thread currentThread;

    long startTime;
    long timeTaken;

    private volatile Thread animationThread = null;
    /**
     * At 70 ms per tick the game runs at about 14 ticks per second.
     */
    private final int MILLIS_PER_TICK = 70;

    byte estadoPartida;
    
    int puntos;
    byte ronda;
    byte segundos;
    int puntosInicioNivel;
    
    byte temporizaSegundos;
    
    boolean paintStatusFirst;

    //Fondo del juego, niveles, plataformas
    Fondo fondo;
    //Las plataformas
    Plataforma[] plataformas;
    byte numPlataformas;
    //La imagen de la escalera
    Image imagenEscalera;
    //Las escaleras
    byte numEscaleras;
    Escalera[] escaleras;

    //Las bolas
    Bola[] bola;
    //El numero de bolas actual
    byte numBolas;
    //Las imagenes de las bolas
    Image[] imagenBola;
    //Las imagenes de las fuentes
    Image fuentes;
    Image fuentesP;
    Font fuente;

    //Para mostrar texto
    Texto letrero;

    //El jugador
    Pepet jugador;
    //Vidas del jugador
    public static short vidasRestantes;
    //Las dos balas (como mucho puede haber dos en pantalla a la vez)
    Bala[] bala;
    //Imagen de la bala
    Image imagenBala;
    //La cuerda
    Cuerda cuerda;
    //Imagen cuerda
    Image imagenCuerda;
    //Las cuerdas
    public static short cuerdasDisponibles;

    //Objetos vidas,cuerdas,dinero
    Objeto objeto;
    //Imagen de las vidas, cuerdas, y dinero
    Image[] imagenObjetos;
    //Datos del nivel cargado
    byte[] nivel;
    short nivelActual;

    //Constructor
    public Pantalla(Breakball tmidlet) {
        //Guardar el midlet para entrar en el futuro en el menu principal
        midlet = tmidlet;

        //Cargar la fuente
        fuente = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

        //Crear todos los objetos
        try {
            //Crear el fondo
            fondo = new Fondo(0xBFBFFF);
            Image arrayPuntos = Image.createImage("/puntos.png");
            fondo.g.drawImage(arrayPuntos, 50, 3, Graphics.LEFT | Graphics.TOP);
            Image arrayNivel = Image.createImage("/nivel.png");
            fondo.g.drawImage(arrayNivel, 73, 18, Graphics.LEFT | Graphics.TOP);
            escribe(fondo.g, (byte) 39, (byte) 3, new String() + nivelActual);


            //Crear el jugador
            Image arrayProta = Image.createImage("/player.png");
            jugador = new Pepet(this, arrayProta, (short) 42, (short) 64, (short) 90, (short) 15);
            //Inicializar la vida
            vidasRestantes = 3;

            //Imagenes para los objetos
            imagenObjetos = new Image[3];
            imagenObjetos[0] = Image.createImage("/corazon.png");
            imagenObjetos[1] = Image.createImage("/cuerda.png");
            imagenObjetos[2] = Image.createImage("/moneda.png");
            //El objeto que aparece en el juego
            objeto = new Objeto(this, imagenObjetos);

            //Imagen de las escaleras
            imagenEscalera = Image.createImage("/escalera.png");

            //Imagen de las balas
            imagenBala = Image.createImage("/bala.png");
            //Inicializar los dos objetos bala
            bala = new Bala[2];
            bala[0] = new Bala(this, imagenBala, (short) 0, (short) 0, (short) 3, (short) 5);
            bala[1] = new Bala(this, imagenBala, (short) 0, (short) 0, (short) 3, (short) 5);

            //Imagen de la cuerda
            imagenCuerda = Image.createImage("/lapa.png");
            //Inicializar la cuerda
            cuerda = new Cuerda(this, imagenCuerda, (short) 0, (short) 0, (short) 5, (short) 2);

            //Inicializar las bolas,
            bola = new Bola[16];
            // All 16 balls are created here and reused through activar, so splitting never
            // allocates during play.
            for (int i = 0; i < 16; i++) {
                bola[i] = new Bola(this, (short) 128, (short) 128);
            }

            //Letra grande de las puntuaciones
            fuentesP = Image.createImage("/fuentesP.png");

            //El letrero
            letrero = new Texto((short) 26, (short) 8, (short) 8);
        } catch (Exception e) {
            // A failing image load skips every later assignment in this block and leaves those
            // fields null.
            System.out.println("Error creando");
            System.out.println(e.toString());
        }
    }

    //Inicializar los datos antes de cambiar de nivel o de perder una vida
    protected void inicializarDatos() {
        //Volver a generar las vidas
        objeto.estado = 0;

        //Balas al principio fuera de pantalla
        bala[0].stop();
        bala[1].stop();
        bala[0].disparada = false;
        bala[1].disparada = false;

        //Cuerda al principio fuera de pantalla
        cuerda.stop();

        //El jugador ha comenzado un nuevo nivel
        jugador.x = 42;
        jugador.y = 65;
        jugador.incremento = 0;
        jugador.incrementoY = 0;
        jugador.indiceSecuencia = 0;
        jugador.secuencia = jugador.secuenciaDerecha;
        cuerda.estado = 0;

        ronda = 0;
        // 100 / 70 is 1, so the first second ends on the first counted tick. Later seconds use 300
        // / 70 = 4. Counting happens only on even ticks, so such a second lasts 8 ticks, at least
        // 560 ms.
        temporizaSegundos = (byte) (100 / MILLIS_PER_TICK);
        segundos = 0;

        System.gc();
    }

    //Inicializar una nueva partida
    protected void inicializarPartida() {
        System.gc();

        //El numero de puntos inicial
        puntos = 0;

        //Inicializar ganancias
        vidasRestantes = 3;

        inicializarDatos();

        //Comenzar el nivel 1
        comienzaNivel(1);
    }

    //Restaurar la animacion tras ponerse y volver a ver de nuevo el juego
    protected void restaurarAnimacion() {
        jugador.start();
        // Only active balls restart. pausarAnimacion stops all 16, so inactive ones stay stopped.
        for (int i = 0; i < numBolas; i++) {
            bola[i].start();
        }
        //Restaurar el objeto
        objeto.start();

        //Reanudar las balas
        bala[0].start();
        bala[1].start();
    }

    //Pausar la animacion para volver despues a menu principal en Nivel finalizado o perder vida
    protected void pausarAnimacion() {
        jugador.stop();
        for (int i = 0; i < 16; i++) {
            bola[i].stop();
        }
        objeto.stop();
        bala[0].stop();
        bala[1].stop();
    }


    //Comenzar el nivel
    protected void comienzaNivel(int nivel) {
        //Limpiar el fondo
        fondo.reset(0xBFBFFF, (short) 128, (short) 128);

        //Guardar el nivel y los puntos al inicio del nivel
        nivelActual = (short)nivel;

        //Cargar las imagenes
        try {
            Image fondos = Image.createImage("/fondo.png");
            fondo.g.drawImage(fondos, 0, 0, Graphics.LEFT | Graphics.TOP);

            // imagenBola is indexed by size minus 1: 0 small, 1 medium, 2 large.
            imagenBola = new Image[3];
            imagenBola[2] = Image.createImage("/bolaG.png");
            imagenBola[1] = Image.createImage("/bolaM.png");
            imagenBola[0] = Image.createImage("/bolaP.png");

            System.gc();
        } catch (Exception e) {
            System.out.println("FALLO AQUI " + e.toString());
        }

        //Dibujar el nivel
        cargarNivel(nivel);

        System.gc();

        //Guardar el nivel actual y los puntos al inicio del mismo
        nivelActual = (short)nivel;
        puntosInicioNivel = puntos;

        //El estado de la partida 0 da posibilidad de cambiar opciones e indicar tecla
        estadoPartida = 0;
        // By precedence 64 - 8 / 2 is 60, the value other calls pass directly.
        letrero.activar(64 - 8 / 2, "PULSA UNA TECLA PARA EMPEZAR");

        //Cuerdas al principio disponibles segun indique el nivel
        cuerdasDisponibles = (short) this.nivel[0];

        //Sumador en el array
        int contador = 1;

        //El numero de bolas indicado por el nivel
        numBolas = this.nivel[contador++];

        //Inicializar las bolas fuera de pantalla, y ninguna eliminada
        for (int i = 0; i < 16; i++) {
            bola[i].stop();
        }
        for (int i = 0; i < numBolas; i++) {
            // Ball bytes are x in 10 px units, y in 5 px units, size 1 to 3, and factor. For
            // example, bytes 3, 2, 2, 4 put an 11 px bolaM ball at 30, 10. The ball count must not
            // exceed 16.
            short x = (short)(this.nivel[contador++] * 10);
            short y = (short)(this.nivel[contador++] * 5);
            //Guardar el tamano
            short tam = (short)this.nivel[contador++];
            short factor = (short)this.nivel[contador++];
            short XY = 17;
            if (tam == 1) {
                XY = 6;
            } else if (tam == 2) {
                XY = 11;
            }

            //Crear la bola
            bola[i].activar(imagenBola[tam-1],x, y, XY, XY, factor, (short) 10, tam);
        }

        //Obtener el numero de plataformas indicadas por el nivel
        numPlataformas = (byte)(this.nivel[contador++]+1);
        plataformas = new Plataforma[numPlataformas];

        //Inicializar el suelo
        plataformas[0] = new Plataforma((short) 0, (short) 80, (short) 127);
        plataformas[0].y2 *= 2;

        //Dibujar el suelo
        fondo.g.setColor(0x00FF00);
        fondo.g.drawLine(0, 79, 120, 79);

        //Crear las plataformas
        try {
            Image arrayPlataforma = Image.createImage("/plataf.png");
            for (int i = 1; i < numPlataformas; i++) {
                // Platform bytes are x and width in 10 px units, and y in 5 px units.
                plataformas[i] = new Plataforma((short)(this.nivel[contador++]*10), (short)(this.nivel[contador++]*5), (short)(this.nivel[contador++] * 10));

                fondo.repetirHorizontal(arrayPlataforma, plataformas[i].x, plataformas[i].y, (short) 10, (short) 5, plataformas[i].anchoPlataforma);
            }
        } catch (Exception e) { }

        //Crear las escaleras
        numEscaleras = this.nivel[contador++];
        if (numEscaleras > 0) {
            escaleras = new Escalera[numEscaleras];
            for (int i = 0; i < numEscaleras; i++) {
                escaleras[i] = new Escalera((short)(this.nivel[contador++]*10), (short)(this.nivel[contador++]*5), (short)(this.nivel[contador++]*5));

                fondo.repetirVertical(imagenEscalera, escaleras[i].x, escaleras[i].y, escaleras[i].y2 - escaleras[i].y, (short) 10, (short) 5);
            }
        }

        paintStatusFirst = true;
        System.gc();
    }

    //Metodo paint, donde realizamos todo el dibujado
    public void paint(Graphics g) {
        // The frame, lives and level are drawn only on the first paint after comienzaNivel, so
        // they change on screen only when a level starts or restarts.
        if (paintStatusFirst == true) {
            paintFondo(g);
            paintStatusFirst = false;
        }

        //Saltamos del recuadro del juego al area de juego
        g.setClip(4, 4, 120, 80);
        // From here on, coordinates, including later clips, are relative to the play area's corner
        // at 4, 4.
        g.translate(4, 4);


        fondo.dibuja(g);


        //Mostrar el tiempo que queda por si queremos hacer otro tipo de niveles de tiempo
        g.setColor(0xFF0000);
        if (segundos > 0) {
            g.drawLine(0,0,segundos, 0);
        }

        if (cuerdasDisponibles>0) {
            escribe(g, (byte) 26, (byte) 105, "x" + Integer.toString(cuerdasDisponibles));
        }

        //Mostrar puntos
        if (puntos < 0) {
            // Each FIRE press costs a point, so the score can go negative. It is clamped here
            // before drawing.
            puntos = 0;
        }
        // In translated coordinates this reaches the status area, so the score box at 86, 93 lands
        // at 90, 97 on screen.
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        // The status area is not redrawn each frame, so the old score is blacked out before the
        // new digits go on top.
        g.fillRect(86,93,32,7);
        escribe(g, (byte) 86, (byte) 93, Integer.toString(puntos));

        //Saltamos del recuadro del juego al area de juego
        g.setClip(0, 0, 120, 80);
        
        //Dibuja las bolas
        for (int i = 0; i < numBolas; i++) {
            bola[i].dibuja(g);
        }

        //Dibujar las balas
        bala[0].dibuja(g);
        bala[1].dibuja(g);

        //Dibujar la cuerda
        if (cuerda.estado > 0) {
            cuerda.dibuja(g);
        }

        //Dibujar el objeto vida (si hay algun objeto)
        if (objeto.estado > 0) {
            objeto.dibuja(g);
        }

        //Dibujar el jugador
        jugador.dibuja(g);
        
        g.setColor(0xFF0000);
        if (segundos > 0) {
            g.drawLine(0,0,segundos, 0);
            g.drawLine(0,1,segundos, 1);
        }

        if (estadoPartida != 1) {
            //mostrar letrero
            letrero.dibuja(g);
        }
        else {
            // While playing, the player animation advances once per paint, so it follows the
            // repaint rate rather than the tick.
            jugador.anima();
        }

    }

    //Escribir con la fuente del juego
    private void escribe(Graphics g, byte x, byte y, String cadena) {
        byte xL = x;
        byte caracter = 0;
        try {
            for (int i = 0; i < cadena.length(); i++) {
                //Encontramos la letra
                caracter = (byte) cadena.charAt(i);
                // Glyphs in fuentesP are 5 px wide. The clip shows one cell and the image is
                // shifted left 5 px per digit, so '7' (code 55) is drawn 35 px left. 'x' uses the
                // cell after '9'. The clip is left on the last glyph, so callers reset it
                // afterwards.
                g.setClip(xL, y, 5, 7);
                //Escribir la letra usando el caracter
                if (caracter == 'x')
                    g.drawImage(fuentesP, xL - 5 * 10, y, Graphics.LEFT | Graphics.TOP);
                else
                    g.drawImage(fuentesP, xL - 5 * (caracter - 48), y, Graphics.LEFT | Graphics.TOP);
                // Glyphs advance 6 px, leaving a 1 px gap.
                xL += 6;
            }
        } catch (Exception e) {
        }
    }
    

    public void run() {
        //Esperar el tiempo de milisegundos definidos por MILLIS_PER_TICK para cambiar de fotograma
        //de esta manera se puede asegurar el mismo tiempo en todos los moviles

        //Guardar el thread actual en una variable para acceder a este codigo (pausa, parada, etc)
        currentThread = Thread.currentThread();

        try {
            // The loop runs only while this thread is the current animationThread. stop() nulls
            // the field and start() replaces it, so an older thread leaves at its next check,
            // after at most one more tick and wait.
            while (Thread.currentThread() == animationThread) {
                //Tiempo inicial
                startTime = System.currentTimeMillis();
                System.gc();

                //Si se esta jugando
                if (estadoPartida == 1) {
                    // Ball hits are handled on even ticks and player collisions on odd ones, which
                    // halves the checks per tick.
                    if (ronda == 0) {
                        //Impactos de las balas en las bolas
                        compruebaImpactos();
                        //Comprobar si ya no hay bolas (bola a 0)
                        if (numBolas == 0) {
                            estadoPartida = 5;
                        }

                        //Si toca un segundo, descontar uno a los segundos totales
                        if (segundos > 0) {
                            temporizaSegundos--;
                            if (temporizaSegundos == 0) {
                                temporizaSegundos = (byte) (300 / MILLIS_PER_TICK);
                                segundos--;
                            }
                        }
                    }

                    //En otro frame
                    if (ronda == 1) {
                        //Colision de las bolas con el jugador
                        compruebaTocado();

                        //Generar un objeto si es necesario
                        if (objeto.estado == 0) {
                            objeto.generacionAleatoria();
                        }
                    }
                }

                //Nivel superado y repintado del letrero
                if (estadoPartida == 5) {
                    pausarAnimacion();
                    letrero.activar(64 - 8 / 2, "NIVEL " + Integer.toString(nivelActual) + " SUPERADO        " + Integer.toString(puntos) + " PUNTOS");
                    estadoPartida = 6;
                }

                //Alternar la ronda entre 0 y 1
                ronda++;
                if (ronda == 2)
                    ronda = 0;

                //Repintar
                repaint();
                //Cerrar el tiempo de vuelta
                timeTaken = System.currentTimeMillis() - startTime;
                //Si hay tiempo de sobra esperar para mantener la frecuencia de bolas y disparos
                if (timeTaken < MILLIS_PER_TICK) {
                    // wait() needs this object's monitor. Without the synchronized block it throws
                    // IllegalMonitorStateException, and the catch below would end the game loop. A
                    // tick slower than 70 ms skips the wait entirely.
                    synchronized (this) {
                        wait(MILLIS_PER_TICK - timeTaken);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    //Iniciar el thread del juego
    void start() {
        // Each call starts a new thread, and any older one leaves on its next loop check.
        animationThread = new Thread(this);
        animationThread.start();
    }

    //Parar el thread poniendo la variable animationThread a null para revisar e interrumpir
    void stop() {
        // The thread is not interrupted. One inside wait finishes it, at most 70 ms, before
        // exiting.
        animationThread = null;

    }

    //Comprobar si ha sido alcanzado por las bolas
    protected boolean compruebaTocado() {
        for (int i = 0; i < numBolas; i++) {
            //Centro de la bola y su borde derecho
            int desX = bola[i].x + bola[i].radio;
            int derechaX = desX+ bola[i].radio;
            int desY = bola[i].y + bola[i].radio;
            //Posicion del jugador respecto al centro de la bola
            int x1 = jugador.x - desX + 3;
            int x2 = x1 + 9 - 3;
            int y1 = jugador.y - desY;
            int y2 = y1 + 15;
            // A hit needs the ball's center row between the player's top and foot. Player points x
            // + 2 or x + 5 must then fall within the ball's span from x to x + 2 * radio.
            if (jugador.y <= desY && jugador.y + jugador.yPie >= desY) {
                if ((jugador.x + 2 <= derechaX && bola[i].x <= jugador.x + 2) || (jugador.x + 5 <= derechaX && jugador.x + 5 >= bola[i].x))  {
                    // Only the first ball touching the player counts.
                    vidaMenos();
                    return true;
                }
            }
            //Punto superior del jugador
            if (bola[i].puntoInterior(jugador.x + 3, jugador.y)) {
                vidaMenos();
                return true;
            }
        }
        return false;
    }

    //Perder una vida
    protected void vidaMenos() {
        pausarAnimacion();

        vidasRestantes--;

        // Lives reaching 0 gives state 3. Otherwise state 2 replays the current level on the next
        // key.
        if (vidasRestantes > 0) {
            estadoPartida = 2;
            letrero.activar(64 - 8 / 2, "TE QUEDAN " + vidasRestantes + " VIDAS");
        } else {
            estadoPartida = 3;
            letrero.activar(64 - 8 / 2, "HAS PERDIDO");
        }
    }

    //Revisa el array de balas para comprobar si una bala ha impactado
    protected void compruebaImpactos() {
        //La ultima bola (facilita el intercambio de objetos)
        Bola auxiliar;

        for (int i = 0; i < numBolas; i++) {
            //Comprobar si hay impactos        
            if (bola[i].impactada) {
                if (bola[i].tamano == 1) {
                    //Bola impactada de menor tamano, se desactiva e intercambia para quedar al final
                    numBolas--;
                    bola[i].desactivar();
                    // Active balls always occupy indexes below numBolas. A hit small ball is
                    // swapped with the last active one, so loops bounded by numBolas skip it
                    // without shifting the array.
                    auxiliar = bola[numBolas];
                    bola[numBolas] = bola[i];
                    bola[i] = auxiliar;
                    auxiliar = null;

                    puntos += 30;
                    // Only one hit is handled per call. Any other hit ball waits for the next even
                    // tick.
                    return;
                } else {
                    // This is the index of the next smaller image: size 3 gives imagenBola[1] and
                    // size 2 gives imagenBola[0].
                    byte tam = (byte)(bola[i].tamano-2);
                    //Bola de mediano o grande tamano, fraccionar en dos bolas, una se sustituye sobre si misma, y la otra a la ultima
                    if (bola[i].tamano == 2) {
                        bola[i].activar(imagenBola[tam], bola[i].x, bola[i].y, (short) 6, (short) 6, (short) -1, bola[i].factor, 1);
                        // The second half reuses the first inactive slot, bola[numBolas]. This
                        // needs numBolas below 16, the fixed array length.
                        bola[numBolas].activar(imagenBola[tam],(short) (bola[i].x + 6), bola[i].y, (short) 6, (short) 6, (short)1, bola[i].factor, 1);

                        //Saltar un poco hacia arriba
                        bola[i].xVirtual = -5;
                        // Integer division: a factor of 5 lifts y0 by 5, and a factor above 25
                        // lifts it by 0. A factor of 0 throws, which ends the game loop.
                        bola[i].y0 -= 25 / bola[i].factor;
                        bola[numBolas].xVirtual = -5;
                        bola[numBolas].y0 -= 25 / bola[numBolas].factor;

                        //Comenzar la bola nueva
                        bola[numBolas].start();

                        //Desplazar el total de bolas al siguiente indice
                        numBolas++;

                        puntos += 20;
                        return;
                    }
                    if (bola[i].tamano == 3) {
                        bola[i].activar(imagenBola[tam], bola[i].x, bola[i].y, (short) 11, (short) 11, (short) -1, bola[i].factor, 2);
                        bola[numBolas].activar(imagenBola[tam],(short) (bola[i].x + 8), bola[i].y, (short) 11, (short) 11, (short)1, bola[i].factor, 2);

                        //Saltar un poco hacia arriba
                        bola[i].xVirtual = -5;
                        bola[i].y0 -= 25 / bola[i].factor;
                        bola[numBolas].xVirtual = -5;
                        bola[numBolas].y0 -= 25 / bola[numBolas].factor;

                        //Comenzar la bola nueva
                        bola[numBolas].start();

                        //Desplazar el total de bolas al siguiente indice
                        numBolas++;

                        puntos += 10;
                        return;
                    }
                }
            }
        }
    }

    //Carga el nivel indicado leyendolo del archivo de niveles
    protected void cargarNivel(int nivel) {
        //Puntero donde nos encontramos
        int contador = 0;
        //Cadena
        byte[] cadena = new byte[0];
        try {

            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/niveles.mov"));
            // Records are read in order and only the last one is kept, so nivel 3 reads records 1
            // to 3. With nivel 0 or below, the empty array is stored.
            while (contador < nivel) {
                //Primero leer el primer byte y con el el tamano del siguiente nivel
                int numBytes = dis.readByte();
                //Leer tantos bytes como indica lo anterior
                cadena = new byte[numBytes];
                dis.readFully(cadena);
                contador++;
            }
            
            //Cerramos el archivo
            this.nivel=cadena;
            dis.close();

        } catch (Exception e) { }
    }

    /**
     * The states are 0 waiting for a key, 1 playing, 2 life lost, 3 game lost, 5 level just
     * cleared, 6 level cleared banner and 7 game finished.
     */
    protected void keyPressed(int tecla) {
        int gameAction = getGameAction(tecla);

        //Estados de la partida, si se esta en un estado inicial se avisa al jugador
        //se deja continuar el juego
        if (estadoPartida == 0) {
            estadoPartida = 1;
            letrero.quitar();
            restaurarAnimacion();
            return;
        }

        //Si se acabo una ronda se espera hasta que se muestre y se pulse
        if (estadoPartida == 2) {
            letrero.quitar();
            inicializarDatos();
            //Sigue el nivel del que estaba
            comienzaNivel(nivelActual);
        }

        //Si esta mostrando el letrero y no ha sido pasado no se quita
        if (estadoPartida == 7) {
            //Es ultimo nivel se produce el fin del juego
            if (letrero.haPasado) {
                letrero.quitar();
                midlet.gameOver();
            }
        }
        //Si has perdido
        if (estadoPartida == 3) {
            //Se guarda el nivel y se produce el fin del juego
            if (letrero.haPasado) {
                letrero.quitar();
                // Levels go up to 100, so the byte cast keeps the value.
                midlet.guardaNivel((byte)nivelActual);
                midlet.gameOver();
            }
        }

        //Si es nivel superado, cambiar de nivel
        if (estadoPartida == 6) {
            if (letrero.haPasado) {
                letrero.quitar();
                //Sumar los puntos del segundo como extra al terminar el nivel
                puntos += segundos * 5;
                //Comprobar si acaba el juego
                if (nivelActual == 100) {
                        letrero.activar(60, "ENHORABUENA      HAS TERMINADO EL JUEGO CON " + puntos + " PUNTOS");
                        estadoPartida = 7;
                    } else {
                        //Cada diez niveles hay que activar los siguientes
                        if (nivelActual%10==0 && nivelActual/10==(Breakball.SMS_MANDADO+1)) {
                            //cambiar estado
                            nivelActual++;
                            midlet.enJuego=false;
                            ActivarNiveles activaNivel = new ActivarNiveles(midlet, "");
                            Display.getDisplay(midlet).setCurrent(activaNivel);
                        }
                        else {
                            //Guardar la partida en cada nuevo nivel para poder volver a continuar
                            midlet.guardaNivel((byte)nivelActual);
                            inicializarDatos();
                            comienzaNivel(nivelActual + 1);
                        }
                }
            }
        }


        //Estados de juego normal
        if (estadoPartida == 1) {
            
            //Tecla para volver al menu principal
            if (tecla == -6)
            {
                estadoPartida = 0;
                pausarAnimacion();
                midlet.menuInicial();
            }

            switch (gameAction) {
                case UP:
                    jugador.incrementoY = -1;
                    break;
                case LEFT:
                    jugador.incremento = -1;
                    break;
                case RIGHT:
                    jugador.incremento = 1;
                    break;
                case DOWN:
                    jugador.incrementoY = 1;
                    break;
                case FIRE:
                    //Si tiene cuerda disparar la cuerda
                    //Cada disparo resta un punto
                    puntos--;
                    
                    if (jugador.preparadoDisparar) {
                        //Si esta quieto el protagonista dispara recto sino tendria que desviar el tiro
                        if (jugador.secuencia == jugador.secuenciaDerecha || (jugador.secuencia == jugador.disparar && jugador.indiceSecuencia == 0)) {
                            if (cuerdasDisponibles > 0) {
                                //Cuerda dibujada a la derecha
                                cuerda.dispara((short) (jugador.x + 9 - 3), (short) (jugador.y + jugador.yPie));
                            } else if (!bala[0].disparada) {
                                //Disparar a la derecha
                                bala[0].dispara((short) (jugador.x + 9 - 3), jugador.y);
                            } else if (!bala[1].disparada) {
                                bala[1].dispara((short) (jugador.x + 9 - 3), jugador.y);
                            }

                            jugador.secuencia = jugador.disparar;
                            jugador.indiceSecuencia = 0;
                        } else {
                            if (cuerdasDisponibles > 0) {
                                cuerda.dispara(jugador.x, (short) (jugador.y + jugador.yPie));
                            } else if (!bala[0].disparada) {
                                bala[0].dispara(jugador.x, jugador.y);
                            } else if (!bala[1].disparada) {
                                bala[1].dispara(jugador.x, jugador.y);
                            }

                            jugador.secuencia = jugador.disparar;
                            jugador.indiceSecuencia = 1;
                        }
                    }
                    break;
            }
        }
    }
    
    //Tecla soltada
    protected void keyReleased(int tecla) {
        int gameAction = getGameAction(tecla);

        //Dejar de desplazar el sprite
        switch (gameAction) {
            case UP:
                jugador.incrementoY = 0;
                break;
            // Releasing either LEFT or RIGHT stops horizontal movement, even if the other is still
            // held.
            case LEFT:
                jugador.incremento = 0;
                break;
            case RIGHT:
                jugador.incremento = 0;
                break;
            case DOWN:
                jugador.incrementoY = 0;
                break;
        }
    }

    //Para cuando se pone en segundo plano el juego y como debe reiniciar
    protected void hideNotify() {
        //Cuando se pasa a otro programa hay que pausar el juego
        //y esperar una tecla para continuar
        pausarAnimacion();
        //Un letrero de vida perdida, fin o nivel superado sigue esperando su tecla
        if (estadoPartida < 2) {
            letrero.activar(60, "PARA CONTINUAR PULSA UNA TECLA");
            estadoPartida = 0;
        }
        super.hideNotify();
    }

    private void paintFondo(Graphics g) {
        try {
            Image marco = Image.createImage("/marco.png");
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            //Lineas superior e intermedia
            int i;
            for (i = 4; i < 124; i += 4) {
                g.setClip(i, 0, 4, 4);
                // marco.png is read as 4 px cells. The 4 x 4 clip shows one cell and the image
                // offset picks which. An offset of i - 4 shows image columns 4 to 7.
                g.drawImage(marco, i - 4, 0, Graphics.LEFT | Graphics.TOP);
                g.setClip(i, 88, 4, 4);
                g.drawImage(marco, i - 4, 88, Graphics.LEFT | Graphics.TOP);
            }
            //Columna izquierda
            for (i = 4; i <= 120; i += 4) {

                g.setClip(0, i, 4, 4);
                // Offset -12 shows image columns 12 to 15 in the clip at x 0.
                g.drawImage(marco, -12, i, Graphics.LEFT | Graphics.TOP);
            }

            //Columna derecha
            for (i = 4; i <= 120; i += 4) {
                g.setClip(124, i, 4, 4);
                // Offset 112 in the clip at 124 also shows columns 12 to 15, and y i - 4 shows
                // rows 4 to 7.
                g.drawImage(marco, 112, i - 4, Graphics.LEFT | Graphics.TOP);
            }

            //Lineas horizontales restantes
            for (i = 4; i < 128; i += 4) {
                g.setClip(i, 84, 4, 4);
                g.drawImage(marco, i - 4, 80, Graphics.LEFT | Graphics.TOP);
                g.setClip(i, 120, 4, 4);
                g.drawImage(marco, i - 4, 116, Graphics.LEFT | Graphics.TOP);
            }
            //Esquinas
            g.setClip(0, 0, 4, 4);
            g.drawImage(marco, 0, 0, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, 88, 4, 4);
            g.drawImage(marco, 0, 88, Graphics.LEFT | Graphics.TOP);
            g.setClip(124, 0, 4, 4);
            // Offset 116 in the clip at 124 shows columns 8 to 11.
            g.drawImage(marco, 116, 0, Graphics.LEFT | Graphics.TOP);
            g.setClip(124, 88, 4, 4);
            g.drawImage(marco, 116, 88, Graphics.LEFT | Graphics.TOP);

            g.setClip(0, 84, 4, 4);
            g.drawImage(marco, 0, 80, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, 120, 4, 4);
            g.drawImage(marco, 0, 116, Graphics.LEFT | Graphics.TOP);
            g.setClip(124, 84, 4, 4);
            g.drawImage(marco, 116, 80, Graphics.LEFT | Graphics.TOP);
            g.setClip(124, 120, 4, 4);
            g.drawImage(marco, 116, 116, Graphics.LEFT | Graphics.TOP);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        //Mostrar nivel actual, vidas y marcadores
        try {

            //Mostrar la imagen con los puntos y el nivel
            Image arrayPuntos = Image.createImage("/puntos.png");
            Image arrayNivel = Image.createImage("/nivel.png");

           escribe(g, (byte) 90, (byte) 109, "" + nivelActual);
           escribe(g, (byte) 30, (byte) 97, "x" + Integer.toString(vidasRestantes));

            g.setClip(0, 0, 128, 128);
            g.drawImage(arrayPuntos, 60, 97, Graphics.LEFT | Graphics.TOP);
            g.drawImage(arrayNivel, 60, 109, Graphics.LEFT | Graphics.TOP);
            g.drawImage(imagenObjetos[0],20, 97, Graphics.LEFT | Graphics.TOP);
            g.drawImage(imagenObjetos[1],20, 109, Graphics.LEFT | Graphics.TOP);
            arrayPuntos = null;
            arrayNivel = null;
        } catch (Exception e) {
        }

    }

}
