/*
 * Connects a calendar app to the device's sync framework and to an OpenPGP provider service. One
 * static helper asks every account to force-sync the calendar authority. The two text helpers pass
 * UTF-8 bytes through the OpenPGP API in memory. Encryption returns ASCII-armored output or null.
 * Decryption returns the input unchanged when the calendar account has no PGP account and a fixed
 * placeholder on failure; when the provider needs user interaction, it drops the stored PGP
 * account preference and launches the provider's pending intent from the main activity.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.widget.Toast;
import de.meldaza.personalcalendar.PersonalCalendarMain;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import org.openintents.openpgp.util.OpenPgpApi;
import org.openintents.openpgp.util.OpenPgpServiceConnection;

public class CalendarStore {
	public static HashMap categories = null;
	public static ArrayList calendarList;
	public Context context;
	public HashMap alarms = new HashMap();
	
	private boolean hasVisibleCalendar = false;

	// Forces a sync of the calendar provider for every account on the device.
	public static void refreshCalendars(Context context) {
		// Every account on the device gets a sync request, and no account type is filtered out
		// here.
		Account[] accounts = AccountManager.get(context).getAccounts();
		String authority;
		// From API level 14 the authority comes from CalendarContract; older releases take it from
		// the URI built from getCalendarUri plus "/calendars".
		if (Build.VERSION.SDK_INT >= 14)
			authority = CalendarContract.Calendars.CONTENT_URI.getAuthority();
		else
			authority = Uri.parse(getCalendarUri() + "/calendars").getAuthority();
		for (int i = 0; i < accounts.length; i++) {
			// A new Bundle is built for each account, and each request carries force set to true.
			Bundle extras = new Bundle();
			extras.putBoolean("force", true);
			ContentResolver.requestSync(accounts[i], authority, extras);
		}
	}
    
    private  String encryptText( String str, String decryptAccount) {
		Intent data = new Intent();
		data.setAction("org.openintents.openpgp.action.ENCRYPT");
		data.putExtra("account_name", decryptAccount);
		// The same account name is the only recipient user id, so the text is encrypted to that
		// one key.
		String[] ids={decryptAccount};
		data.putExtra("user_ids", ids);
		data.putExtra("ascii_armor", true);
		try
		{
			// The instance's context field must be set before this call, since its application
			// context is dereferenced here.
			OpenPgpServiceConnection api = getPgpServiceConnection(context.getApplicationContext());
			OpenPgpApi pgpApi = new OpenPgpApi(
     			context.getApplicationContext(),
     			api.getService()    			);

			ByteArrayInputStream is = new ByteArrayInputStream(str.getBytes("UTF-8"));

			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// Both streams are in memory, so the whole plaintext and ciphertext are held at once.
			Intent result = pgpApi.executeApi(data, is, os);
			// A missing result code reads as 0 and falls to default. Only code 1 yields text;
			// every other code returns null without using any returned intent.
			switch (result.getIntExtra("result_code", 0)) {
			case 1:
				try
				{
					return os.toString("UTF-8");
				}
				catch (java.io.UnsupportedEncodingException fnfe1)
				{
					// fall through to null
				} 
				break;
			default:
				break;    					
			}
		} catch (UnsupportedEncodingException e) {                                          
			e.printStackTrace();
		}
        // Reached on any non-success code or encoding failure, so callers must handle null.
        return null;    	
    }
    
    private static String decryptText( Context context, String str, CalendarAccount calendarAccount) {
    	// Without a PGP account the text is treated as plaintext and returned as is.
    	String ret=str; 
    	if (calendarAccount.getPgpAccount()!=null)
    	{
    		// From here on, every path except a successful decode returns this placeholder instead
    		// of the ciphertext.
    		ret="nicht entschlüsselbar";
			Intent data = new Intent();
			data.setAction("org.openintents.openpgp.action.DECRYPT_VERIFY");
			data.putExtra("account_name", calendarAccount.getPgpAccount());
			// A null passphrase is left out of the request entirely.
			if (calendarAccount.getPassphrase()!=null)
			{
				data.putExtra("passphrase", calendarAccount.getPassphrase());
			}
			data.putExtra("ascii_armor", true);
			try
			{
				OpenPgpServiceConnection api = getPgpServiceConnection(context.getApplicationContext());
				OpenPgpApi pgpApi = new OpenPgpApi(
	     			context.getApplicationContext(),
	     			api.getService()    			);
	
				ByteArrayInputStream is = new ByteArrayInputStream(str.getBytes("UTF-8"));
	
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				Intent result = pgpApi.executeApi(data, is, os);
				switch (result.getIntExtra("result_code", 0)) {
				case 1:
					try
					{
						ret=os.toString("UTF-8");
					}
					catch (java.io.UnsupportedEncodingException fnfe1)
					{
						// keep the "not decryptable" text
					} 
					break;
				case 2:
					// user interaction required: forget the stored account and let OpenKeychain ask again
					if (context instanceof PersonalCalendarMain)
					{
						Toast.makeText(context, "Cannot decrypt event! Is your password stored in openkeyChain?", Toast.LENGTH_LONG).show();
						SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
						// The key is the prefix plus the account id, so id 3 gives
						// "pref_PGPAccount#3"; commit writes it synchronously before the prompt
						// starts.
						prefs.remove("pref_PGPAccount#"+calendarAccount.getId());
						prefs.commit();	
						if (context instanceof PersonalCalendarMain)
						{
							PendingIntent pi = result.getParcelableExtra("intent");
			                try {
			                	PersonalCalendarMain activity =  (PersonalCalendarMain) context;
			                	// The outcome comes back to the activity under request code 9915,
			                	// while this call still returns the placeholder.
			                	activity.startIntentSenderFromChild(activity, pi.getIntentSender(), 9915, null, 0, 0, 0);
			                } catch (IntentSender.SendIntentException e) {
			                    // nothing to do, event stays undecrypted
			                }
				    	}					
					}
					break;
				default:
					break;    					
				}
			} catch (UnsupportedEncodingException e) {                                          
				e.printStackTrace();
			}
		}
        // Holds the original text, the decrypted text, or the placeholder.
        return ret;    	
    }
    
    
    
}
