package com.nortetix.aws.lambda;

import java.io.IOException;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;
import org.jetbrains.annotations.Nullable;

/**
 * A request to AWS Lambda; unless a subclass sends otherwise, a signed GET with a JSON answer.
 */
public abstract class LambdaRequest<T extends LambdaRequest<T>> extends AwsRequest<T>
{
    protected LambdaRequest(@Nullable Signer signer)
    {
        super(signer);
    }

    @Override
    protected AwsResult _send(@Nullable String nextToken) throws IOException
    {
        return defaultSend(getEndpointUrl(), 60000, "lambda", "GET", ResponseStyle.json, ResponseStyle.json, null, null);
    }
}
