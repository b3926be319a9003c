package bolas3510;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * El fondo de las pantallas de juego
 *
 * Entre otras cosas es posible pintar dibujos repetidos en anchura y en altura.
 */
public class Fondo implements Constantes{

    
    /**
     * 128x128 off-screen buffer that dibuja copies to the screen.
     */
    Image mapaFondo = Image.createImage(128,128);
    Graphics g;
    /**
     * Inicializa el Mapa con el color elegido
     */
    
    public Fondo(int color) {
        g = mapaFondo.getGraphics();
        
        g.setColor(color);
        g.fillRect(0,0,128,128);                        // borramos el mapa
    }
    
    /**
     * Only the top-left ancho by alto area is refilled. The rest keeps what was drawn before.
     */
    public void reset(int color, short ancho, short alto) {
        g = mapaFondo.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, ancho, alto);
    }
    
    /**
     * Dibuja la imagen seleccionada repetida en horizontal a lo largo del ancho indicado
     * @param imagen imagen a repetir
     * @param x coordenada inicial
     * @param y coordenada inicial
     * @param origenX ancho de la imagen a repetir
     * @param origenY alto de la imagen a repetir
     * @param ancho ancho total a cubrir
     */
    
    public void repetirHorizontal(Image imagen, int x, int y, short origenX, short origenY, int ancho) {
        // origenX must be positive, or the loop never advances.
        int width_curr = origenX;
        for (int x1 = x; x1<x+ancho; x1+=origenX) {
            // Narrows the last tile so that nothing is drawn past x+ancho.
            if ((x1+width_curr)>(ancho+x)) width_curr=(ancho+x)-x1;
            g.setClip(x1, y, width_curr, origenY);
            // Anchor 20 is TOP|LEFT.
            g.drawImage(imagen, x1, y, 20);
        }
        // Restores the full-buffer clip for later drawing.
        g.setClip(0, 0, 128, 128);
    }

    public void repetirVertical(Image imagen, int x, int y, int alto, short origenX, short origenY) {
        // Tiles are not clipped, so the last one can extend past y+alto.
        for (int y1 = y; y1 < y+alto; y1 += origenY) {
            g.drawImage(imagen,x,y1,20);
        }
    }

    /**
     * Pinta el mapa seleccionado en la pantalla original
     * @param g
     */
    public void dibuja(Graphics g) {
        g.drawImage(mapaFondo,0,0,20);
    }   
    
}
