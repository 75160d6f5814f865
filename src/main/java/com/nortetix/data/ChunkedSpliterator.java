package com.nortetix.data;

import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Streams elements that arrive in chunks: the fetch function is called with null for the first
 * chunk, then with each chunk's token, only when the elements so far are used up; a null token
 * ends it.
 */
public class ChunkedSpliterator<T, K> extends Spliterators.AbstractSpliterator<T>
{
    private final Function<K, Chunk<T, K>> fetch;
    private Iterator<T> current = null;
    private K nextToken = null;

    public ChunkedSpliterator(Function<K, Chunk<T, K>> fetch)
    {
        super(Long.MAX_VALUE, Spliterator.ORDERED);
        this.fetch = fetch;
    }

    @Override
    public boolean tryAdvance(Consumer<? super T> action)
    {
        while (current == null || !current.hasNext())
        {
            if (current != null && nextToken == null)
            {
                return false;
            }
            Chunk<T, K> chunk = fetch.apply(nextToken);
            current = chunk.items.iterator();
            nextToken = chunk.nextToken;
        }
        action.accept(current.next());
        return true;
    }

    public static class Chunk<T, K>
    {
        private final List<T> items;
        private final K nextToken;

        public Chunk(List<T> items, K nextToken)
        {
            this.items = items;
            this.nextToken = nextToken;
        }
    }
}
