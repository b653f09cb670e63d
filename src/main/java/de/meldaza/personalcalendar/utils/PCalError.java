/*
 * Shows an error screen and prepares an email report about it. The starting intent must carry
 * extras. "expected" decides whether the heading is recolored and the "message" text shown, and
 * "Error" is embedded in the report body along with the app version and package name. The prepared
 * send intent goes to the send button's listener, and the close button gets its own listener.
 */
package de.meldaza.personalcalendar.utils;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import de.meldaza.personalcalendar.PCalActivity;

import unnamed.ResourceIds;
import unnamed.StringIds;
import unnamed.ViewIds;

public class PCalError extends PCalActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(ResourceIds.errorScreen);
		
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		
		boolean expecetd = getIntent().getExtras().getBoolean("expected");
		
		if(expecetd){
			String message = getIntent().getExtras().getString("message");
			
			TextView heading =(TextView)findViewById(ViewIds.errorHeading);
			
			heading.setBackgroundColor(Color.parseColor("#40a070"));
			heading.setText(StringIds.expectedErrorHeading);
			
			TextView msg =(TextView)findViewById(ViewIds.errorMessage);
			
			msg.setText(message);
		}
		
		String errorText = "Error Report: \n\n" + getIntent().getExtras().getString("Error") + "\n\n";
		
		// If the package lookup fails, the exception is swallowed and the report simply has no
		// version line.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;
			errorText += " PCal Version: " + version + " (" + getPackageName() + ")\n";
			
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		errorText += "\n\n";
		
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@calendar.example"});
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, errorText);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "PersonalCalendar Error Report");
		
		// The message/rfc822 type marks the payload as an email, so the system offers apps that
		// handle mail.
		emailIntent.setType("message/rfc822");
		
		
		Button closeButton = (Button)findViewById(ViewIds.okButton);
		Button emailButton = (Button)findViewById(ViewIds.sendButton);
		
		
		closeButton.setOnClickListener(new CloseClickListener(this));
		
		emailButton.setOnClickListener(new SendReportClickListener(this, emailIntent));
		
		
	}
	
	
}
