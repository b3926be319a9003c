/*
 * Player figure. Each call to accion moves it sideways only along a platform's top edge and up or
 * down only on a ladder. It also picks the right, left or ladder frame sequence for that move.
 * anima steps through that sequence only while either increment is nonzero, and dibuja draws the
 * current frame. The increments are set from outside, and the floor and ladder tests read the
 * shared Pantalla's arrays.
 */
package bolas3510;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Pepet extends Sprite{
short incremento,incrementoY,xPie,yPie,altoImagen,anchoImagen;
Pantalla pantalla;
short numSprite;
short secuenciaDerecha[]={0,1,2,1};
short secuenciaIzquierda[]={3,4,5,4};
short secuenciaEscalera[]={8,9};
short disparar[]={6,7};
short secuencia[];
short indiceSecuencia;
boolean preparadoDisparar;

    public Pepet(Pantalla p,Image mapaBits, short x, short y, short ancho, short alto){
        super(mapaBits,x,y,ancho,alto,15);
        pantalla=p;
        this.altoImagen=alto;
        this.anchoImagen=ancho;
        incremento=0;
        incrementoY=0;
        xPie=3;
        yPie=14;
        indiceSecuencia=0;
        secuencia=secuenciaDerecha;
        preparadoDisparar=true;
    }
    void accion(){
        // A right move needs floor under the right edge (x+8) at foot level y+15, and x+9 must
        // stay below 120 to keep the 9-pixel figure inside that limit.
        if(incremento>0 && haySuelo(x+9-1, y+15) && x+9<120){
                  x+=incremento;
                  preparadoDisparar=true;
          if(secuencia!=secuenciaDerecha)secuencia=secuenciaDerecha;
        }
        if(incremento<0 && haySuelo(x, y+15)){
                  x+=incremento;
                  preparadoDisparar=true;
          if(secuencia!=secuenciaIzquierda)secuencia=secuenciaIzquierda;
        }
        // Going down tests one pixel below the foot point (x+3, y+15), while going up tests the
        // foot point itself. Entering a ladder restarts its two-frame sequence at index 0.
        if(incrementoY>0 && hayEscalera(x+xPie,y+yPie+1))
        {
                  y+=incrementoY;
                  preparadoDisparar=false;
          if(secuencia!=secuenciaEscalera) {secuencia=secuenciaEscalera;indiceSecuencia=0;}
        }
        if(incrementoY<0 && hayEscalera(x+xPie,y+yPie))
        {
                  y+=incrementoY;
                  preparadoDisparar=false;
          if(secuencia!=secuenciaEscalera){ secuencia=secuenciaEscalera;indiceSecuencia=0;}
        }

    }
    protected void anima(){
        if(incremento!=0 || incrementoY!=0){
        indiceSecuencia++;
        if(indiceSecuencia==secuencia.length){indiceSecuencia=0;}
        }
    }
    private boolean haySuelo(int x,int y){
        for(int i=0;i<pantalla.numPlataformas;i++){
            if(pantalla.plataformas[i].y==y && x>=pantalla.plataformas[i].x && x<=pantalla.plataformas[i].x2) return true;
        }
        return false;
    }
    private boolean hayEscalera(int x,int y){
        for(int i=0;i<pantalla.numEscaleras;i++){
            if(pantalla.escaleras[i].esEscalera(x,y)) return true;
        }
        return false;
    }
    public void dibuja(Graphics g){
        g.setClip(x,y,9,15);
        // Frames sit side by side in one strip, each 9 pixels wide. Frame 4 shifts the image 36
        // pixels left, so that frame lands in the 9x15 clip.
        g.drawImage(mapaBits,x-(secuencia[indiceSecuencia])*9,y,Graphics.LEFT | Graphics.TOP);
    }
}
