/*
 * Builds and sends a request that publishes a version of a Lambda function, then turns the JSON
 * reply into a PublishVersionResult. The optional setters add JSON body fields, so they must be
 * called before call(). call() goes through sendAndValidate, which here reaches _send: a POST with
 * a 60 second timeout to the regional functions/<name>/versions path. The response body is read
 * whole into a string and mapped onto the record by a lenient mapper.
 */
package com.nortetix.aws.lambda;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nortetix.aws.AwsResult;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PublishVersion extends LambdaRequest<PublishVersion> {

	private final String functionName;

	public PublishVersion(@Nullable Signer signer, @NotNull String functionName) {
		super(signer);
		this.functionName = functionName;
	}

	public PublishVersion setCodeSha256(String codeHash) {
		this.setJsonParam("CodeSha256", codeHash);
		return this;
	}

	public PublishVersion setDescription(String description) {
		this.setJsonParam("Description", description);
		return this;
	}

	public PublishVersion setRevisionId(String revisionId) {
		this.setJsonParam("RevisionId", revisionId);
		return this;
	}

	/**
	 * Components bind to JSON keys without regard to case, so a key such as "CodeSha256" fills
	 * codeSha256 and "LastUpdateStatusReason" fills lastupdateStatusReason. Keys with no matching
	 * component are skipped, not rejected.
	 */
	public record PublishVersionResult(String[] architectures,
									   String codeSha256,
									   int codeSize,
									   String description,
									   String functionArn,
									   String functionName,
									   String handler,
									   String kmsKeyArn,
									   Date lastModified,
									   String lastUpdateState,
									   String lastupdateStatusReason,
									   String lastUpdateStatusReasonCode,
									   String masterArn,
									   int memorySize,
									   String packageType,
									   String revisionId,
									   String role,
									   String runtime,
									   String signingJobArn,
									   String signingProfileVersionArn,
									   PublishVersionResult.SnapStart snapStart,
									   String state,
									   String stateReason,
									   String stateReasonCode,
									   int timeout,
									   String version) {
		record SnapStart(String applyOn, String optimizationStatus) {}
	}

	@Override
	public PublishVersionResult call() throws IOException {
		AwsResult awsResult = this.sendAndValidate();

		// The try-with-resources closes the response stream once it has been read into a string,
		// including when parsing throws.
		try (InputStream responseStream = awsResult.getResponseStream()) {
			String responseString = IOUtils.inputStreamAsString(responseStream);
			return this.objectMapperIgnoreUnknown.readValue(responseString, PublishVersionResult.class);
		}
	}

	/**
	 * Sends the request with a 60 second timeout.
	 */
	@Override
	protected AwsResult _send(@Nullable String nextToken) throws IOException {
		return this.defaultSend(this.getEndpointUrl(), 60000, "lambda", "POST", ResponseStyle.json, ResponseStyle.json, null, null);
	}

	/**
	 * get the endpoint url for the request
	 *
	 * @return the endpoint URL
	 */
	@Override
	protected URL getEndpointUrl() {
		try {
			// The URL is rebuilt on each call from the current region and the function name.
			// urlEncoded encodes the name before it is put into the path.
			return new URL("https", "lambda." + this.getRegion().code + ".amazonaws.com", IOUtils.urlEncoded("/2015-03-31/functions/%s/versions", this.functionName));
		} catch (MalformedURLException exc) {
			throw new RuntimeException(exc);
		}
	}

	/**
	 * Each configure call returns the same mapper, so the chain leaves one instance that has both
	 * settings.
	 */
	private final ObjectMapper objectMapperIgnoreUnknown = new ObjectMapper()
		.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
		.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
}
