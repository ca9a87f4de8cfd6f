/*
 * Base for billing requests that build their own JSON body and handle their own response.
 */
package com.talsatix.comm.subscription;

import com.talsatix.comm.JsonWebServiceBaseParams;

public abstract class BillingServiceRequest extends JsonWebServiceBaseParams implements RequestCallback {
	public BillingServiceRequest() {
		super(1);
	}
}
