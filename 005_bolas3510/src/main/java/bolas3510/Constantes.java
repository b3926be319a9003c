package bolas3510;

/**
 * Esta interfaz contiene todos los valores constantes del juego.
 *
 */
public interface Constantes {

    //....................................................
    // CONFIGURACiÓN DEL JUEGO
    
    //Código del movil
    final static byte    CODIGO_JUEGO = (byte)2;      // Es el código de identificación del juego
    final static byte    CODIGO_MOVIL = (byte)9;      // Es el código de identificación del móvil
    final static byte    NIVELES_GRATIS= (byte)10;    // Número de niveles gratis sin contraseña
    final static byte    NIVEL_EXPERTO= (byte)50;     // Numero de nivel a partir del cual hay que comprar el juego completo  
    
    final static byte    NIVELES = (byte )100;        // Número de niveles total          
    
    //.................................................
    // fijando  atributos gráficos del juego
    final static short   ANCHO_PANTALLA = 128;       // ancho area de juego + espacio para status
    final static short   ALTO_PANTALLA = 128;        // alto area de juego + espacio para status    
    final static short   ALTO_AREA = 80;             // alto del area de juego
    final static short   ANCHO_AREA = 120;           // ancho del area de juego

    final static byte    ALTO_AREA_STATUS = 28;      // alto de la zona de status
    final static byte    FILA_STATUS = 107;          // posición y comienzo de la zona de status

    final static byte    DESP_X = 4;                 // área de visualización dentro de la pantalla
    final static byte    DESP_Y = 4;

    
    //...........................
    // ATRIBUTOS DE LOS OBJETOS    
    final static short   ANCHO_PLATAFORMA = 10;     // tamaño de las plataformas
    final static short   ALTO_PLATAFORMA   = 5;

    final static short   ANCHO_ESCALERA = 10;       // tamaño de las escaleras
    final static short   ALTO_ESCALERA   = 5;

    final static short TIEMPO_BOLA       = 30;      // tiempo de espera entre evoluciones de las bolas
    final static byte  FACTOR_BOLA       = 10;      // factor de velocidad de las bolas
    final static byte  NUM_MAX_BOLAS     = 16;     // número máximo de bolas
    final static byte  LADO_BOLA_G = 21;           // tamaño de las imágenes de las bolas grandes
    final static byte  LADO_BOLA_M = 14;           // tamaño de las imágenes de las bolas medianas
    final static byte  LADO_BOLA_P  = 7;             // tamaño de las imágenes de las bolas pequeñas

    final static short   ALTO_JUGADOR   = 15;       // tamaño de Pepet
    final static short   ANCHO_JUGADOR    = 9;

    final static short   SPRITES_JUGADOR   = 10;     // cantidad de sprites distintos que usa Pepet    

    final static short   VELOCIDAD_PEPET = 15;      // velocidad de los objetos que se mueven con Pepet
    final static short   VELOCIDAD_BALA = 5;

    final static byte    TIEMPO_CUERDA    = 15;      // tiempo de espera entre cada desplazamiento de la cuerda
    final static byte    TIEMPO_OBJETOS   = 30;      // tiempo de espera entre las animaciones de los objetos
 
    final static byte    NUMERO_OBJETOS = 3;        // cantidad de objetos distintos
    final static byte    ANCHO_OBJETOS   = 8;       // tamaño de las imágenes de los objetos
    final static byte    ALTO_OBJETOS     = 7;
    final static short   TIEMPO_OBJETOS_ACTIVOS = 5000;     // Tiempo de actividad de los objetos

   //.......................................
   // TEXTO DE ENTRADA DE PUNTUACIONES
    final static short NUMERO_LETRAS = 26;
    final static short ANCHO_LETRA = 8;
    final static short ALTO_LETRA = 8;
    final static short VELOCIDAD_TEXTO = 10;
  

}
