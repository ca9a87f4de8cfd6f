/*
 * Keeps one lazily created BillingService and passes each usage report to the billing manager that
 * KandyCore's component registry returns. It stores no state besides that single instance.
 */
package com.ixroto.kandy.billing;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.billing.UsageCallback;
import com.ixroto.kandy.api.services.billing.UsageListener;
import com.ixroto.kandy.core.KandyCore;

public final class BillingService implements UsageListener{

	private static BillingService instance;
	

	/**
	 * initialize the component in lazy mode
	 */
	private BillingService() {
		KandyLog.logDebug("KandyBillingService", "initialize KandyBillingService");
	}
	
	/**
	 * Creates the singleton instance of KandyBillingService
	 */
	public synchronized static BillingService getInstance() {
		if(instance  == null){
			instance 	= new BillingService();
		}
		return instance;
	}

	@Override
	public final void onUsageReported(UsageCallback callback) {
		// The manager is looked up through KandyCore on every report and is never kept in a field,
		// so this class holds no reference to it.
		KandyCore.getInstance().getComponents().getBillingManager().onResult(callback);
	}
}
