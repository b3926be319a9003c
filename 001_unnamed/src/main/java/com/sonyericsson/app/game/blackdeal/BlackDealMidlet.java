/*
 * Runs setup only on the first start: builds and shows the canvas, then fills the shared
 * ResourceStore and HttpSubmitter fields from application properties and the platform string, with
 * a fallback value for each one that is missing. pauseApp sets paused and nothing clears it, so
 * any later startApp call skips all of this. destroyApp saves state through the canvas before
 * releasing it.
 */
package com.sonyericsson.app.game.blackdeal;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;
import unnamed.HttpSubmitter;
import unnamed.ResourceStore;

/**
 * This is the standard MIDlet for this application. This
 * MIDlet creates the GameCanvas and fills the ResourceStore and
 * HttpSubmitter settings from the application properties.
 */
public class BlackDealMidlet extends MIDlet  
{

    private GameCanvas gameCanvas;
    private boolean paused = false;

    public BlackDealMidlet() 
    {
    }

    public void startApp()
    {
        if (!paused)
        {
            gameCanvas = new GameCanvas(this, Display.getDisplay(this));
            gameCanvas.init();
            Display.getDisplay(this).setCurrent(gameCanvas);

            ResourceStore.setMidlet(this);
            ResourceStore.gameName = getAppProperty("MIDlet-1");
            if (ResourceStore.gameName != null)
            {
                // MIDlet-1 holds comma-separated fields, and only the first one is kept as the
                // game name.
                ResourceStore.gameName = 
                    ResourceStore.split(ResourceStore.gameName, ",")[0];
            }
            else
            {
                ResourceStore.gameName = "BlackDeal";
            }
            
            ResourceStore.gameVersion = getAppProperty("MIDlet-Version");
            if (ResourceStore.gameVersion == null)
            {
                ResourceStore.gameVersion = "1.1";
            }
            
            HttpSubmitter.userAgent = System.getProperty("microedition.platform");
            
            try
            {
                if (HttpSubmitter.userAgent != null)
                {
                    // Takes the part of the platform string before the first slash and drops its
                    // first 12 characters. A shorter string makes substring throw, which leaves
                    // model unset so the default below is used.
                    ResourceStore.model = 
                        ResourceStore.split(HttpSubmitter.userAgent, "/")[0].substring(12);
                }    
            }
            catch (Exception e)
            {
                //The platform string may be shorter than expected; the default model is used below
            }
            if (ResourceStore.model == null)
            {
                ResourceStore.model = "Z1010";
            }
            
            // UploadURL comes from the application descriptor; when it is absent, a built-in
            // default address is used.
            HttpSubmitter.serverUrl = getAppProperty("UploadURL");
            
            if (HttpSubmitter.serverUrl == null)
            {
                HttpSubmitter.serverUrl = "http://highscore.example/highscore/index.jsp";
            }
        }
    }

    public void pauseApp() 
    {
    	paused = true;
    }
    
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException 
    {
    	// Saving must come first, because releaseResources nulls the main menu that pauseGame
    	// writes progress through.
    	gameCanvas.pauseGame();
        gameCanvas.releaseResources();
    }

}
