/*
 * IntentService that handles sync requests on its worker thread and hands them to SyncDispatcher.
 * The action extra picks the mode: sync runs MODE_SYNC_DIRTY, update MODE_UPDATE_TASK and syncOp
 * MODE_PUSH_OPERATIONS, each with the intent's extras; other or missing actions do nothing. Before
 * dispatching, initService builds an OAuth2 credential and a Tasks client for the saved account
 * and checks Play services availability; dispatch happens only when an account name ends up
 * selected.
 */
package de.meldaza.personalcalendar.service;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.tasks.Tasks;

import de.meldaza.personalcalendar.PersonalCalendarMain;

import java.util.Arrays;
import java.util.List;

public class TasksAppService extends IntentService {

	private static String LOG_TAG = TasksAppService.class.getSimpleName();

	public Tasks tasksService;
	public List tasksAccountLists;
	public static Activity currentActivity;
	public GoogleAccountCredential credential;
	public String pendingAction;
	public Context context;

	public TasksAppService() {
		super(null);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String action = intent.getStringExtra("action");

		if (action != null && action.equals("sync")) {
			if (initService(null, getApplicationContext())) {
				SyncDispatcher.startSync(this, SyncDispatcher.MODE_SYNC_DIRTY,
						intent.getExtras());
			}
		} else if (action != null && action.equals("update")) {
			if (initService(null, getApplicationContext())) {
				SyncDispatcher.startSync(this, SyncDispatcher.MODE_UPDATE_TASK,
						intent.getExtras());
			}
		} else if (action != null && action.equals("syncOp")) {
			if (initService(null, getApplicationContext())) {
				SyncDispatcher.startSync(this, SyncDispatcher.MODE_PUSH_OPERATIONS,
						intent.getExtras());
			}
		}
	}

	@SuppressWarnings("deprecation")
	private boolean initService(Activity activity, Context applicationContext) {
		new TasksDatabaseHelper(applicationContext);
		// Every call in onHandleIntent passes null, so the static activity is cleared and the
		// dialog and account picker paths below have nothing to show on.
		TasksAppService.currentActivity = activity;
		this.context = applicationContext;

		credential = GoogleAccountCredential.usingOAuth2(applicationContext,
				Arrays.asList(new String[] { "https://www.googleapis.com/auth/tasks" }));
		// The account name comes from the settings file named after PersonalCalendarMain; if none
		// is saved it stays null and the selection step below runs.
		credential.setSelectedAccountName(applicationContext.getSharedPreferences(
				PersonalCalendarMain.class.getSimpleName(), 0).getString("accountName", null));

		HttpTransport transport = AndroidHttp.newCompatibleTransport();
		JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

		// the server's root URL is a setting, so that a local stand-in can answer
		String rootUrl = applicationContext.getSharedPreferences(
				PersonalCalendarMain.class.getSimpleName(), 0).getString(
				"tasksRootUrl", Tasks.DEFAULT_ROOT_URL);
		// The client uses the root URL read above, which defaults to Tasks.DEFAULT_ROOT_URL.
		tasksService = new Tasks.Builder(transport, jsonFactory, credential)
				.setRootUrl(rootUrl).setApplicationName("PersonalCalendar/1.0").build();

		boolean success = true;
		// Reads this.context, so it has to come after that field is set above.
		int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		// Only statuses that isUserRecoverableError accepts set success to false; the dialog, with
		// request code 10, shows only when an activity is attached.
		if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
			if (TasksAppService.currentActivity != null) {
				PersonalCalendarMain act = ((PersonalCalendarMain) TasksAppService.currentActivity);
				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
						connectionStatusCode, act, 10);
				dialog.show();
			}
			success = false;
		}

		if (success) {
			if (credential.getSelectedAccountName() == null) {
				Account[] accArray = credential.getAllAccounts();

				// With no saved account, a single device account is taken automatically; zero or
				// several need the picker, which does nothing without an activity, so the method
				// then returns false.
				if (accArray.length != 1) {
					showAccountPicker();
				} else {
					String accountName = accArray[0].name;
					if (accountName != null) {
						credential.setSelectedAccountName(accountName);

						// Both branches save the name under accountName in the same settings file,
						// so later runs read it at the start.
						if (TasksAppService.currentActivity != null) {
							PersonalCalendarMain act = ((PersonalCalendarMain) TasksAppService.currentActivity);
							SharedPreferences settings = act
									.getSharedPreferences(
											PersonalCalendarMain.class
													.getSimpleName(), 0);
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("accountName", accountName);
							editor.commit();
						} else {
							SharedPreferences settings = getApplicationContext()
									.getSharedPreferences(
											PersonalCalendarMain.class
													.getSimpleName(), 0);
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("accountName", accountName);
							editor.commit();
						}
					}
				}
			}
			// Success means only that an account name is set; no token is fetched here.
			return credential.getSelectedAccountName() != null;
		} else
			return false;
	}

	public final void showAccountPicker() {
		if (TasksAppService.currentActivity != null) {
			PersonalCalendarMain act = ((PersonalCalendarMain) TasksAppService.currentActivity);

			// The chosen account comes back to the activity's onActivityResult with request code
			// 12.
			act.startActivityForResult(credential.newChooseAccountIntent(), 12);
		}
	}
}
