package bolas3510;

/**
 * Esta clase es la que contiene las coordenadas de las escaleras
 */
public class Escalera implements Constantes{

    short x, y;
    short x2, y2;

    public Escalera(short x1, short y1, short alto) {
        x = x1;
        y = y1;
        x2 = (short)(x1 + ANCHO_ESCALERA - 1);
        y2 = (short)(y1 + alto - 1);
    }

    public boolean esEscalera(int x, int y) {
        return (x >= this.x && x <= x2 && y >= this.y && y <= y2);
    }
}
