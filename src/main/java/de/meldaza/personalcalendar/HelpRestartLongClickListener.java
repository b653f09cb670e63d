/*
 * A long press on the help screen shows a toast and closes the screen, asking the caller to
 * restart.
 */
package de.meldaza.personalcalendar;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

final class HelpRestartLongClickListener
  implements View.OnLongClickListener
{
  private HelpActivity activity;

  HelpRestartLongClickListener(HelpActivity paramHelpActivity)
  {
    this.activity = paramHelpActivity;
  }

  public final boolean onLongClick(View paramView)
  {
    Toast.makeText(this.activity, "Restart - Please wait...", 1).show();
    Intent localIntent = this.activity.getIntent();
    localIntent.putExtra("restart", true);
    // Result 0 is the canceled code, so the caller must read the restart extra even on a canceled
    // result.
    this.activity.setResult(0, localIntent);
    this.activity.finish();

    return true;
  }
}
