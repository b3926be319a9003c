/*
 * Runs blackjack rounds between a player and a dealer on a small MIDP canvas, with splitting into
 * two hands, doubling and insurance. A round begins in resetTable, which opens the bet panel. The
 * panel calls deal, and the table view then brings the cards in through addPlayerCard and
 * addDealerCard, with playerCardDealt and dealerCardDealt run after they are shown. Those methods
 * either return the view to idle state 0 for player input or move play on, and stand and endRound
 * hand over to the dealer, who draws below 17 before settleRound pays. handScores, dealerScores,
 * payouts and resultCodes are shared across these steps and indexed by activeHand, while
 * SlotStacks keeps the balance, bets and player cards.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class BlackjackTable {
  private final int phaseBetting;
  private final int phaseDealing;
  private final int seatDealer;
  private final int seatPlayer;
  private final int seatSplit;
  /**
   * X positions of the score text for hand 0 and hand 1.
   */
  private final int[] seatLabelX;
  private final int handY;
  private final int blackjackValue;
  private final int dealerStandValue;
  private final int softHitLimit;
  private final int chipUnit;
  private final int messageY;
  private final int cardStartX;
  private final int cardSpacing;
  private final int textY;
  private final int dealerCardX;
  private final int playerCardX;
  private final int dealerCardBaseX;
  private final int playerCardY;
  private final int dealerCardY;
  private final int labelX;
  private final int labelY;
  private GameCanvas canvas;
  private GameScreen tableView;
  private InsuranceScreen insuranceView;
  private BetSelector chipPanel;
  private CardDeck deck;
  private SlotStacks bank;
  private Vector dealerHand;
  /**
   * Per hand: [0] is the best total, counting the first ace as 11 when that fits; [1] is the same
   * cards with that ace as 1, or 0 when there is no such alternate.
   */
  private int[][] handScores;
  private int[] dealerScores;
  private Card[] dealtCards;
  /**
   * When true, paint shows every dealer card and the dealer total instead of the hidden second
   * card.
   */
  private boolean roundOver;
  private boolean handSplit;
  private boolean doubled;
  private boolean hasSave;
  private boolean outOfChips;
  /**
   * Is 0 unless the hand was split, and then becomes 1 once hand 0 is finished.
   */
  private int activeHand;
  /**
   * -1 means no result yet; 0 win, 1 loss, 2 push, 3 blackjack. Adding 22 gives the index of the
   * message in ResourceStore.strings.
   */
  private int[] handResult;
  private int[] payouts;
  /**
   * Counts for each of three chip types, for each of four stacks; paint draws them at
   * chipPositions.
   */
  private int[][] chipCounts;
  private int[][] chipPositions;
  /**
   * 1 means won and 0 means lost; -1 means the hand is not reported to startPayout.
   */
  private int[] resultCodes;
  private boolean busted;
  /**
   * Five chars are enough for the longest score text, "nn/nn".
   */
  private char[] scoreChars;

  public BlackjackTable(GameCanvas canvas) {
    this.phaseBetting = 0;
    this.phaseDealing = 1;
    this.seatDealer = 0;
    this.seatPlayer = 1;
    this.seatSplit = 2;
    this.seatLabelX = new int[] {30, 140};
    this.handY = 120;
    this.blackjackValue = 21;
    this.dealerStandValue = 17;
    this.softHitLimit = 10;
    this.chipUnit = 100;
    this.messageY = 150;
    this.cardStartX = 30;
    this.cardSpacing = 12;
    this.textY = 20;
    this.dealerCardX = 32;
    this.playerCardX = 132;
    this.dealerCardBaseX = 120;
    this.playerCardY = 80;
    this.dealerCardY = 70;
    this.labelX = 15;
    this.labelY = 20;
    this.canvas = canvas;
    this.dealtCards = new Card[4];
    this.handScores = new int[2][2];
    this.dealerScores = new int[2];
    this.handResult = new int[2];
    this.dealerHand = new Vector<Card>(2, 5);
    this.payouts = new int[2];
    this.chipCounts = new int[4][3];
    this.chipPositions = new int[4][2];
    this.resultCodes = new int[2];
    this.scoreChars = new char[5];
    this.tableView = new GameScreen(this, canvas);
    this.insuranceView = new InsuranceScreen(this, canvas);
    this.chipPanel = new BetSelector(this, canvas);
    this.bank = new SlotStacks(1000);
    this.deck = new CardDeck(6);
  }

  /**
   * Starting fresh clears the saved-bank flag on disk and restores a balance of 1000 and a bet of
   * 5; loading takes both from the record instead. A zero balance after either path skips the bet
   * panel and shows the out-of-chips table.
   */
  public void beginSession(boolean loadSaved) {
    if (!loadSaved) {
      saveGame(false);
      this.bank.setBalance(1000);
      this.chipPanel.setBet(5);
    } else {
      loadSave();
    }
    this.outOfChips = false;
    this.deck.shuffle();
    if (this.bank.getBalance() > 0) {
      resetTable();
    } else {
      this.outOfChips = true;
      saveGame(false);
      this.tableView.setOutOfChips(this.outOfChips);
      this.canvas.setScreen(this.tableView);
      this.tableView.setOutOfChips(this.outOfChips);
    }
  }

  /**
   * Reads record 2 of blackdeal.dat as three ints: a flag that is 1 when a bank was saved, the
   * balance, and the bet. A missing record or any other length leaves the balance and bet
   * unchanged and hasSave false.
   */
  public void loadSave() {
    this.hasSave = false;
    ResourceStore.ensureRecordStore("blackdeal.dat");
    if (ResourceStore.readRecord("blackdeal.dat", 2)) {
      int[] values = ResourceStore.readIntArray();
      if (values != null && values.length == 3) {
        this.hasSave = values[0] == 1;
        this.bank.setBalance(values[1]);
        this.chipPanel.setBet(values[2]);
      }
    }
  }

  /**
   * Writes the three-int layout that loadSave expects. The balance is kept only when asked and
   * above zero; otherwise the flag and balance are written as 0, so a broke player restarts from
   * 1000. The bet is always written.
   */
  public void saveGame(boolean saveBank) {
    int[] values = new int[3];
    if (saveBank && this.bank.getBalance() > 0) {
      values[0] = 1;
      values[1] = this.bank.getBalance();
    } else {
      values[0] = 0;
      values[1] = 0;
    }
    values[2] = this.chipPanel.getBet();
    ResourceStore.beginWrite();
    ResourceStore.writeIntArray(values);
    ResourceStore.writeRecord("blackdeal.dat", 2);
  }

  public boolean hasSavedGame() {
    return this.hasSave;
  }

  public void setChipStack(int hand, int[] positions, int x, int y) {
    int i = 0;
    while (i < 3) {
      this.chipCounts[hand][i] = positions[i];
      ++i;
    }
    this.chipPositions[hand][0] = x;
    this.chipPositions[hand][1] = y;
  }

  /**
   * Clears every per-hand and dealer total, result and chip stack before a new round. With a zero
   * balance the round cannot start, and the out-of-chips table is shown. Otherwise the bet panel
   * opens with its maximum capped at the balance.
   */
  public void resetTable() {
    this.activeHand = 0;
    this.bank.reset();
    this.tableView.reset();
    int result = 0;
    while (result < 2) {
      this.handScores[result][0] = 0;
      this.handScores[result][1] = 0;
      this.handResult[result] = -1;
      this.payouts[result] = 0;
      this.resultCodes[result] = -1;
      ++result;
    }
    int hand = 0;
    while (hand < 4) {
      this.clearChipStack(hand);
      ++hand;
    }
    this.dealerHand.removeAllElements();
    this.dealerScores[0] = 0;
    this.dealerScores[1] = 0;
    this.tableView.setRoundOver(false);
    this.tableView.setOutOfChips(false);
    this.handSplit = false;
    this.doubled = false;
    this.roundOver = false;
    if (this.bank.getBalance() == 0) {
      this.outOfChips = true;
      saveGame(false);
      int cleared = 0;
      while (cleared < 3) {
        this.clearChipStack(cleared);
        ++cleared;
      }
      this.tableView.setOutOfChips(this.outOfChips);
      this.canvas.setScreen(this.tableView);
      this.canvas.repaint();
    } else {
      this.canvas.setScreen(this.chipPanel);
      this.canvas.setCommandVisible(true);
      this.chipPanel.setMaxBet(this.bank.getBalance());
      this.canvas.repaint();
    }
  }

  /**
   * Draws the next card from the shoe and passes it to the view in state 7, the player-card path;
   * it lands in whichever hand activeHand selects.
   */
  public void hit() {
    this.tableView.enterState(7, this.deck.drawCard());
  }

  /**
   * Clearing the alternate total hides the x/y score once the player commits. After a split,
   * standing on hand 0 moves to hand 1 and deals its second card at once, because each split hand
   * starts with one card. Only standing on the last hand lets the dealer play.
   */
  public void stand() {
    this.handScores[this.activeHand][1] = 0;
    if (this.handSplit && this.activeHand == 0) {
      ++this.activeHand;
      this.tableView.setSelectedHand(this.activeHand);
      this.hit();
      return;
    }
    this.endRound();
  }

  /**
   * The second card of hand 0 is read before SlotStacks splits, so the view can move it to the new
   * hand. Hand 0's totals are zeroed because scoreSplitHands rebuilds both hands from their first
   * cards.
   */
  public void splitPair() {
    this.handSplit = true;
    Card card = this.bank.lastCard(0);
    this.bank.split();
    this.handScores[0][0] = 0;
    this.handScores[0][1] = 0;
    this.clearChipStack(this.activeHand);
    this.tableView.startSplit(card, this.bank.getBet(0));
  }

  /**
   * Doubles the stake and deals one card. The doubled flag makes playerCardDealt end this hand
   * after that card instead of returning to idle.
   */
  public void doubleDown() {
    this.bank.doubleBet(this.activeHand);
    this.doubled = true;
    this.tableView.startDouble(this.deck.drawCard(), this.bank.getBet(this.activeHand));
  }

  /**
   * Places the bet and draws four cards into the reused dealtCards array for the opening deal.
   */
  public void deal(int bet) {
    this.canvas.setCommandVisible(false);
    this.canvas.setScreen(this.tableView);
    this.bank.placeBet(this.activeHand, bet);
    int i = 0;
    while (i < 4) {
      this.dealtCards[i] = this.deck.drawCard();
      ++i;
    }
    this.tableView.startDeal(this.dealtCards, bet);
  }

  public void showBetScreen() {
    this.canvas.setCommandVisible(true);
    this.canvas.switchScreen(0);
  }

  /**
   * Runs after a player card is shown. A bust records a loss. After a split, a bust moves play
   * from hand 0 to hand 1; if hand 0 is still under 22, the dealer plays for it, and otherwise the
   * losing bets are paid out at once with no dealer turn. Without a bust, a double or a split of
   * aces ends the hand after one card. Otherwise idle returns only once the hand is past its
   * opening cards, so the two-card opening deal leaves the next step to dealerCardDealt.
   */
  public void playerCardDealt() {
    this.canvas.repaint();
    if (this.busted) {
      this.handResult[this.activeHand] = 1;
      this.resultCodes[this.activeHand] = 0;
      this.doubled = false;
      if (this.handSplit) {
        if (this.activeHand == 0) {
          ++this.activeHand;
          this.tableView.setSelectedHand(this.activeHand);
          this.hit();
          return;
        }
        if (this.handScores[0][0] < 22) {
          this.endRound();
          return;
        }
      }
      this.payouts[0] = this.bank.getBet(0);
      this.payouts[1] = this.bank.getBet(1);
      this.tableView.startPayout(this.resultCodes, this.payouts);
      this.canvas.repaint();
    } else {
      if (this.doubled) {
        this.doubled = false;
        if (this.handSplit && this.activeHand == 0) {
          ++this.activeHand;
          this.tableView.setSelectedHand(this.activeHand);
          this.hit();
          return;
        }
        this.endRound();
        return;
      }
      if (this.handSplit && this.bank.firstCard(0).value == 1) {
        if (this.activeHand == 0) {
          ++this.activeHand;
          this.tableView.setSelectedHand(this.activeHand);
          this.hit();
          return;
        }
        this.endRound();
        return;
      }
      // && binds tighter than ||, so this reads as (split and exactly two cards) or more than two
      // cards.
      if (this.handSplit && this.bank.cardCount(this.activeHand) == 2 || this.bank.cardCount(this.activeHand) > 2) {
        this.canvas.setScreen(this.tableView);
        this.tableView.enterState(0, null);
        this.canvas.repaint();
      }
    }
  }

  /**
   * Records the card and the bust state for the active hand. At 21 or more the alternate total is
   * dropped, so only one number shows; then doubling is offered if it is allowed.
   */
  public void addPlayerCard(Card card) {
    this.bank.addCard(this.activeHand, card);
    this.busted = this.addToHandScore(this.activeHand, this.handScores[this.activeHand], card);
    if (this.handScores[this.activeHand][0] >= 21) {
      this.handScores[this.activeHand][1] = 0;
    }
    this.offerDouble();
  }

  public void addSecondHandCard(Card card) {
    this.bank.addCard(1, card);
  }

  /**
   * Dealer totals use the same two-slot scheme as the player hands; a dealer bust is found from
   * dealerScores in settleRound, so the return value is not needed here.
   */
  public void addDealerCard(Card card) {
    this.dealerHand.addElement(card);
    this.addToHandScore(0, this.dealerScores, card);
  }

  /**
   * With exactly two dealer cards, play begins. An ace showing leads to the insurance screen.
   * Otherwise blackjacks are settled, and split is offered if both player cards have equal value
   * and the balance covers a second bet. Past two cards, the dealer keeps drawing through state 9
   * while its best total is below 17, so a soft 17 with an ace as 11 stands.
   */
  public void dealerCardDealt() {
    if (this.dealerHand.size() == 2) {
      if (this.canTakeInsurance()) {
        this.canvas.setScreen(this.insuranceView);
        this.insuranceView.resetSelection();
        this.canvas.repaint();
      } else {
        if (this.checkBlackjack(false)) {
          return;
        }
        if (this.bank.firstCard(this.activeHand).value == this.bank.lastCard(this.activeHand).value && this.bank.getBalance() >= this.bank.getBet(this.activeHand)) {
          this.tableView.enableSplit();
        }
        this.tableView.enterState(0, null);
        this.canvas.repaint();
      }
    } else if (this.dealerScores[0] < 17) {
      this.tableView.enterState(9, this.deck.drawCard());
    } else {
      this.settleRound();
      this.canvas.repaint();
    }
  }

  /**
   * Doubling needs exactly two cards, a balance that covers the bet again, and either total
   * between 8 and 12. For a 6 and an ace, {17,7}, the 7 qualifies.
   */
  private void offerDouble() {
    if (this.bank.cardCount(this.activeHand) == 2 && this.bank.getBalance() >= this.bank.getBet(this.activeHand)) {
      if (this.handScores[this.activeHand][0] >= 8 && this.handScores[this.activeHand][0] <= 12 || this.handScores[this.activeHand][1] >= 8 && this.handScores[this.activeHand][1] <= 12) {
        this.tableView.enableDouble();
      }
    }
  }

  /**
   * Insurance costs half the bet, rounded down by the shift: a bet of 25 needs a balance of 12.
   */
  public boolean canTakeInsurance() {
    if (((Card) this.dealerHand.elementAt(0)).value == 1) {
      int half = this.bank.getBet(this.activeHand) >> 1;
      if (this.bank.getBalance() >= half) {
        return true;
      }
    }
    return false;
  }

  /**
   * Taking insurance first plays the view's insurance step; declining goes straight to settlement
   * with no deduction.
   */
  public void insuranceChosen(boolean take) {
    this.canvas.setScreen(this.tableView);
    this.canvas.repaint();
    if (take) {
      this.tableView.startInsurance(this.bank.getBet(this.activeHand) >> 1);
    } else {
      this.settleInsurance(take);
    }
  }

  /**
   * The insurance half-bet is deducted here. If both the dealer and the player hold 21, twice the
   * bet plus the half is credited: a bet of 20 costs 10 and returns 50, and the round ends as a
   * push. Otherwise blackjack checks and the split offer run as in dealerCardDealt.
   */
  public void settleInsurance(boolean take) {
    if (take) {
      this.bank.deduct(this.bank.getBet(this.activeHand) >> 1);
      if (this.dealerScores[0] == 21 && this.handScores[this.activeHand][0] == 21) {
        this.bank.credit((this.bank.getBet(this.activeHand) << 1) + (this.bank.getBet(this.activeHand) >> 1));
        this.handScores[0][1] = 0;
        this.roundOver = true;
        this.tableView.setRoundOver(true);
        this.handResult[this.activeHand] = 2;
        this.canvas.repaint();
        return;
      }
    }
    if (this.checkBlackjack(take)) {
      return;
    }
    if (this.bank.firstCard(this.activeHand).value == this.bank.lastCard(this.activeHand).value && this.bank.getBalance() >= this.bank.getBet(this.activeHand)) {
      this.tableView.enableSplit();
    }
    this.tableView.enterState(0, null);
    this.canvas.repaint();
  }

  /**
   * Setting roundOver makes paint show the dealer's hidden card and total. The dealer draws while
   * below 17; otherwise settlement runs at once.
   */
  public void endRound() {
    this.roundOver = true;
    this.handScores[0][1] = 0;
    this.handScores[1][1] = 0;
    this.canvas.setScreen(this.tableView);
    if (this.dealerScores[0] < 17) {
      this.tableView.enterState(9, this.deck.drawCard());
    } else {
      this.settleRound();
      this.canvas.repaint();
    }
  }

  // scores[0] is the hard total, scores[1] the soft total while an ace counts as 11
  public boolean addToHandScore(int hand, int[] scores, Card card) {
    // Trace from empty: a 6 gives {6,0}. An ace then adds 1 and 10 and keeps 7 as the alternate,
    // giving {17,7}. A 9 makes {26,16}, and since 26 is over 21 the alternate replaces it, giving
    // {16,0}. A later ace adds 1 to both totals. The method returns true once a total reaches 22.
    int value = card.value;
    scores[0] += value;
    if (value == 1) {
      if (scores[1] > 0) {
        ++scores[1];
      } else {
        scores[0] += 10;
        scores[1] = scores[0] - 10;
      }
      // An ace that pushes the 11-count past 21 falls back to counting as 1: a 15 plus an ace
      // gives 26, which collapses to 16.
      if (scores[0] > 21) {
        scores[0] = scores[1];
        scores[1] = 0;
      }
    } else if (scores[1] != 0) {
      scores[1] += value;
    }
    if (scores[0] > 21 && scores[1] > 0) {
      scores[0] = scores[1];
      scores[1] = 0;
    }
    return scores[1] >= 22 || scores[0] >= 22;
  }

  /**
   * Draws the background, then the first and latest card of each player hand overlapped, the
   * scores, the dealer cards, the messages, and finally the chip stacks. Anchor 20 is TOP|LEFT.
   * Each sprite is drawn by clipping to the target rectangle and shifting the whole sheet so that
   * the wanted region falls inside it.
   */
  public void paint(Graphics graphics) {
    graphics.setClip(0, 0, 176, 180);
    graphics.drawImage(CardAssets.tableImage, 0, 0, 20);
    Card card = this.bank.firstCard(0);
    if (card != null) {
      card.draw(graphics, 20, 80);
    }
    card = this.bank.lastCard(0);
    if (card != null) {
      card.draw(graphics, 32, 70);
    }
    card = this.bank.firstCard(1);
    if (card != null) {
      card.draw(graphics, 132, 80);
    }
    card = this.bank.lastCard(1);
    if (card != null) {
      card.draw(graphics, 120, 70);
    }
    graphics.setFont(ResourceStore.boldFont);
    graphics.setColor(16776960);
    graphics.setClip(0, 0, 176, 180);
    int i1 = 0;
    while (i1 < 2) {
      int t = 0;

      if (this.bank.cardCount(i1) >= 2) {
        boolean pair = false;
        // With an alternate total in range, the text reads alternate/best, for example 7/17.
        if (this.handScores[i1][1] > 0 && this.handScores[i1][1] < 22) {
          t = writeInt(this.handScores[i1][1], this.scoreChars, t);
          this.scoreChars[t++] = '/';
          pair = true;
        }
        if (this.handScores[i1][0] != 0) {
          t = writeInt(this.handScores[i1][0], this.scoreChars, t);
          pair = true;
        }

        if (pair) {
          graphics.drawChars(this.scoreChars, 0, t, this.seatLabelX[i1], 120, 20);
        }
      }
      ++i1;
    }
    int t = 0;
    if (this.dealerHand.size() > 0) {
      // Until the round ends, only the first dealer card is shown. While the dealer holds two
      // cards, a card back taken from the sheet covers the second.
      if (!this.roundOver) {
        Card first = (Card) this.dealerHand.elementAt(0);
        if (first != null) {
          first.draw(graphics, 30, 12);
        }
        if (this.dealerHand.size() == 2) {
          graphics.setClip(42, 12, 24, 34);
          graphics.drawImage(CardAssets.cardSheet, 42 - CardAssets.sheetOffset[0], 12 - CardAssets.sheetOffset[1], 20);
        }
      } else {
        int i = 0;
        while (i < this.dealerHand.size()) {
          ((Card) this.dealerHand.elementAt(i)).draw(graphics, 30 + i * 12, 12);
          ++i;
        }
        graphics.setClip(0, 0, 176, 180);
        i1 = writeInt(this.dealerScores[0], this.scoreChars, t);
        graphics.drawChars(this.scoreChars, 0, i1, 15, 20, 20);
      }
    }
    graphics.setClip(0, 0, 176, 180);
    if (this.outOfChips) {
      graphics.setColor(16776960);
      // The shift binds looser than the minus, so this is (176 - 8 * length) / 2, which centres
      // text at 8 pixels per character: 10 characters start at x 48.
      i1 = 176 - (ResourceStore.strings[26].length() << 3) >> 1;
      graphics.drawString(ResourceStore.strings[26], i1, 150, 20);
    }
    // An unsplit hand shows one centred result. A split shows both results only when both exist,
    // at x 10 and x 100.
    if (!this.handSplit) {
      if (this.handResult[0] != -1) {
        graphics.setColor(16776960);
        i1 = 176 - (ResourceStore.strings[this.handResult[0] + 22].length() << 3) >> 1;
        graphics.drawString(ResourceStore.strings[this.handResult[0] + 22], i1, 150, 20);
      }
    } else if (this.handResult[0] != -1 && this.handResult[1] != -1) {
      graphics.setColor(16776960);
      graphics.drawString(ResourceStore.strings[this.handResult[0] + 22], 10, 150, 20);
      graphics.drawString(ResourceStore.strings[this.handResult[1] + 22], 100, 150, 20);
    }
    // Each chip in a stack is drawn one pixel right of and above the previous one, across all
    // three types, so the stacks lean diagonally.
    int hand = 0;
    while (hand < 4) {
      int i2 = 0;
      int i = 0;
      while (i < 3) {
        i1 = 0;
        while (i1 < this.chipCounts[hand][i]) {
          graphics.setClip(this.chipPositions[hand][0] + i2, this.chipPositions[hand][1] - i2, 12, 12);
          graphics.drawImage(CardAssets.cardSheet, this.chipPositions[hand][0] + i2 - CardAssets.cornerOffsets[i][0], this.chipPositions[hand][1] - i2 - CardAssets.cornerOffsets[i][1], 20);
          ++i2;
          ++i1;
        }
        ++i;
      }
      ++hand;
    }
  }

  /**
   * Compares each played hand with the dealer, and a player bust loses before any dealer bust is
   * considered. A win credits twice the bet and a push credits the bet. A loss credits nothing and
   * records the bet as the amount lost. A push leaves resultCodes at -1.
   */
  public void settleRound() {
    int outcome;
    int handCount = 1;
    if (this.handSplit) {
      handCount = 2;
    }
    this.resultCodes[0] = -1;
    this.resultCodes[1] = -1;
    int hand = 0;
    while (hand < handCount) {
      // 0 = win, 1 = loss, 2 = push
      if (this.handScores[hand][0] > 21) {
        outcome = 1;
      } else if (this.dealerScores[0] > 21) {
        outcome = 0;
      } else if (this.handScores[hand][0] > this.dealerScores[0]) {
        outcome = 0;
      } else if (this.handScores[hand][0] == this.dealerScores[0]) {
        outcome = 2;
      } else {
        outcome = 1;
      }
      if (outcome == 0) {
        ResourceStore.playBeep();
        ResourceStore.vibrate();
        this.handResult[hand] = 0;
        this.payouts[hand] = this.bank.getBet(hand);
        this.bank.credit(this.payouts[hand] << 1);
        this.resultCodes[hand] = 1;
      } else if (outcome == 1) {
        this.handResult[hand] = 1;
        this.resultCodes[hand] = 0;
        this.payouts[hand] = this.bank.getBet(hand);
      } else {
        this.handResult[hand] = 2;
        this.bank.credit(this.bank.getBet(hand));
      }
      ++hand;
    }
    this.tableView.startPayout(this.resultCodes, this.payouts);
  }

  /**
   * Settles naturals on hand 0 right after the deal. Both at 21 is a push. A player 21 pays 3 to
   * 2: a bet of 20 gives a payout of 30 and a credit of 50. A dealer 21 loses the bet; if insured,
   * half the bet times 3 is credited, so a bet of 20 returns 30. Returns false when neither has
   * 21, so play continues.
   */
  public boolean checkBlackjack(boolean insured) {
    if (this.handScores[0][0] == 21 && this.dealerScores[0] == 21) {
      this.handScores[0][1] = 0;
      this.handResult[0] = 2;
      this.bank.credit(this.bank.getBet(0));
      this.roundOver = true;
      this.tableView.setRoundOver(true);
      this.canvas.repaint();
      return true;
    } else if (this.handScores[0][0] == 21) {
      this.resultCodes[0] = 1;
      this.resultCodes[1] = -1;
      this.handResult[0] = 3;
      int bet = this.bank.getBet(0);
      this.payouts[0] = bet + (bet >> 1);
      this.bank.credit(bet + this.payouts[0]);
      this.handScores[0][1] = 0;
      this.roundOver = true;
      this.tableView.startPayout(this.resultCodes, this.payouts);
      ResourceStore.playBeep();
      ResourceStore.vibrate();
      return true;
    } else if (this.dealerScores[0] == 21) {
      this.handScores[0][1] = 0;
      this.handResult[0] = 1;
      this.roundOver = true;
      if (insured) {
        this.resultCodes[0] = -1;
        this.bank.credit((this.bank.getBet(0) >> 1) * 3);
        this.tableView.setRoundOver(true);
        this.canvas.repaint();
        return true;
      } else {
        this.resultCodes[0] = 0;
        this.resultCodes[1] = -1;
        this.payouts[0] = this.bank.getBet(0);
        this.tableView.startPayout(this.resultCodes, this.payouts);
        return true;
      }
    } else {
      return false;
    }
  }

  /**
   * Rebuilds both split totals from each hand's first card, then deals hand 0 its second card.
   */
  public void scoreSplitHands() {
    this.addToHandScore(1, this.handScores[1], this.bank.firstCard(1));
    this.addToHandScore(0, this.handScores[0], this.bank.firstCard(0));
    this.hit();
  }

  public void hideView() {
    this.tableView.stopAnimation();
  }

  public void showView() {
    this.tableView.restartAnimation();
  }

  /**
   * Breaks an amount into 100, 25 and 5 chips, rounding any leftover below 5 up to one more 5
   * chip. For 137 this gives 1, 1 and 3.
   */
  public void splitIntoChips(int amount, int[] chips) {
    chips[0] = amount / 100;
    chips[1] = (amount - chips[0] * 100) / 25;
    int rest = (amount - chips[0] * 100) - chips[1] * 25;
    chips[2] = rest / 5;
    if (rest % 5 != 0) {
      ++chips[2];
    }
  }

  public void clearChipStack(int hand) {
    int i = 0;
    while (i < 3) {
      this.chipCounts[hand][i] = 0;
      ++i;
    }
  }

  public int getBalance() {
    return this.bank.getBalance();
  }

  /**
   * Writes the value as ASCII digits starting at idx and returns the next free index; it covers
   * one or two digits.
   */
  public static int writeInt(int value, char[] digits, int idx) {
    if (value > 9) {
      digits[idx++] = (char) (48 + value / 10);
    }
    digits[idx++] = (char) (48 + value % 10);
    return idx;
  }

  /**
   * Drops references so the objects can be collected; any later call on this table would hit null
   * fields.
   */
  public void release() {
    this.chipPanel = null;
    this.bank.release();
    this.bank = null;
    this.deck.release();
    this.deck = null;
    this.tableView.dispose();
    this.tableView = null;
    this.dealtCards = null;
    this.handScores = null;
    this.dealerScores = null;
    this.handResult = null;
    this.dealerHand = null;
    this.payouts = null;
    this.chipCounts = null;
    this.chipPositions = null;
    this.resultCodes = null;
  }
}
