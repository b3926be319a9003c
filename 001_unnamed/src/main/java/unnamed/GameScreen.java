package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * This class is the table screen in the game with the menu and
 * the card and chip animations used throughout the game on the table.
 * This class uses internal state machine with different states
 * and related variables to process actions bound to that state.  
 */
public class GameScreen implements Screen {
    
    /* States and phases */
    private static final int ANIM_STEP = 12;
    private static final int TRANSIT_CARD_STATE = 9;
    private static final int TRANSFER_STATE = 8;
    private static final int REVEAL_ALT_STATE = 7;
    private static final int REVEAL_ACTION_STATE = 6;
    private static final int REVEAL_START_STATE = 5;
    private static final int REVEAL_BET_STATE = 4;
    private static final int REVEAL_FINAL_STATE = 3;
    private static final int REVEAL_HIT_STATE = 2;
    private static final int REVEAL_INIT_STATE = 1;
    private static final int NO_ACTION_STATE = 0;
    
    public static final int[][] menuX = {{4, 38, 86, 141}, {4, 4, 110, 110}};
    public static final int[][] menuY = {{160, 160, 160, 160},  {140, 160, 140, 160}};
    public static final int[] panelY = {160, 140};
    public static final int[] panelHeight = {25, 45};
    private final int MENU_SIZE = 4;
    
    private int corner;
    private boolean mark;
    private BlackjackTable cornerTangent;
    
    private Canvas canvas;
    private int rightAngle;
    private int orthoIndex;
    private boolean enabled[] = {true, true, false, false};
    private boolean overlayX;
    private boolean toggle;
    private TimerTask del;
    public static final int[] bannerX = { 60, 150 };
    
    public static final int[][] spawnPoints = 
    {
        {64, 105},
        {64, 44},
        {100, 100},
        {100, 44}
    };
    
    public static final int[][][] pathPoints = 
    {
        {
            {64, 100},
            {64, 38}
        }, 
        {
            {100, 100},
            {100, 38}
        }
    };
    
    private int imageOffsetX;
    private int imageOffsetY;
    private int clipWidth;
    private int clipHeight;
    private int slideX;
    private int slideY;
    private int dropX;
    private int dropY;
    private int choice;
    private int pieceX;
    private int slotIndex;
    private boolean showMarker;
    private Card currentPiece;
    private int[] counts = new int[3];
    private int curX;
    private int curY;
    private Card[] pieces;
    
    private int[] startPos = {120, 30};
    private int[] endPos = {100, 85};
    
    // Amounts, animation counters and the current animation mode
    private int[] geometry;
    private int cue;
    private int pieceIndex;
    private int[] multiplier;
    private int commence;
    
	public GameScreen(BlackjackTable cornerTangent, Canvas substance) 
	{
        this.cornerTangent = cornerTangent; canvas = substance;
        geometry = new int[2];
        multiplier = new int[2];
        reset();
	}
    
    public void enableItem3()
    {
    	enabled[3] = true;
    }
    public void enableItem2()
    {
    	enabled[2] = true;
    }
    
    public void setExitRequested(boolean mark) {
        this.mark = mark;
    }
    
    public void setResumeRequested(boolean unit) {
        this.toggle = unit;
        corner = ANIM_STEP;
    }
    
    public void setSelectedSlot(int multiplier) {
        this.choice = multiplier;
    }
    
    public void setShowOverlay(boolean unit) {
        this.overlayX = unit;
    }
    
    public void reset() {
        enabled[2]=false;
        enabled[3]=false;
        setShowOverlay(false);
        orthoIndex = 0;
        slideX = 30;
    }
    
    private void startAnimation() {
        if (del != null) {
            del.cancel();
        }
        rightAngle = 0;
        cue = 0;
        pieceIndex = 0;
        del = new TimerTask() {
            public void run() {
                switch(commence) 
                {
                    case REVEAL_FINAL_STATE:
                        updateReveal();
                        break;
                    case REVEAL_BET_STATE:
                        updateTransfer();
                        break;
                    case REVEAL_ACTION_STATE: 
                        updateSequence();
                        break;
                    case REVEAL_ALT_STATE:
                        updateDrop();
                        break;
                    case TRANSIT_CARD_STATE:
                        updateSwap();
                        break;
                    case 10:
                        updateCapture();
                        break;
                    case 11:
                        updateCount();
                        break;
                    default: 
                        cancel();
                        break;
                }
            }
        };
        ResourceStore.timer.schedule(del, 0, 50);
    }

    public void enterState(int ratio, Card marker) {
        commence = ratio; currentPiece = marker; rightAngle = 0;
        switch(ratio) 
        {
            case NO_ACTION_STATE:
                corner = NO_ACTION_STATE;
                setShowOverlay(true);
                break;
            case REVEAL_ALT_STATE:
                corner = REVEAL_INIT_STATE;
                startAnimation();
                break;
            case TRANSIT_CARD_STATE:
                corner = REVEAL_HIT_STATE;
                startAnimation();
                break;
            default:
                break;
        }
    }

    public void startPieceSequence(Card[] markers, int boundary) 
    {
        pieces = markers;
    	
    	geometry[0] = boundary;
        commence = REVEAL_ACTION_STATE;
        multiplier[0] = 0;
        corner = REVEAL_START_STATE;
        choice = 0;
        startAnimation();
    }
    
    public void startDrop(Card marker, int limit)
    {
        currentPiece = marker; geometry[0]=limit; geometry[1]=limit; 
        commence = REVEAL_FINAL_STATE;
        corner = TRANSFER_STATE;
        startAnimation();
    }
    
    public void startSlide(Card evidence, int crossX) 
    {
        currentPiece = evidence; geometry[choice] = crossX;
        commence = REVEAL_BET_STATE;
        corner = REVEAL_START_STATE;
        startAnimation();
    }
    
    public void startSwap(int[] alt, int[] beta)
    {
        multiplier = alt;
        geometry = beta;
        commence = 10;
        corner = REVEAL_START_STATE;
        choice = 0;
        
        if (multiplier[0] == -1 && multiplier[1] == -1)
        {
            setExitRequested(true);
            corner = ANIM_STEP;
            setShowOverlay(false);
            return;
        }
        
        if (multiplier[choice] == -1) 
        {
            choice = 1;
        } 
        
        setShowOverlay(false);
        startAnimation();
    }
    
    public void startSingle(int bound) {
        geometry[0] = bound;
        commence = 11;
        corner = REVEAL_START_STATE;
        setShowOverlay(false);
        startAnimation();
    }
    
    public void handleKey(int action) 
    {
    	if (commence == NO_ACTION_STATE) {
    		handleAction(action);
    	} else if (action == Canvas.FIRE) {
            if (mark)
            {
                cornerTangent.resetTable();
            }
            else if (toggle)
            {
                cornerTangent.showBetScreen();
            }
        }
    }
    
    public void keyReleased(int keyCode) 
    {
    }
    
    private void handleAction(int action) 
    {
		switch (action) 
        {
			case Canvas.LEFT:
        		do
                {
        			orthoIndex--;
        			if (orthoIndex < 0)
        			{
        				orthoIndex = 3;
        			}
        		} while (!enabled[orthoIndex]);
        		canvas.repaint();
        		break;
        	case Canvas.RIGHT:
        		do 
                {
        			orthoIndex++;
        			if (orthoIndex == 4)
        			{
        				orthoIndex = 0;
        			}
        		} while (!enabled[orthoIndex]);
        		canvas.repaint();
        		break;
            case Canvas.FIRE:
                switch(orthoIndex) 
                {
                    case 0:
                        cornerTangent.showNextCard();
                        break;
                    case 1:
                        cornerTangent.nextHand();
                        break;
                    case 2:
                        cornerTangent.doubleDown();
                        break;
                    case 3:
                        cornerTangent.dealOpening();
                        break;
                }
                enabled[2]=false;
                enabled[3]=false;
                orthoIndex = NO_ACTION_STATE;
                break;
        }
    }

    public void paint(Graphics g)
    {
        cornerTangent.paint(g);
        if (overlayX) 
        {
            drawMenu(g);
        }
        switch(corner)
        {
            case REVEAL_INIT_STATE:
                drawSlotPiece(g);
                break;
            case REVEAL_HIT_STATE:
                drawCursor(g);
                break;
            case REVEAL_START_STATE:
                drawCounters(g);
                break;
            case TRANSFER_STATE:
                currentPiece.draw(g, pieceX, 85);
                break;
        }
    }
    
    private void drawMenu(Graphics g)
    {
        g.setClip(0, panelY[ResourceStore.languageIndex], 176, 
                panelHeight[ResourceStore.languageIndex]);
        g.setColor(0xffff00);
        g.setFont(ResourceStore.largeFont);
        for (int i = MENU_SIZE - 1; i >= 0; i--) 
        {
            g.drawString(ResourceStore.strings[i + 18], menuX[ResourceStore.languageIndex][i], 
                    menuY[ResourceStore.languageIndex][i], Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(0xff00ff);
        g.drawString(ResourceStore.strings[orthoIndex + 18], menuX[ResourceStore.languageIndex][orthoIndex], 
                menuY[ResourceStore.languageIndex][orthoIndex], Graphics.LEFT | Graphics.TOP);
    }
    
    private void drawSlotPiece(Graphics g) 
    {
        g.setClip(bannerX[choice], 0, clipWidth, clipHeight);
        g.drawImage(CardAssets.cardSheet, bannerX[choice] - imageOffsetX, 
        0 - imageOffsetY, Graphics.LEFT | Graphics.TOP);
        if (showMarker) 
        {
            g.setClip(dropX, dropY, 24, 34);
            g.drawImage(CardAssets.cardSheet, dropX - CardAssets.sheetOffset[0],
                    dropY - CardAssets.sheetOffset[1], Graphics.LEFT | Graphics.TOP);
        }
    }
    
    private void drawCursor(Graphics g) 
    {
    	g.setClip(slideX, slideY, 24, 34);
    	g.drawImage(CardAssets.cardSheet, slideX - CardAssets.sheetOffset[0], 
    	        slideY - CardAssets.sheetOffset[1], Graphics.LEFT | Graphics.TOP);
    }
    
    private void drawCounters(Graphics g) 
    {
    	int level = 0;
    	for (int suit = 0; suit < 3; ++suit) 
        {
    		for (int n = 0; n < counts[suit]; ++n)
            {
    			g.setClip(curX + level, curY - level, 12, 12);
    			g.drawImage(CardAssets.cardSheet, curX + level - CardAssets.cornerOffsets[suit][0], 
    					curY - level - CardAssets.cornerOffsets[suit][1], Graphics.LEFT | Graphics.TOP);
    			++level;
    		}
    	}
    }

    private void updateSequence() 
    {
        switch (corner) 
        {
            case REVEAL_INIT_STATE:
            {
                advanceDrop();
                if (rightAngle == 7) 
                {
                    corner = REVEAL_HIT_STATE;
                    slideY = -12;
                    rightAngle = 0; pieceIndex++;
                    currentPiece = pieces[pieceIndex];
                }
            }
            break;
            case REVEAL_HIT_STATE: 
            {                
                advanceSlide();
                if (rightAngle == 7) 
                {
                    if (pieceIndex == 3) 
                    {
                        del.cancel(); del=null; 
                        cornerTangent.onStandPressed();
                        return;
                    }
                    corner = REVEAL_INIT_STATE;
                    rightAngle = 0;
                    pieceIndex++;
                    currentPiece = pieces[pieceIndex];
                }
            }
            break;
            case REVEAL_START_STATE: 
            {
                updateLift();
                if (cue == 6) 
                {
                    corner = REVEAL_INIT_STATE;
                    rightAngle = 0;
                    currentPiece = pieces[pieceIndex];
                }
            }
            break;
            default:
                del.cancel();
        }   
    }
    
    private void updateDrop() {
        advanceDrop();
        if (rightAngle == 6) {
            del.cancel(); del=null; cornerTangent.processPending();
        }
    }
    
    private void updateSwap() {
        advanceSlide();
        if (rightAngle == 7) {
            del.cancel(); del=null; cornerTangent.onStandPressed();
        }
    }
    
    private void advanceDrop() {
        if (rightAngle < 6) {
            imageOffsetX = CardAssets.chipPositions[rightAngle][0];
            imageOffsetY = CardAssets.chipPositions[rightAngle][1];
            clipWidth = CardAssets.buttonPositions[rightAngle][0];
            clipHeight = CardAssets.buttonPositions[rightAngle][1];
        }
        switch(rightAngle) 
        {
            case 3:
                dropX = bannerX[choice];
                dropY = 40;
                showMarker = true;
                break;
            case 4:
                dropX = dropX - 15;
                dropY = dropY + 25;
                break;
            case 5:
                showMarker = false;
                cornerTangent.hitWithCard(currentPiece);
                break;
        }
        canvas.repaint();
        rightAngle++;
    }

    private void advanceSlide() 
    {
        switch(rightAngle) 
        {
	        case 0:
	            slideY = -12;
            case 1:
	        case 2:
	        case 3:
	        case 4:
	        case 5:
	            slideY += 4;
	            canvas.repaint();
	            break;
	        case 6:
	            slideX += 12;
	            cornerTangent.addPlayerCard(currentPiece);
	            corner = ANIM_STEP;
	            break;
        }
        rightAngle++;
    }
    
    private void updateLift() 
    {      
        switch(cue) 
        {
            case 0:
                curY = startPos[multiplier[choice]];
                cornerTangent.splitIntoChips(geometry[choice], counts);
                if (multiplier[choice]==0)
                {
                    slotIndex = choice << 1;
                    curX = spawnPoints[slotIndex][0];
                } 
                else if (multiplier[choice]==1)
                {
                    slotIndex = (choice << 1) + 1;
                    curX = spawnPoints[slotIndex][0];
                }
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                cornerTangent.setHandLayout(slotIndex, counts, curX, curY);
                cue++;
                return;
            
            default:
                cue++;
                return;
        }
        
        if(multiplier[choice]==0) 
        {
            curY -= 5;
        }
        else if(multiplier[choice]==1) 
        {
            curY += 5;
        }
        
        canvas.repaint();
        cue++;
    }

    private void updateTransfer() 
    {
        switch (cue)
        {
	        case 0: 
	            multiplier[choice] = 0; corner = REVEAL_START_STATE;
	        case 1:
	        case 2:
	        case 3:
	        case 4:
	        case 5:
	            updateLift();
	            break;
	        case 6:
	            corner = REVEAL_INIT_STATE;
	            rightAngle = 0;
	        case 7:
	        case 8:
	        case 9:
	        case 10:
	        case 11:
	            advanceDrop();
	            cue++;
	            break;
	        case 12:
	            del.cancel(); del=null; cornerTangent.processPending();
	            break;
	        default:
	            del.cancel();
	            break;
        }
    }

    private void updateReveal()
    {
        switch(rightAngle) 
        {
	        case 0:
	            pieceX = 30;
	        case 1:
	        case 2:
	        case 3:
	        case 4:
	        case 5:
	        case 6:
	        case 7:
	        case 8:
	            canvas.repaint();
	            pieceX += 10;
	            break;
	        case 9:
	            cornerTangent.addDealerCard(currentPiece);
	            break;
	        case 10:
	            choice = 0;
	            cue = 0;
	            multiplier[0] = 0;
	            corner = REVEAL_START_STATE;
	        case 11:
	        case 12:
	        case 13:
	        case 14:
	        case 15:
	            updateLift();
	            break;
	        case 16:
	            choice = 1;
	            cue = 0;
	            multiplier[1] = 0;
	            corner = REVEAL_START_STATE;
	        case 17:
	        case 18:
	        case 19:
	        case 20:
	        case 21:
	            updateLift();
	            break;
	        case 22:
	            del.cancel(); del=null; 
	            choice = 0; cornerTangent.recalcScores(); 
	            break;
	        default:
	            del.cancel();
	            break;
        }
        rightAngle++;
    }
    
    private void updateCapture() {
        switch(rightAngle) {
                case 0:
                    if (multiplier[choice]==-1) {
                        rightAngle=8;
                        break;
                    }
                    if (multiplier[choice]==0) {
                        slotIndex = choice << 1;
                        cornerTangent.clearHandLayout(slotIndex);
                    }
                    cornerTangent.splitIntoChips(geometry[choice], counts);
                    curX = pathPoints[choice][multiplier[choice]][0];
                    curY = pathPoints[choice][multiplier[choice]][1];
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    if (multiplier[choice]==0) curY -= 7;
                    else curY += 7;    
                    canvas.repaint();
                    break;
                case 6:
                    if (multiplier[choice]==0) slotIndex = choice << 1;
                    else if (multiplier[choice]==1) slotIndex = (choice << 1) + 1;
                    cornerTangent.setHandLayout(slotIndex, counts, curX, curY);
                    if (choice==0) {
                        setSelectedSlot(1); 
                        if (multiplier[choice]!=-1) {
                            rightAngle=-1;
                            break;
                        }
                    }
                case 7:
                    del.cancel(); setExitRequested(true); del=null; 
                    break;
                default:
                    del.cancel();
                    break;
            }
            rightAngle++;
    }
    
    private void updateCount() {
        switch(rightAngle) {
            case 0:
                cornerTangent.splitIntoChips(geometry[0], counts);
                curX = 100;
                curY = 120;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                curY -= 5;
                canvas.repaint();
                break;
            case 15:
                corner = ANIM_STEP;
                canvas.repaint();
                break;
            case 16:
                del.cancel(); del=null; cornerTangent.standHand(true);
                break;
            default: 
                del.cancel();
                break;
        }
        rightAngle++;
    }

    public void stopAnimation() {
        TimerTask task = del;
        if (task!=null) task.cancel();
    }
    
    public void restartAnimation() {
        if (del!=null) {
            del = new TimerTask() {
                public void run() {
                                  switch(commence) {
                                  case REVEAL_FINAL_STATE:  updateReveal(); break;
                                  case REVEAL_BET_STATE:    updateTransfer(); break;
                                  case REVEAL_ACTION_STATE: updateSequence(); break;
                                  case REVEAL_ALT_STATE:    updateDrop(); break;
                                  case TRANSIT_CARD_STATE:  updateSwap(); break;
                                  case 10:                  updateCapture(); break;
                                  case 11:                  updateCount(); break;
                                  default: cancel(); break;
                }
                }
            };
            ResourceStore.timer.schedule(del, 0, 50);
        }
    }
	public void dispose() 
    {
        geometry = null;
		multiplier = null;
		enabled = null;
        if (del!=null) del.cancel();
        del = null;
	}
}
