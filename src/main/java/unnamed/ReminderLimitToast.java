package unnamed;

import android.content.Context;
import android.widget.Toast;

/**
 * Helper class to show a toast about too many reminders
 */
final class ReminderLimitToast implements Runnable {
  private Context context;
  
  ReminderLimitToast(Context context) {
    this.context = context;
  }

  @Override
  public final void run() {
    Toast.makeText(context, "Too many reminders (>10.000) => skipping", Toast.LENGTH_LONG).show();
  }  
   
}
