/*
 * Runs a falling bonus item as a small state machine. generacionAleatoria now and then spawns it,
 * accion advances it once per call, and dibuja draws the image for its type. estado 0 is idle, 1
 * is falling, 2 is resting on a platform and 3 is rising after the player catches it. Player and
 * platform positions are read from the shared Pantalla, and score, lives and cords are written
 * back there.
 */
package bolas3510;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Objeto extends Sprite
{
    byte estado;
    Pantalla pantalla;
    byte tipo;
    short x2;
    int repeticiones;
    short subida;
    Random aleatorio;
    int numero;
    byte octeto;
    Image imagen[];

    public Objeto(Pantalla p, Image i[])
    {
        super(null, (short)0, (short)0, (short)24, (short)7, 30);
        imagen=i;
        pantalla=p;
        estado=0;
        tipo=0;
        aleatorio=new Random();
    }

    /**
     * Places the item just above the top edge (y=-7, its height) in the falling state, with 166
     * calls of life once it lands.
     */
    void activar(int xx,int t)
    {
        x=(short) xx;
        tipo=(byte) t;
        x2=(short) (x+8);
        estado=1;
        y=-7;
        start();
        repeticiones=166;
    }

    void generacionAleatoria()
    {

        //generacion de objeto aleatorio
        if ((byte) aleatorio.nextInt()== 1)
        {

            //posicion horizontal aleatoria escalada a 0..120
            numero = (byte) aleatorio.nextInt();
            if (numero < 0)
            {
                // Negating keeps the range 0..128, and -128 becomes 128, which scales to 120.
                numero = -numero;
            }
            numero*=120;
            numero/=127;


            // Masking with 17 gives only 0, 1, 16 or 17, so after clamping, types 0 and 1 each
            // come up about a quarter of the time and type 2 half the time.
            octeto = (byte) ((aleatorio.nextInt()) & 17);

            //los valores mayores que 2 se limitan a 2
            if (octeto > 2)
            {
                octeto = 2;
            }

            activar(numero,octeto);
        }


    }

    void accion()
    {
        if (estado != 0 && estado != 3)
        {

            // The catch box spans 15 rows from the player's y and columns x-8 to x+8, and moving
            // to state 3 makes each item score only once.
            if (y >= pantalla.jugador.y && y < pantalla.jugador.y + 15 && x >= pantalla.jugador.x - 8 && x < pantalla.jugador.x + 9)
            {
                subida=20;
                estado = 3;
                pantalla.puntos+=20;

                if (tipo==0) //vidas plus
                {
                    Pantalla.vidasRestantes++;
                }

                if (tipo==1) //cuerdas plus
                {
                    Pantalla.cuerdasDisponibles+=5; // +5
                }


            }

        }

        if (estado == 1)
        {
            y++;
            short yBase;

            // The item is 7 pixels tall, so it lands when its bottom row equals a platform's y and
            // its left edge leaves 8 pixels inside the platform.
            yBase = (short) (y + 7);
            for (int p = 0; p < pantalla.numPlataformas; p++)
            {
                if (pantalla.plataformas[p].y == yBase && x >= pantalla.plataformas[p].x && x <= pantalla.plataformas[p].x2 - 8)
                {
                    estado = 2;
                }
            }

        }
        if (estado == 2)//espera
        {
            repeticiones--;
            if (repeticiones == 0)
            {
                stop();
                estado=0;
            }
        }



        if (estado == 3)//item recogido: sube y desaparece
        {
            // Rises one pixel per call for 20 calls, then goes idle.
            y--;
            subida--;
            if (subida == 0)
            {
                stop();
                estado = 0;
            }
        }



    }

    public void dibuja(Graphics g)
    {
        g.drawImage(imagen[tipo],x,y,Graphics.TOP|Graphics.LEFT);


    }
}
