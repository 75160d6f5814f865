package com.nortetix.sync;

/**
 * Nodes whose events are loaded together.
 */
public interface NodeGroup
{
}
