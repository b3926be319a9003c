/*
 * Runs a sprite on its own thread: start launches a loop that calls the subclass's accion once per
 * MILLIS_PER_TICK period, stop ends it, and dibuja draws the image at x,y.
 */
package bolas3510;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite implements Runnable,Constantes{
  protected Image mapaBits;
  protected short x,y;
  /**
   * Volatile so the loop sees the null that stop writes; the loop keeps running only while this
   * field equals the running thread.
   */
  private volatile Thread animationThread = null;
  private final int MILLIS_PER_TICK;
  protected int ancho,alto;
  Thread currentThread;
  long startTime,timeTaken;
  
    public Sprite(){
      MILLIS_PER_TICK=0;
      ancho=0;
      alto=0;
    }
    public Sprite(Image mapaBits, short x, short y, short ancho, short alto, int millis){
      MILLIS_PER_TICK=millis;
      this.mapaBits=mapaBits;
      this.x=x;
      this.y=y;
      this.ancho=ancho;
      this.alto=alto;
     
    }
    public void dibuja(Graphics g){
        g.drawImage(mapaBits, x, y,Graphics.LEFT | Graphics.TOP);
    }
    void start() {
        animationThread = new Thread(this);
        animationThread.start();
    }
    void stop() {
        animationThread = null;
    }
    abstract void accion();
    
    public void run() {
        currentThread = Thread.currentThread();
        try{
        while (Thread.currentThread() == animationThread) {
           startTime = System.currentTimeMillis();
           accion();
           timeTaken = System.currentTimeMillis() - startTime;
           // With a 50 ms tick and accion taking 20 ms, the thread waits 30 ms; at 50 ms or more
           // it only yields.
           if (timeTaken < MILLIS_PER_TICK){
        	// wait may only be called while holding this object's monitor.
        	synchronized (this) {
                wait(MILLIS_PER_TICK - timeTaken);
    	    }
            }
            else{
           	Thread.yield();
            }
        }
        }catch(Exception ex){};
    }
    
}
