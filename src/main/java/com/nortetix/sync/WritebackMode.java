package com.nortetix.sync;

/**
 * Whether a node writes values created by an update back to the source; the engine never asks it to.
 */
public enum WritebackMode
{
    skipWriteback
}
