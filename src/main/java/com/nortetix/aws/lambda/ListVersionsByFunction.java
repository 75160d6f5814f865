package com.nortetix.aws.lambda;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.data.ChunkedSpliterator;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ListVersionsByFunction extends LambdaRequest<ListVersionsByFunction> {

	private final URL endpointUrl;

	public ListVersionsByFunction(@Nullable Signer signer, @NotNull String functionName) {
		super(signer);
		try {
			// The host is built once, from the region as it stands when this constructor runs, and
			// the function name is URL-encoded into the path.
			this.endpointUrl = new URL("https", "lambda." + this.getRegion().code + ".amazonaws.com", IOUtils.urlEncoded("/2015-03-31/functions/%s/versions", functionName));
		} catch (MalformedURLException exc) {
			throw new RuntimeException(exc);
		}
	}

	@Override
	public Stream<Map<String, ?>> call() throws IOException {
		ChunkedSpliterator<Map<String, ?>, String> spliterator = new ChunkedSpliterator<>(token -> {
			// this function gets called when we need more data.  It makes an HTTP request to get it, and parses
			// the response into the ChunkedSpliterator.Chunk object, filling it with the list of versions and a token.
			// the token is the value of the "NextMarker" key in the JSON response.
			// if this is the last response, the token will be null.  This signals completion.
			// if the token is not null, then on the next invocation token will be passed in as an argument.
			if (token != null) {
				// The marker is stored on this request object, so each fetch replaces the previous
				// one; the first fetch sends no Marker.
				this.setQueryParam("Marker", token);
			}

			try {
				AwsResult awsResult = this._send(null);

				@SuppressWarnings("unchecked") Map<String, ?> map = AwsRequest.objectMapper.readValue(awsResult.getResponseAsString(), Map.class);
				@SuppressWarnings("unchecked") Collection<Map<String, ?>> versions = (Collection<Map<String, ?>>) map.get("Versions");
				String nextMarker = (String) map.get("NextMarker");

				// The versions are copied into a new list; a response without a "Versions" key
				// throws NullPointerException here.
				return new ChunkedSpliterator.Chunk<>(new ArrayList<>(versions), nextMarker);
			} catch (IOException exc) {
				// The supplier cannot throw checked exceptions, so I/O failures reach the stream
				// consumer as RuntimeException during traversal.
				throw new RuntimeException(exc);
			}
		});

		// This is a sequential stream, and pages are fetched only as the stream is consumed.
		return StreamSupport.stream(spliterator, false);
	}

	@Override
	protected URL getEndpointUrl() throws MalformedURLException {
		return this.endpointUrl;
	}
}
