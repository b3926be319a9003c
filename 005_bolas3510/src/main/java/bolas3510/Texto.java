/*
 * Scrolling text sprite. activar sets the string and places it at x 128 on row y. Each accion
 * moves it one pixel left, sets haPasado once it passes x 70, and wraps it back to 128 after it
 * has fully left. dibuja draws the string twice, yellow and then brown one pixel up and right.
 */
package bolas3510;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Texto extends Sprite {
short anchoLetra,altoLetra,anchoFuentes;
boolean haPasado;
String cadena;
Font fuente;

public Texto(short numLetras,short anchoLetra,short altoLetra){
     super(null,(short)0,(short)0,(short)(numLetras*anchoLetra),altoLetra,10);
      this.altoLetra=altoLetra;
      this.anchoLetra=anchoLetra;
      anchoFuentes=(short)(numLetras*anchoLetra);
      cadena="";
      fuente = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                                          Font.SIZE_MEDIUM);
}
/**
 * Ponemos a funcionar la cadena correspondiente a la pantalla
 * @param y altura en pantalla
 * @param cadenaMover cadena a aparecer
 */
void activar(int y,String cadenaMover){
                this.cadena=cadenaMover;
                x=128;
                this.y=(short)y;
                start();
                haPasado=false;
}
/**
 * Quitar la cadena de la pantalla
 */

void quitar(){
    stop();
}
void accion (){
    x--;
    // Width is estimated as characters times anchoLetra. Exact equality is reached because x falls
    // by one each step: for example, 6 letters 8 pixels wide wrap at -48.
    if(x==-(cadena.length()*anchoLetra)){x=128;}
    if(x<70) haPasado=true;
}
     public void dibuja(Graphics g){
                short xL;
                xL=x;
                g.setClip(0,0,120,80);
                g.setFont(fuente);
                g.setColor(0xffff00);
                g.drawString(cadena,x,y,Graphics.LEFT                                 | Graphics.TOP);
                g.setColor(0x8c6239);
                g.drawString(cadena,x+1,y-1,Graphics.LEFT                                 | Graphics.TOP);

     }
}
