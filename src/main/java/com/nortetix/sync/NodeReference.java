package com.nortetix.sync;

/**
 * A node in its configured role, with the sync join that it shares with the other node.
 */
public class NodeReference
{
    private final Node node;
    private final boolean hub;
    private final HsqlSyncJoin syncJoin;

    NodeReference(Node node, boolean hub, HsqlSyncJoin syncJoin)
    {
        this.node = node;
        this.hub = hub;
        this.syncJoin = syncJoin;
    }

    public Node getNode()
    {
        return node;
    }

    /**
     * The configured role, which may differ from what the node says of itself.
     */
    public boolean isHub()
    {
        return hub;
    }

    public HsqlSyncJoin getSyncJoin()
    {
        return syncJoin;
    }

    @Override
    public String toString()
    {
        return (hub ? "hub " : "spoke ") + node;
    }
}
