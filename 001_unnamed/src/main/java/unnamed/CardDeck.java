/*
 * Models a shoe of several 52-card decks: each card is built once, and a shuffled index array maps
 * draw positions onto those cards. Call shuffle before the first draw.
 */
package unnamed;

import java.util.Random;

public class CardDeck
{
    private final int 
        RESHUFFLE_LIMIT = 30,
        DECK_SIZE = 52;

    private Card[] cards;
    private int[] order;
    private int totalSize, reshuffleAt, position;
    private Random random;

    public CardDeck(int decks)
    {
	totalSize = DECK_SIZE * decks;
	// With two decks, 104 minus 30 gives a reshuffle after the 74th draw.
	reshuffleAt = totalSize - RESHUFFLE_LIMIT;
	cards = new Card[DECK_SIZE];
	order = new int[totalSize];
	random = new Random();
	buildDeck(decks);
    }

    public void buildDeck(int decks)
    {
	int slot = 0;
	for (int suitIndex = 0; suitIndex < 4; suitIndex++) {
	    for (int value = 1; value <= 10; value++) {
	        cards[slot++] = new Card(suitIndex, value, value);
	    }
	    // Each suit gets three more cards that reuse 10 but differ in the third argument, making
	    // 13 per suit.
	    cards[slot++] = new Card(suitIndex, 10, 11);
	    cards[slot++] = new Card(suitIndex, 10, 12);
	    cards[slot++] = new Card(suitIndex, 10, 13);
	}
    }

    public void shuffle()
    {
	for (int index = 0; index < totalSize; index++) {
	    // Each deck copy adds indices 0 to 51, so with two decks every card index appears twice.
	    order[index] = index % DECK_SIZE;
	}
	for (int index = totalSize - 1; index > 0; index--) {
	    // The remainder can be negative, so its sign is flipped to get a valid slot.
	    int pick = random.nextInt() % (index + 1);
	    if (pick < 0)
		pick = -pick;
	    int card = order[pick];
	    order[pick] = order[index];
	    order[index] = card;
	}
	position = 0;
    }

    public Card drawCard()
    {
	Card result = cards[order[position]];
	// Reaching the limit reshuffles the whole shoe and restarts from position zero.
	if (++position == reshuffleAt) {
	    shuffle();
	}
	return result;
    }

    public void release()
    {
	for (int index = 0; index < 52; index++) {
            cards[index] = null;
        }
	cards = null;
	order = null;
	random = null;
    }
}
