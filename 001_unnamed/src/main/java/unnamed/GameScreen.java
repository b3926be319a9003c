/*
 * Draws the overlay on the blackjack table and plays its card and chip animations, stepping one
 * frame every 50 ms on ResourceStore.timer. Two separate codes drive it: animation picks which
 * update method the timer task calls, and drawMode picks what paint draws over the table, so one
 * animation can switch drawMode several times. The start methods set these codes and their data,
 * then startAnimation resets the counters and schedules the task. When a sequence ends, its update
 * method cancels the task and calls back into BlackjackTable. Keys move through the four-item
 * action menu only in the CHOOSING state.
 */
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
    
    /* Animations, and what paint draws over the table */
    private static final int CHOOSING = 0;
    /**
     * Animation codes share numbers with the DRAW_ codes below (CHOOSING and DRAW_NONE are both
     * 0), but the two kinds are stored in different fields and never compared with each other.
     */
    private static final int SPLITTING = 3;
    private static final int DOUBLING = 4;
    private static final int DEALING = 6;
    private static final int HITTING = 7;
    private static final int DEALER_DRAWING = 9;
    private static final int PAYING = 10;
    private static final int INSURING = 11;
    private static final int DRAW_NONE = 0;
    private static final int DRAW_PLAYER_CARD = 1;
    private static final int DRAW_DEALER_CARD = 2;
    private static final int DRAW_CHIPS = 5;
    private static final int DRAW_SPLIT_CARD = 8;
    private static final int DRAW_DONE = 12;
    
    /**
     * Menu label positions, indexed by language index and then by item. Layout 0 puts the four
     * items in one row at y 160, and layout 1 puts them in a two-by-two grid.
     */
    public static final int[][] menuX = {{4, 38, 86, 141}, {4, 4, 110, 110}};
    public static final int[][] menuY = {{160, 160, 160, 160},  {140, 160, 140, 160}};
    /**
     * Per-language clip area for the menu panel, matching the one-row or two-row layout.
     */
    public static final int[] panelY = {160, 140};
    public static final int[] panelHeight = {25, 45};
    private final int MENU_SIZE = 4;
    
    private int drawMode;
    private boolean roundOver;
    private BlackjackTable table;
    
    private Canvas canvas;
    private int frame;
    private int selectedItem;
    /**
     * Hit, stand, double and split. Only the last two are switched on and off, so hit and stand
     * stay enabled and the menu scroll loops always stop.
     */
    private boolean enabled[] = {true, true, false, false};
    private boolean menuVisible;
    private boolean outOfChips;
    private TimerTask animationTask;
    /**
     * X of the player card flight for each hand: 60 for the first hand and 150 for the second.
     */
    public static final int[] bannerX = { 60, 150 };
    
    /**
     * Chip starting x for each slot, where slot is hand times two plus direction. For example,
     * hand 1 moving down uses slot 3, which gives x 100. Only the x value is read.
     */
    public static final int[][] spawnPoints = 
    {
        {64, 105},
        {64, 44},
        {100, 100},
        {100, 44}
    };
    
    /**
     * Payout chip start points, indexed by hand and then by direction. For example, hand 0 with
     * direction 1 starts at (64, 38).
     */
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
    private int hand;
    private int splitCardX;
    private int slotIndex;
    private boolean showMarker;
    private Card movingCard;
    /**
     * Chip counts for three kinds, filled by table.splitIntoChips and read by drawCounters.
     */
    private int[] chips = new int[3];
    private int chipX;
    private int chipY;
    private Card[] dealtCards;
    
    /**
     * Starting y of lifted chips, by direction: direction 0 starts low at 120 and rises, and
     * direction 1 starts at 30 and falls.
     */
    private int[] startPos = {120, 30};
    private int[] endPos = {100, 85};
    
    // Amounts, animation counters and the current animation mode
    private int[] amounts;
    /**
     * Counts frames for chip lifts separately from frame, so a lift can run inside a longer
     * sequence that counts with frame.
     */
    private int liftFrame;
    private int dealtIndex;
    /**
     * One entry per hand: 0 moves chips up, 1 moves them down, and during payout -1 means that
     * hand has nothing to animate.
     */
    private int[] directions;
    private int animation;
    
	public GameScreen(BlackjackTable table, Canvas canvas) 
	{
        this.table = table; this.canvas = canvas;
        amounts = new int[2];
        directions = new int[2];
        reset();
	}
    
    public void enableSplit()
    {
    	enabled[3] = true;
    }
    public void enableDouble()
    {
    	enabled[2] = true;
    }
    
    public void setRoundOver(boolean roundOver) {
        this.roundOver = roundOver;
    }
    
    public void setOutOfChips(boolean outOfChips) {
        this.outOfChips = outOfChips;
        drawMode = DRAW_DONE;
    }
    
    public void setSelectedHand(int hand) {
        this.hand = hand;
    }
    
    public void setMenuVisible(boolean menuVisible) {
        this.menuVisible = menuVisible;
    }
    
    public void reset() {
        enabled[2]=false;
        enabled[3]=false;
        setMenuVisible(false);
        selectedItem = 0;
        slideX = 30;
    }
    
    /**
     * Cancels any running task first so that only one task advances the counters. The updates run
     * on the timer's thread, not the UI thread.
     */
    private void startAnimation() {
        if (animationTask != null) {
            animationTask.cancel();
        }
        frame = 0;
        liftFrame = 0;
        dealtIndex = 0;
        animationTask = new TimerTask() {
            public void run() {
                switch(animation) 
                {
                    case SPLITTING:
                        updateReveal();
                        break;
                    case DOUBLING:
                        updateTransfer();
                        break;
                    case DEALING: 
                        updateSequence();
                        break;
                    case HITTING:
                        updateDrop();
                        break;
                    case DEALER_DRAWING:
                        updateSwap();
                        break;
                    case PAYING:
                        updateCapture();
                        break;
                    case INSURING:
                        updateCount();
                        break;
                    default: 
                        cancel();
                        break;
                }
            }
        };
        ResourceStore.timer.schedule(animationTask, 0, 50);
    }

    /**
     * CHOOSING only shows the menu. HITTING and DEALER_DRAWING start a single-card animation with
     * the given card. Other codes just record the mode and the card.
     */
    public void enterState(int mode, Card card) {
        animation = mode; movingCard = card; frame = 0;
        switch(mode) 
        {
            case CHOOSING:
                drawMode = DRAW_NONE;
                setMenuVisible(true);
                break;
            case HITTING:
                drawMode = DRAW_PLAYER_CARD;
                startAnimation();
                break;
            case DEALER_DRAWING:
                drawMode = DRAW_DEALER_CARD;
                startAnimation();
                break;
            default:
                break;
        }
    }

    /**
     * cards is read in deal order: indexes 0 and 2 fly to the player and 1 and 3 slide to the
     * dealer, so it needs at least four entries. The bet chips are animated before the first card.
     */
    public void startDeal(Card[] cards, int bet) 
    {
        dealtCards = cards;
    	
    	amounts[0] = bet;
        animation = DEALING;
        directions[0] = 0;
        drawMode = DRAW_CHIPS;
        hand = 0;
        startAnimation();
    }
    
    public void startSplit(Card card, int bet)
    {
        // Both hands get the same amount, and the split sequence later lifts chips for each hand
        // from it.
        movingCard = card; amounts[0]=bet; amounts[1]=bet; 
        animation = SPLITTING;
        drawMode = DRAW_SPLIT_CARD;
        startAnimation();
    }
    
    public void startDouble(Card card, int bet) 
    {
        movingCard = card; amounts[hand] = bet;
        animation = DOUBLING;
        drawMode = DRAW_CHIPS;
        startAnimation();
    }
    
    public void startPayout(int[] results, int[] payouts)
    {
        // Keeps the caller's arrays themselves, so later writes to directions by other animations
        // land in those arrays.
        directions = results;
        amounts = payouts;
        animation = PAYING;
        drawMode = DRAW_CHIPS;
        hand = 0;
        
        // When neither hand has anything to pay, the round ends at once and no task is scheduled.
        if (directions[0] == -1 && directions[1] == -1)
        {
            setRoundOver(true);
            drawMode = DRAW_DONE;
            setMenuVisible(false);
            return;
        }
        
        // If the first hand has nothing to animate, payout starts with the second hand.
        if (directions[hand] == -1) 
        {
            hand = 1;
        } 
        
        setMenuVisible(false);
        startAnimation();
    }
    
    public void startInsurance(int amount) {
        amounts[0] = amount;
        animation = INSURING;
        drawMode = DRAW_CHIPS;
        setMenuVisible(false);
        startAnimation();
    }
    
    public void handleKey(int action) 
    {
    	// Outside CHOOSING only FIRE matters: after a finished round it resets the table, and when
    	// out of chips it opens the bet screen.
    	if (animation == CHOOSING) {
    		handleAction(action);
    	} else if (action == Canvas.FIRE) {
            if (roundOver)
            {
                table.resetTable();
            }
            else if (outOfChips)
            {
                table.showBetScreen();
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
        		// Steps left with wrap-around until it reaches an enabled item. For example, from
        		// 0 with double and split off it visits 3, then 2, and stops at 1.
        		do
                {
        			selectedItem--;
        			if (selectedItem < 0)
        			{
        				selectedItem = 3;
        			}
        		} while (!enabled[selectedItem]);
        		canvas.repaint();
        		break;
        	case Canvas.RIGHT:
        		do 
                {
        			selectedItem++;
        			if (selectedItem == 4)
        			{
        				selectedItem = 0;
        			}
        		} while (!enabled[selectedItem]);
        		canvas.repaint();
        		break;
            case Canvas.FIRE:
                switch(selectedItem) 
                {
                    case 0:
                        table.hit();
                        break;
                    case 1:
                        table.stand();
                        break;
                    case 2:
                        table.doubleDown();
                        break;
                    case 3:
                        table.splitPair();
                        break;
                }
                // After any choice, double and split are turned off and the cursor returns to hit,
                // so those two are offered only until the next action.
                enabled[2]=false;
                enabled[3]=false;
                selectedItem = 0;
                break;
        }
    }

    public void paint(Graphics g)
    {
        // The table is drawn first so the menu and the moving card or chips appear on top.
        // DRAW_NONE and DRAW_DONE add nothing.
        table.paint(g);
        if (menuVisible) 
        {
            drawMenu(g);
        }
        switch(drawMode)
        {
            case DRAW_PLAYER_CARD:
                drawPlayerCard(g);
                break;
            case DRAW_DEALER_CARD:
                drawCursor(g);
                break;
            case DRAW_CHIPS:
                drawCounters(g);
                break;
            case DRAW_SPLIT_CARD:
                movingCard.draw(g, splitCardX, 85);
                break;
        }
    }
    
    private void drawMenu(Graphics g)
    {
        g.setClip(0, panelY[ResourceStore.languageIndex], 176, 
                panelHeight[ResourceStore.languageIndex]);
        g.setColor(0xffff00);
        g.setFont(ResourceStore.largeFont);
        // All four labels (strings 18 to 21) are drawn in yellow, then the selected one is drawn
        // again in magenta on top of itself.
        for (int i = MENU_SIZE - 1; i >= 0; i--) 
        {
            g.drawString(ResourceStore.strings[i + 18], menuX[ResourceStore.languageIndex][i], 
                    menuY[ResourceStore.languageIndex][i], Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(0xff00ff);
        g.drawString(ResourceStore.strings[selectedItem + 18], menuX[ResourceStore.languageIndex][selectedItem], 
                menuY[ResourceStore.languageIndex][selectedItem], Graphics.LEFT | Graphics.TOP);
    }
    
    private void drawPlayerCard(Graphics g) 
    {
        // Clips to the current flight frame's size at the hand's x and shifts the sheet so that
        // frame's region shows through the clip.
        g.setClip(bannerX[hand], 0, clipWidth, clipHeight);
        g.drawImage(CardAssets.cardSheet, bannerX[hand] - imageOffsetX, 
        0 - imageOffsetY, Graphics.LEFT | Graphics.TOP);
        if (showMarker) 
        {
            // The marker is a 24 by 34 card region, drawn from the sheet at sheetOffset.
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
    	// level moves each chip one pixel right and up. For example, counts {2, 1, 0} draw three
    	// 12 by 12 chips stacked diagonally.
    	int level = 0;
    	for (int suit = 0; suit < 3; ++suit) 
        {
    		for (int n = 0; n < chips[suit]; ++n)
            {
    			g.setClip(chipX + level, chipY - level, 12, 12);
    			g.drawImage(CardAssets.cardSheet, chipX + level - CardAssets.cornerOffsets[suit][0], 
    					chipY - level - CardAssets.cornerOffsets[suit][1], Graphics.LEFT | Graphics.TOP);
    			++level;
    		}
    	}
    }

    /**
     * Deal order: DRAW_CHIPS lifts the bet over six liftFrame ticks. Player and dealer cards then
     * alternate at seven ticks each, until the dealer card at index 3 lands and the table is told.
     */
    private void updateSequence() 
    {
        switch (drawMode) 
        {
            case DRAW_PLAYER_CARD:
            {
                advanceDrop();
                // advanceDrop increments frame, so frame 7 means all seven drop steps (0 to 6)
                // have run and the card has already been added.
                if (frame == 7) 
                {
                    drawMode = DRAW_DEALER_CARD;
                    slideY = -12;
                    frame = 0; dealtIndex++;
                    movingCard = dealtCards[dealtIndex];
                }
            }
            break;
            case DRAW_DEALER_CARD: 
            {                
                advanceSlide();
                if (frame == 7) 
                {
                    if (dealtIndex == 3) 
                    {
                        // Clearing the reference tells restartAnimation that nothing is left to
                        // resume.
                        animationTask.cancel(); animationTask=null; 
                        table.dealerCardDealt();
                        return;
                    }
                    drawMode = DRAW_PLAYER_CARD;
                    frame = 0;
                    dealtIndex++;
                    movingCard = dealtCards[dealtIndex];
                }
            }
            break;
            case DRAW_CHIPS: 
            {
                updateLift();
                // updateLift places the stack and moves liftFrame to 6 in the same call, so the
                // next tick starts the first card.
                if (liftFrame == 6) 
                {
                    drawMode = DRAW_PLAYER_CARD;
                    frame = 0;
                    movingCard = dealtCards[dealtIndex];
                }
            }
            break;
            default:
                animationTask.cancel();
        }   
    }
    
    private void updateDrop() {
        advanceDrop();
        if (frame == 6) {
            animationTask.cancel(); animationTask=null; table.playerCardDealt();
        }
    }
    
    private void updateSwap() {
        advanceSlide();
        if (frame == 7) {
            animationTask.cancel(); animationTask=null; table.dealerCardDealt();
        }
    }
    
    /**
     * Frames 0 to 5 copy that flight frame's sheet offset and clip size. At frame 3 a marker card
     * appears at the hand's x and y 40, at frame 4 it moves 15 left and 25 down, and at frame 5
     * the card is handed to the table.
     */
    private void advanceDrop() {
        if (frame < 6) {
            imageOffsetX = CardAssets.flightOffsets[frame][0];
            imageOffsetY = CardAssets.flightOffsets[frame][1];
            clipWidth = CardAssets.flightSizes[frame][0];
            clipHeight = CardAssets.flightSizes[frame][1];
        }
        switch(frame) 
        {
            case 3:
                dropX = bannerX[hand];
                dropY = 40;
                showMarker = true;
                break;
            case 4:
                dropX = dropX - 15;
                dropY = dropY + 25;
                break;
            case 5:
                showMarker = false;
                table.addPlayerCard(movingCard);
                break;
        }
        canvas.repaint();
        frame++;
    }

    /**
     * Frame 0 resets the card to y -12 and falls through, and frames 0 to 5 each move it down 4,
     * ending at y 12. Frame 6 moves slideX 12 to the right for the next dealer card, hands the
     * card over and ends the overlay.
     */
    private void advanceSlide() 
    {
        switch(frame) 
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
	            table.addDealerCard(movingCard);
	            drawMode = DRAW_DONE;
	            break;
        }
        frame++;
    }
    
    /**
     * Tick 0 splits the amount and places the chips at the direction's start y and the slot's x.
     * Ticks 0 to 4 each move them 5 pixels, for example from 120 to 95 for direction 0. Tick 5
     * hands the stack to the table without moving it, and later ticks only count.
     */
    private void updateLift() 
    {      
        switch(liftFrame) 
        {
            case 0:
                chipY = startPos[directions[hand]];
                table.splitIntoChips(amounts[hand], chips);
                if (directions[hand]==0)
                {
                    slotIndex = hand << 1;
                    chipX = spawnPoints[slotIndex][0];
                } 
                else if (directions[hand]==1)
                {
                    slotIndex = (hand << 1) + 1;
                    chipX = spawnPoints[slotIndex][0];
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
                table.setChipStack(slotIndex, chips, chipX, chipY);
                liftFrame++;
                return;
            
            default:
                liftFrame++;
                return;
        }
        
        if(directions[hand]==0) 
        {
            chipY -= 5;
        }
        else if(directions[hand]==1) 
        {
            chipY += 5;
        }
        
        canvas.repaint();
        liftFrame++;
    }

    /**
     * Doubling first runs a chip lift for the current hand (liftFrame 0 to 5, advanced inside
     * updateLift). It then runs a card drop (liftFrame 6 to 11, advanced here, with frame reset at
     * 6). At 12 it ends and calls playerCardDealt.
     */
    private void updateTransfer() 
    {
        switch (liftFrame)
        {
	        case 0: 
	            // Forces direction 0 so the doubled bet's chips rise.
	            directions[hand] = 0; drawMode = DRAW_CHIPS;
	        case 1:
	        case 2:
	        case 3:
	        case 4:
	        case 5:
	            updateLift();
	            break;
	        case 6:
	            drawMode = DRAW_PLAYER_CARD;
	            frame = 0;
	        case 7:
	        case 8:
	        case 9:
	        case 10:
	        case 11:
	            advanceDrop();
	            liftFrame++;
	            break;
	        case 12:
	            animationTask.cancel(); animationTask=null; table.playerCardDealt();
	            break;
	        default:
	            animationTask.cancel();
	            break;
        }
    }

    /**
     * Split sequence: frames 0 to 8 slide the moved card right from x 30 by 10 a frame, and frame
     * 9 gives it to the second hand. Frames 10 to 15 run a chip lift for hand 0 and frames 16 to
     * 21 run one for hand 1. Frame 22 ends with scoreSplitHands.
     */
    private void updateReveal()
    {
        switch(frame) 
        {
	        case 0:
	            splitCardX = 30;
	        case 1:
	        case 2:
	        case 3:
	        case 4:
	        case 5:
	        case 6:
	        case 7:
	        case 8:
	            canvas.repaint();
	            splitCardX += 10;
	            break;
	        case 9:
	            table.addSecondHandCard(movingCard);
	            break;
	        case 10:
	            // Each lift needs liftFrame reset and direction 0, so that hand's chips rise into
	            // its slot.
	            hand = 0;
	            liftFrame = 0;
	            directions[0] = 0;
	            drawMode = DRAW_CHIPS;
	        case 11:
	        case 12:
	        case 13:
	        case 14:
	        case 15:
	            updateLift();
	            break;
	        case 16:
	            hand = 1;
	            liftFrame = 0;
	            directions[1] = 0;
	            drawMode = DRAW_CHIPS;
	        case 17:
	        case 18:
	        case 19:
	        case 20:
	        case 21:
	            updateLift();
	            break;
	        case 22:
	            animationTask.cancel(); animationTask=null; 
	            hand = 0; table.scoreSplitHands(); 
	            break;
	        default:
	            animationTask.cancel();
	            break;
        }
        frame++;
    }
    
    /**
     * For each paid hand, frame 0 places the chips at the hand's path start, first clearing the
     * hand's slot when direction is 0. Frames 0 to 5 move them 7 pixels up or down, for example
     * from y 100 to 58 for hand 0 with direction 0. Frame 6 places the stack.
     */
    private void updateCapture() {
        switch(frame) {
                case 0:
                    if (directions[hand]==-1) {
                        frame=8;
                        break;
                    }
                    if (directions[hand]==0) {
                        slotIndex = hand << 1;
                        table.clearChipStack(slotIndex);
                    }
                    table.splitIntoChips(amounts[hand], chips);
                    chipX = pathPoints[hand][directions[hand]][0];
                    chipY = pathPoints[hand][directions[hand]][1];
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    if (directions[hand]==0) chipY -= 7;
                    else chipY += 7;    
                    canvas.repaint();
                    break;
                case 6:
                    if (directions[hand]==0) slotIndex = hand << 1;
                    else if (directions[hand]==1) slotIndex = (hand << 1) + 1;
                    table.setChipStack(slotIndex, chips, chipX, chipY);
                    // After hand 0, frame -1 plus the increment below restarts at frame 0 for hand
                    // 1. If hand 1 has nothing to pay, control falls into case 7 and the round
                    // ends.
                    if (hand==0) {
                        setSelectedHand(1); 
                        if (directions[hand]!=-1) {
                            frame=-1;
                            break;
                        }
                    }
                case 7:
                    animationTask.cancel(); setRoundOver(true); animationTask=null; 
                    break;
                default:
                    animationTask.cancel();
                    break;
            }
            frame++;
    }
    
    /**
     * Insurance chips start at (100, 120) and rise 5 pixels a frame over frames 0 to 14, reaching
     * y 45. Frame 15 hides them, and frame 16 stops the task and calls settleInsurance(true).
     */
    private void updateCount() {
        switch(frame) {
            case 0:
                table.splitIntoChips(amounts[0], chips);
                chipX = 100;
                chipY = 120;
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
                chipY -= 5;
                canvas.repaint();
                break;
            case 15:
                drawMode = DRAW_DONE;
                canvas.repaint();
                break;
            case 16:
                animationTask.cancel(); animationTask=null; table.settleInsurance(true);
                break;
            default: 
                animationTask.cancel();
                break;
        }
        frame++;
    }

    /**
     * Cancels the task without clearing animationTask, so restartAnimation can tell that an
     * animation was interrupted.
     */
    public void stopAnimation() {
        TimerTask task = animationTask;
        if (task!=null) task.cancel();
    }
    
    /**
     * Schedules a fresh task with the same dispatch but keeps frame, liftFrame and the other
     * counters, so the sequence resumes where it stopped. It does nothing when no task was
     * running.
     */
    public void restartAnimation() {
        if (animationTask!=null) {
            animationTask = new TimerTask() {
                public void run() {
                                  switch(animation) {
                                  case SPLITTING:  updateReveal(); break;
                                  case DOUBLING:    updateTransfer(); break;
                                  case DEALING: updateSequence(); break;
                                  case HITTING:    updateDrop(); break;
                                  case DEALER_DRAWING:  updateSwap(); break;
                                  case PAYING:                  updateCapture(); break;
                                  case INSURING:                  updateCount(); break;
                                  default: cancel(); break;
                }
                }
            };
            ResourceStore.timer.schedule(animationTask, 0, 50);
        }
    }
	/**
	 * Cancels any task and drops the arrays, so no method that uses those arrays may run
	 * afterwards.
	 */
	public void dispose() 
    {
        amounts = null;
		directions = null;
		enabled = null;
        if (animationTask!=null) animationTask.cancel();
        animationTask = null;
	}
}
