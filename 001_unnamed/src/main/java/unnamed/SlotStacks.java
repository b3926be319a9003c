/*
 * Tracks the player's balance plus up to two hands and their bets. Placing, doubling or splitting
 * a bet takes the stake from the balance right away, and credit adds winnings back. reset clears
 * both hands and bets but keeps the balance. After release, no method that uses the hands or bets
 * may be called.
 */
package unnamed;

import java.util.Vector;

public class SlotStacks {
  private int balance;
  private Vector[] hands;
  private int[] bets;
  private boolean splitDone;

  public SlotStacks(int balance) {
    this.balance = balance;
    this.hands = new Vector[2];
    this.hands[0] = new Vector(5, 2);
    this.hands[1] = new Vector(5, 2);
    this.bets = new int[2];
  }

  public void addCard(int index, Card card) {
    this.hands[index].addElement(card);
  }

  public void deduct(int amount) {
    this.balance -= amount;
  }

  public void credit(int amount) {
    this.balance += amount;
  }

  public void reset() {
    this.hands[0].removeAllElements();
    this.hands[1].removeAllElements();
    this.bets[0] = 0;
    this.bets[1] = 0;
    this.splitDone = false;
  }

  public int getBalance() {
    return this.balance;
  }

  public void setBalance(int balance) {
    this.balance = balance;
  }

  public void placeBet(int index, int amount) {
    this.bets[index] = amount;
    this.balance -= amount;
  }

  public int getBet(int index) {
    return this.bets[index];
  }

  public void doubleBet(int index) {
    this.balance -= this.bets[index];
    // The extra stake equal to the old bet was taken from the balance just above. For example, a
    // bet of 10 costs 10 more and becomes 20.
    this.bets[index] <<= 1;
  }

  public Card firstCard(int index) {
    if (this.hands[index].size() > 0) {
      return (Card)this.hands[index].elementAt(0);
    }
    return null;
  }

  public Card lastCard(int index) {
    // Returns null for a hand with fewer than two cards.
    if (this.hands[index].size() >= 2) {
      return (Card)this.hands[index].elementAt(this.hands[index].size() - 1);
    }
    return null;
  }

  public int cardCount(int index) {
    return this.hands[index].size();
  }

  public void split() {
    if (!this.splitDone) {
      // Drops hand 0's second card and charges hand 1 the same bet. The splitDone flag makes later
      // calls do nothing until reset.
      this.hands[0].removeElementAt(1);
      placeBet(1, this.bets[0]);
      this.splitDone = true;
    }
  }

  public void release() {
    this.hands[0] = null;
    this.hands[1] = null;
    this.hands = null;
    this.bets = null;
  }
}
