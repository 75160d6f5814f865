package com.nortetix.commerce.gateway;

public class AVSMismatchException extends PaymentAuthorizationException
{
    /**
	 * The gateway response associated with this Exception.
	 *
	 * WARNING: When this Exception is created as described in the single-argument constructor,
	 * the gateway response will be null
	 */
	private final Object gatewayResponse;

	public AVSMismatchException(String mesg)
	{
		super(mesg);
		this.gatewayResponse = null;
	}

	/**
	 * The gateway response is stored as given and may be null.
	 */
	public AVSMismatchException(String mesg, Object gatewayResponse)
	{
		super(mesg);

		this.gatewayResponse = gatewayResponse;
	}

	/**
	 * Get the gateway response object that caused the exception, if available.
	 * @return the gateway response, or null if none was given
	 */
	@Override
	public Object gatewayResponse()
	{
		// This is null when the single-argument constructor was used.
		return this.gatewayResponse;
	}
}
