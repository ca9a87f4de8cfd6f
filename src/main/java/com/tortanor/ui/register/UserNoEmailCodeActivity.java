/*
 * Shows the screen for a user whose emailed code did not arrive. It reads the address from the
 * "USER_PHONE_NMBER" extra into mUserId and shows it in textViewEmail. The resend button then asks
 * the base class to send a new request with EMAIL verification. The change button closes this
 * screen and returns to registration.
 */
package com.tortanor.ui.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talsatix.R;
import com.talsatix.comm.country.VerificationMethods;

public class UserNoEmailCodeActivity extends BaseUserNoCodeActivity
{
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.user_no_code_email_screen);

    Intent intent = getIntent();
    // The extra keyed "USER_PHONE_NMBER" holds the value shown as the email on this screen.
    this.mUserId = intent.getStringExtra("USER_PHONE_NMBER");
    this.mCountryPrefixCode = intent.getStringExtra("COUNTRY_CODE");


    TextView userNumberTxt = (TextView)findViewById(R.id.textViewEmail);
    userNumberTxt.setText(this.mUserId);

    Button btnResend = (Button)findViewById(R.id.btnResendActivationCode);
    btnResend.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {

        // Always resends through EMAIL, whatever method was used before.
        UserNoEmailCodeActivity.this.sendRegistrationRequest(VerificationMethods.VerificationMethod.EMAIL);
      }
    });
    Button btnChangeNumber = (Button)findViewById(R.id.btnChangeEmail);
    btnChangeNumber.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        UserNoEmailCodeActivity.this.closeActivityAndGoToRegistration();
      }
    });
  }

}
