package com.nortetix.sync;

/**
 * A part of a record that was changed on more than one node.
 */
public interface ConflictElement
{
}
