/*
 * Platform segment running from x to x2=x+ancho at height y, with y2 set 5 below y.
 */
package bolas3510;

public class Plataforma implements Constantes {
short x,y,x2,y2,anchoPlataforma,anchoImagen;
    public Plataforma(short x,short y,short ancho){
        anchoPlataforma=ancho;
        this.x=x;
        this.y=y;
        x2=(short)(x+ancho);
        y2=(short)(y+5);
    }
}
