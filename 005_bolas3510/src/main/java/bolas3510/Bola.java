package bolas3510;

import javax.microedition.lcdui.Image;

public class Bola extends Sprite{
    short y0, xVirtual, incremento, altoPantalla, anchoPantalla;
    short altoImagen, anchoImagen;
    short radio;
    int radio2;
    short factor;
    boolean impactada;
    byte comprobarGolpes;  //Utilizada para que cada vez que compruebe si toca una plataforma
                            //sea cada varios pasos y la bola no se quede parada en una esquina
    Pantalla juego;
    byte tamano; //0 si la bola está inactiva

    // Sólo permito un tipo de partícula, es circular, con diferente tamaño.
    public Bola(Pantalla juego, short anchoPan, short altoPan){
        super(null, (short)0, (short)0, (short)0, (short)0, 30);

        this.juego = juego;
        tamano = 0;
        altoPantalla = altoPan;
        anchoPantalla = anchoPan;
    }

    public void activar(Image arrayImagen, short x, short y, short anchoImagen, short altoImagen, short incremento, short factor, int tamano){
        mapaBits = arrayImagen;
        this.x = x;
        this.y = y;
        ancho = anchoImagen;
        alto = altoImagen;
        this.altoImagen = altoImagen;
        this.anchoImagen = anchoImagen;
        this.tamano = (byte) tamano;
        radio = (short) (anchoImagen/2);
        radio2 = radio*radio;
        y0 = y;
        xVirtual = 0;
        this.incremento = incremento;
        this.factor = factor;
        impactada = false;
        comprobarGolpes = 0;
    }

    protected void desactivar(){
        stop();
        impactada = false;
        tamano = 0;
    }
    
    protected void accion(){ 
        x += incremento;
        xVirtual++;
        comprobarGolpes++;
        y = (short) ((xVirtual*xVirtual)/factor + y0);

        
        if(comprobarGolpes==3)
            comprobarGolpes = 0;

        short xBote = (short) (x+radio), yBote = (short) (y+altoImagen), yMedio;
        yMedio = (short) (y+radio);
        short xDerecha = (short) (x+anchoImagen);
        
        for(int i=0; i<juego.numPlataformas; i++){
            // Si cae hacia abajo, rebota en la plataforma
            if(xVirtual > 0 && yBote >= juego.plataformas[i].y && yBote <= juego.plataformas[i].y2 &&
                    xBote >= juego.plataformas[i].x && xBote <= juego.plataformas[i].x2){ // caen desde arriba
                juego.repaint();
                xVirtual = (short)-xVirtual;
                return;
            }
            
            // Si sube y choca con la plataforma desde abajo
            if(xVirtual < 0 && y >= juego.plataformas[i].y && y <= juego.plataformas[i].y2 &&
                    xBote >= juego.plataformas[i].x && xBote <= juego.plataformas[i].x2){ // rebota desde abajo
                xVirtual = (short)-xVirtual;
                juego.repaint();
                return;
            }

            // COMPROBAR LATERALMENTE SI VIENEN DE DERECHA O IZQUIERDA

            if(comprobarGolpes == 2){
                if(incremento < 0 && yMedio >= juego.plataformas[i].y && yMedio <= juego.plataformas[i].y2 &&
                        x >= juego.plataformas[i].x && x <= juego.plataformas[i].x2){ // se mueve a la izquierda y choca un lateral
                    incremento = 1;
                    
                    return;
                }
                if(incremento>0 && yMedio >= juego.plataformas[i].y && yMedio <= juego.plataformas[i].y2 &&
                        xDerecha >= juego.plataformas[i].x && xDerecha <= juego.plataformas[i].x2){ // se mueve a la derecha y choca un lateral
                    incremento = -1;
                    return;
                }
            }
        }
        
        if((x<0 && incremento<0) || (x>=(anchoPantalla-anchoImagen) && incremento>0))
            incremento*=-1;
                
        // Comprobamos la cuerda (si está disparada):
        if(juego.cuerda.estado>0 && yMedio>=juego.cuerda.y && yMedio<=juego.cuerda.yInicial &&
                x<=juego.cuerda.xCentral && xDerecha>=juego.cuerda.xCentral){
            juego.cuerda.estado = 0;
            juego.cuerda.stop();
            impactada = true;
            return;
        }

    }

    protected boolean puntoInterior(int x, int y){
        boolean retorno = false;

        x = x - (this.x+radio);
        y = y - (this.y+radio);

        if(radio2>=(x*x+y*y)) retorno = true;

        return retorno;
    }

    void start(){
        if (tamano>0)
            super.start();
    }    
    
}
