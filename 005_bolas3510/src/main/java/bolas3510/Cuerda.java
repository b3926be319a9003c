package bolas3510;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Esta clase es la cuerda que se usa para disparar
 */
public class Cuerda extends Sprite {

    short yInicial;             // posición inicial
    short xCentral;
    byte estado;                // estado: 0 = libre, 1 = volando, 2= pegada al techo
    Pantalla pantalla;
    int repeticiones=0;

    public Cuerda(Pantalla pantalla, Image imagen, short x, short y, short ancho, short alto) {
        super(imagen,x,y,ancho,alto,Constantes.TIEMPO_CUERDA);

        this.pantalla = pantalla;
        xCentral = (short)(x+2);
        estado = 0;
    }

    public void dispara(short x, short y) {
        if (estado == 0) {
            estado = 1;
            yInicial = y;
            xCentral = (short)(x+2);

            this.x = x;
            this.y = y;
            start();                            //La inicializamos para que sea visible
            repeticiones=333;
            Pantalla.cuerdasDisponibles--;        
          
        }
    }

    void accion() {
        if (estado == 1) {
            y -= (Constantes.VELOCIDAD_BALA+1)/2;
            // hay que comprobar si ha chocado contra una plataforma
            for (int i = 0; i< pantalla.numPlataformas; i++)
            if ((y <= 0) | (y <= pantalla.plataformas[i].y2 &&
                            y >= pantalla.plataformas[i].y &&
                            xCentral >= pantalla.plataformas[i].x &&
                            xCentral <= pantalla.plataformas[i].x2)) {
                estado = 2;

                }
        }

        if (estado==2)
        {
                repeticiones--;// tiempo que la cuerda sigue pegada
                if (repeticiones==0)
                {
                            estado=0;
                            stop();   
                }       
        }
    }

    public void dibuja(Graphics g) {
        // dibuja la cuerda
        g.drawLine(xCentral, y, xCentral, yInicial);
        super.dibuja(g);
    }

}
