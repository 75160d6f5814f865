package com.nortetix.sync;

import java.util.Iterator;

/**
 * Every node id that a node holds, for finding deleted records.
 */
public interface NodeIdIterator extends Iterator<String>
{
}
