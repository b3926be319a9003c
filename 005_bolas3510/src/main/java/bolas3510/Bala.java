/*
 * A bullet sprite fired by `dispara`, which moves 2 pixels up on each `accion` call and stops when
 * it leaves the top of the screen. It also stops when it enters a platform or hits a ball in
 * `pantalla`. `disparada` tells whether it is in flight, and `dibuja` draws it only while that
 * flag is set.
 */
package bolas3510;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Bala  extends Sprite{
    Pantalla pantalla;
    short altoImagen, anchoImagen;
    boolean disparada;

    public Bala(Pantalla pantalla, Image arrayImagen, short x, short y, short anchoImagen, short altoImagen){
        super(arrayImagen, x, y, anchoImagen, altoImagen, 5);

        this.pantalla = pantalla;
        this.altoImagen = altoImagen;
        this.anchoImagen = anchoImagen;
    }

    void accion(){
        y = (short) (y-2);
        if(y<-4){
            stop();
            disparada = false;
        }

        // Stops on entering any platform rectangle, with the bounds inclusive, before the ball
        // check, so a blocked bullet hits no ball.
        for(int i=0; i<pantalla.numPlataformas; i++){
            if(x>=pantalla.plataformas[i].x && x<=pantalla.plataformas[i].x2 &&
                    y>=pantalla.plataformas[i].y && y<=pantalla.plataformas[i].y2){
                
                stop();
                disparada = false;
            }
        }

        balaAlcanzaBola();
    }

    protected void balaAlcanzaBola(){
        if(disparada){
            for(int i=0; i<pantalla.numBolas; i++){
                // Tests the point one pixel right of `x`, and flags every ball that contains it as
                // hit.
                if(pantalla.bola[i].puntoInterior(x+1, y)){
                    stop();
                    disparada = false;
                    pantalla.bola[i].impactada = true;
                }
            }
        }
    }

    /**
     * Sets the flag and position before `start()`, so the first move begins from the firing point.
     */
    void dispara(short x, short y){
        disparada = true;
        this.x = x;
        this.y = y;
        start();
    }

    public void dibuja(Graphics g){
        if(disparada)
            super.dibuja(g);

    }
}
