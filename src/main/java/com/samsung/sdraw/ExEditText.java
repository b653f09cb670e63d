/*
 * Text field that sets its bottom margin to zero whenever a non-empty range is selected in
 * non-empty text, then lets the normal selection handling run.
 */
package com.samsung.sdraw;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.RelativeLayout;

public class ExEditText extends EditText
{
  public ExEditText(Context paramContext)
  {
    super(paramContext);
  }

  public ExEditText(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
  }

  public ExEditText(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
  {
    super(paramContext, paramAttributeSet, paramInt);
  }

  @Override
  protected void onSelectionChanged(int paramInt1, int paramInt2)
  {
    // Equal start and end is only a cursor, so it does not count as a selection. The params are
    // cast to RelativeLayout.LayoutParams, so the field must sit in a RelativeLayout. They can be
    // null before the view is attached. setLayoutParams applies the new margin on the next layout.
    if ((getSelectionStart() != getSelectionEnd()) && (getText().length() > 0))
    {
      RelativeLayout.LayoutParams localLayoutParams = (RelativeLayout.LayoutParams)getLayoutParams();
      if (localLayoutParams != null)
      {
        localLayoutParams.bottomMargin = 0;
        setLayoutParams(localLayoutParams);
      }
    }
    super.onSelectionChanged(paramInt1, paramInt2);
  }
}
