package com.nortetix.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.jetbrains.annotations.NotNull;

/**
 * Compares two ordered sequences whose element types may differ and reports each element through a
 * callback: matched pairs, A-only extras and B-only extras. Any callback that returns false stops
 * the whole comparison at once.
 */
public abstract class IteratorComparatorDissimilar<A,B> {

	/**
	 * Compares two sorted iterators: A and B.  The iterators must be iterated in exactly the same order.
	 *
	 * There are many requirements of the iterator elements:
	 *      -- Must not be null.
	 *      -- Elements in each set must not be duplicated.
	 *      -- Elements in both sets must be in the same order
	 * 
	 * @param aIterator the first iterated list
	 * @param bIterator the second iterated list
	 * @param ignore not used
	 */
	public void detectMissingItems(Iterator<A> aIterator, Iterator<B> bIterator, boolean ignore)
		throws IllegalArgumentException
	{
		// Standard iterator generation
		final List<A> unmatchedA = new LinkedList<A>();
		// Pushed-back items are read again before the source iterator. They are taken from the
		// head, so adding at index 0 puts them first in line.
		final LinkedList<A> retryA = new LinkedList<A>();
		final List<B> unmatchedB = new LinkedList<B>();
		final LinkedList<B> retryB = new LinkedList<B>();
		// Retry items come first so that pushed-back elements are re-read in their original order.
		// Removal is not supported because items may come from the retry list rather than the
		// source.
		final Iterator<A> aItems = new Iterator<A>() {
			public boolean hasNext() {
				return retryA.size() > 0 || aIterator.hasNext();
			}

			public A next() {
				if (retryA.size() > 0) {
					return retryA.pop();
				}
				return aIterator.next();
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
		final Iterator<B> bItems = new Iterator<B>() {
			public boolean hasNext() {
				return retryB.size() > 0 || bIterator.hasNext();
			}

			public B next() {
				if (retryB.size() > 0) {
					return retryB.pop();
				}
				return bIterator.next();
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		};

		// Start iterating
		while (aItems.hasNext() || bItems.hasNext()) {
			// A null here means this side is used up. This is why null elements are rejected: they
			// could not be told apart from the end of the sequence.
			A currentA = null;
			if (aItems.hasNext()) {
				currentA = aItems.next();
				if (currentA == null) {
					// No nulls!
					throw new IllegalArgumentException("Iterator A contains a null element; this is not allowed.");
				}
			}
			B currentB = null;
			if (bItems.hasNext()) {
				currentB = bItems.next();
				if (currentB == null) {
					// No nulls!
					throw new IllegalArgumentException("Iterator B contains a null element; this is not allowed.");
				}
			}

			// Is there a matching pair of items?
			if (currentA != null && currentB != null && itemsAreEqual(currentA, currentB)) {
				// Finish any unmatched A items
				if (unmatchedA.size() > 0) {
					// Pending unmatched items came before this match in the ordering, so they are
					// reported as extras first. The unmatched list is cleared only if every
					// callback asked to continue.
					for (A unmatchedItem : unmatchedA) {
						if (!foundExtraItemA(unmatchedItem)) {
							return;
						}
					}
					unmatchedA.clear();
				}
				// Finish any unmatched B items
				if (unmatchedB.size() > 0) {
					for (B unmatchedItem : unmatchedB) {
						if (!foundExtraItemB(unmatchedItem)) {
							return;
						}
					}
					unmatchedB.clear();
				}

				// Otherwise, pass to delta generation
				if (!foundMatchingItems(currentA, currentB)) {
					// Tell the iterator to stop
					return;
				}

				// Continue until one of them is done
				if (!aItems.hasNext() || !bItems.hasNext()) {
					// Once either side is empty after a match, the tail loops below report what is
					// left.
					break;
				}
				continue;
			}

			boolean didMatchA = false;
			boolean didMatchB = false;
			List<A> splitA = null;
			List<B> splitB = null;
			// Is a match for current A in existing unmatched B items?
			if (currentA != null) {
				// Example: A=[x,y] and B=[w,x,y]. The second pass reads y and x and finds x
				// already parked in unmatchedA. [x] is pushed back ahead of y, the third pass
				// matches x with x and reports w as a B extra, and the fourth pass matches y.
				for (ListIterator<B> bIt = unmatchedB.listIterator(); bIt.hasNext();) {
					B bItem = bIt.next();
					if (itemsAreEqual(currentA, bItem)) {
						// Unmatched B items are good items; remove them, pushing them back on T as necessary
						int listPosition = bIt.nextIndex() - 1;
						splitB = new ArrayList<B>(unmatchedB.subList(listPosition, unmatchedB.size()));
						// Because there are no duplicates, this removes exactly the tail from the
						// matched item onward. Items parked before it stay unmatched.
						unmatchedB.removeAll(splitB);
						didMatchA = true;
						break;
					}
				}
			}
			// Is a match for current B in existing unmatched A items?
			if (currentB != null) {
				for (ListIterator<A> aIt = unmatchedA.listIterator(); aIt.hasNext();) {
					A aItem = aIt.next();
					if (itemsAreEqual(aItem, currentB)) {
						// Unmatched A items are good items; remove them, pushing them back on T as necessary
						int listPosition = aIt.nextIndex() - 1;
						splitA = new ArrayList<A>(unmatchedA.subList(listPosition, unmatchedA.size()));
						unmatchedA.removeAll(splitA);
						didMatchB = true;
						break;
					}
				}
			}
			// If we didn't find items for both, then add them individually to the unmatched set
			if (didMatchA && didMatchB) {
				// Each current item matches an item parked on the other side, so the two lists
				// cross, and no consistent order exists.
				throw new IllegalArgumentException("Items are submitted in the wrong sort order." +
						" A item '" + currentA + "' and B item '" + currentB + "' occur in different relative places in the lists");
			} else if (didMatchA || didMatchB) {
				if (currentA != null) {
					// Both current items are re-read on the next pass. The split tail is inserted
					// ahead of them, so the matched item pairs up first.
					retryA.add(0, currentA);
				}
				if (currentB != null) {
					retryB.add(0, currentB);
				}
				if (didMatchA) {
					retryB.addAll(0, splitB);
				}
				if (didMatchB) {
					retryA.addAll(0, splitA);
				}
			} else {
				// Otherwise save and push to unmatched
				if (currentA != null) {
					// Neither item has a partner yet, so both are parked until a later match
					// places them.
					unmatchedA.add(currentA);
				}
				if (currentB != null) {
					unmatchedB.add(currentB);
				}
			}
		}

		// Push any unmatched items via the extra item callbacks
		for (A unmatchedItem : unmatchedA) {
			if (!foundExtraItemA(unmatchedItem)) {
				return;
			}
		}
		while (aItems.hasNext()) {
			if (!foundExtraItemA(aItems.next())) {
				return;
			}
		}
		for (B unmatchedItem : unmatchedB) {
			if (!foundExtraItemB(unmatchedItem)) {
				return;
			}
		}
		while (bItems.hasNext()) {
			if (!foundExtraItemB(bItems.next())) {
				return;
			}
		}
	}

	/**
	 * Returns true if the items are equivalent, false otherwise
	 *
	 * @param itemA the A item
	 * @param itemB the B item
	 * @return true if itemA and itemB are equal, false otherwise
	 */
	protected boolean itemsAreEqual(@NotNull A itemA, @NotNull B itemB) {
		// Plain equals is rarely true across different element types, so subclasses comparing
		// dissimilar types should override this.
		return itemA.equals(itemB);
	}

	/**
	 * Called when there is an item in iterator A that is not present in iterator B
	 *
	 * @param aItem The extra item
	 * @return <code>true</code> if the iterator should continue; <code>false</code> otherwise
	 */
	protected abstract boolean foundExtraItemA(A aItem);

	/**
	 * Called when there is an item in iterator B that is not present in iterator A
	 *
	 * @param bItem The extra item
	 * @return <code>true</code> if the iterator should continue; <code>false</code> otherwise
	 */
	protected abstract boolean foundExtraItemB(B bItem);

	/**
	 * Called when an item has been identified as present in both iterators
	 *
	 * @param matchingAItem item from iterator A that matches the item from iterator B
	 * @param matchingBItem item from iterator B that matches the item from iterator A
	 * @return <code>true</code> if the iterator should continue; <code>false</code> otherwise
	 */
	@SuppressWarnings("unused")
	protected boolean foundMatchingItems(@SuppressWarnings("UnusedParameters") A matchingAItem, @SuppressWarnings("UnusedParameters") B matchingBItem) {
		// Nothing to do
		return true;
	}

}
