/*
 * Asks the server, through an AdminClient, to close or open one hosted database by its id.
 */
package com.nortetix.fmapi;

import java.io.IOException;
import java.util.Map;

/**
 * Closes or opens a hosted database.
 */
public class SetDatabaseStatusRequest
{
    public enum Status
    {
        CLOSED, OPENED
    }

    private final String databaseId;
    private final Status status;

    public SetDatabaseStatusRequest(String databaseId, Status status)
    {
        this.databaseId = databaseId;
        this.status = status;
    }

    public void execute(AdminClient client) throws IOException, InterruptedException
    {
        // Sends the enum constant's name, such as {"status":"CLOSED"}, so renaming a constant
        // changes what the server gets.
        client.send("PATCH", "/databases/" + databaseId, Map.of("status", status.name()));
    }
}
