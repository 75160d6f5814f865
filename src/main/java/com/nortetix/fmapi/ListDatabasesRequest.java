package com.nortetix.fmapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Lists the databases that the server hosts.
 */
public class ListDatabasesRequest
{
    /**
     * A hosted database: its id, file name, folder and status (NORMAL when open, CLOSED, ...).
     */
    public record HostedDatabase(String id, String filename, String folder, String status) {}

    private JsonNode response;

    public ListDatabasesRequest execute(AdminClient client) throws IOException, InterruptedException
    {
        response = client.send("GET", "/databases", null);
        return this;
    }

    public List<HostedDatabase> parse()
    {
        List<HostedDatabase> databases = new ArrayList<>();
        for (JsonNode database : response.path("databases"))
        {
            databases.add(new HostedDatabase(database.path("id").asText(), database.path("filename").asText(),
                    database.path("folder").asText(), database.path("status").asText()));
        }
        return databases;
    }
}
