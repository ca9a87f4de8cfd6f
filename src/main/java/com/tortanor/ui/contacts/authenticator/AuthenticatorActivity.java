/*
 * Acts as an account-authenticator screen that never authenticates. onCreate shows a long toast
 * saying the account is already added, then finishes the activity at once. If the toast fails, the
 * failure is logged and ignored, so the activity still closes. onCreateDialog builds an
 * indeterminate, cancellable progress dialog whose cancel action only logs.
 */
package com.tortanor.ui.contacts.authenticator;

import android.accounts.AccountAuthenticatorActivity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.talsatix.R;

/**
 * Activity which tells the user that the account has already been added and then closes.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity {

	protected boolean authInProgress = false;

	@Override
	public void onCreate(Bundle bundle) {
		int msgId = R.string.account_already_added;

		Log.i("AuthenticatorActivity", "onCreate(" + bundle + ")");

		
		try {
            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.i("AuthenticatorActivity", "AuthenticatorActivity:onCreate failed to show account toast");
        }
		
	    super.onCreate(bundle);
	    
	    // No authenticator result is set before finishing, so the base class reports the request
	    // back to its caller as canceled.
	    this.finish();
	    
	    return;
	}

    @Override
	protected Dialog onCreateDialog(int id, Bundle args) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("ChangeMe");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
			public void onCancel(DialogInterface dialog) {
                Log.i("AuthenticatorActivity", "user cancelling authentication");
            }
        });
        return progressDialog;
    }
}
