package unnamed;

import java.util.Vector;

public class SlotStacks {
  private int balance;
  private Vector[] stacks;
  private int[] counts;
  private boolean settled;

  public SlotStacks(int balance) {
    this.balance = balance;
    this.stacks = new Vector[2];
    this.stacks[0] = new Vector(5, 2);
    this.stacks[1] = new Vector(5, 2);
    this.counts = new int[2];
  }

  public void push(int index, Card card) {
    this.stacks[index].addElement(card);
  }

  public void deduct(int amount) {
    this.balance -= amount;
  }

  public void credit(int amount) {
    this.balance += amount;
  }

  public void reset() {
    this.stacks[0].removeAllElements();
    this.stacks[1].removeAllElements();
    this.counts[0] = 0;
    this.counts[1] = 0;
    this.settled = false;
  }

  public int getBalance() {
    return this.balance;
  }

  public void setBalance(int balance) {
    this.balance = balance;
  }

  public void assignCount(int index, int amount) {
    this.counts[index] = amount;
    this.balance -= amount;
  }

  public int getCount(int index) {
    return this.counts[index];
  }

  public void doubleCount(int index) {
    this.balance -= this.counts[index];
    this.counts[index] <<= 1;
  }

  public Card firstItem(int index) {
    if (this.stacks[index].size() > 0) {
      return (Card)this.stacks[index].elementAt(0);
    }
    return null;
  }

  public Card lastItem(int index) {
    if (this.stacks[index].size() >= 2) {
      return (Card)this.stacks[index].elementAt(this.stacks[index].size() - 1);
    }
    return null;
  }

  public int sizeOf(int index) {
    return this.stacks[index].size();
  }

  public void settle() {
    if (!this.settled) {
      this.stacks[0].removeElementAt(1);
      assignCount(1, this.counts[0]);
      this.settled = true;
    }
  }

  public void release() {
    this.stacks[0] = null;
    this.stacks[1] = null;
    this.stacks = null;
    this.counts = null;
  }
}
