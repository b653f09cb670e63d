/*
 * An AutoCompleteTextView for entering several contacts joined by a separator string: only the
 * text after the last separator is used as the filter. A chosen suggestion replaces that part,
 * keeps what came before it and appends a new separator. Suggestions come from a
 * ContactsSuggestionAdapter created once per view.
 */
package de.meldaza.personalcalendar.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import java.util.HashMap;
import java.util.Map;

public class ContactsAutoComplete extends AutoCompleteTextView {

  static final Map contactCache = new HashMap();
  static final String PROJECTION[] = {
      "_id",
      "display_name",
      "data1",
      "contact_id", 
      "photo_id"};

  private String prefix = "";
  private String separator = ", ";
  
  /**
   * Both performFiltering and replaceText read the current separator, so changing it while the
   * field holds text changes how that text splits.
   */
  public void setSeperator(String s){
	  separator = s;
  }
  
  public ContactsAutoComplete(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);    
    // AutoCompleteTextView treats a threshold of 0 as 1, so suggestions start after one typed
    // character.
    this.setThreshold(0);
    initAdapter();
  }
  
  public ContactsAutoComplete(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.setThreshold(0);
    initAdapter();
  }

  public ContactsAutoComplete(Context context) {
    super(context);
    this.setThreshold(0);
    initAdapter();
  }
      
    /*
    Adapter to show the suggestion
    */
  private void initAdapter(){
	 ContactsSuggestionAdapter adapter  = new ContactsSuggestionAdapter(getContext(), null, false);
     setAdapter(adapter);     
  }

  @Override
  protected void performFiltering(CharSequence text, int keyCode){
    String filtertext = text.toString().trim();
    // Example: "Anna, Bo" with separator ", " gives index 4, prefix "Anna, " and query "Bo"; with
    // no separator the index is -1, the prefix is empty and the whole text is the query.
    int index = filtertext.lastIndexOf(separator);
    int end = index < 0 ? 0 : index + separator.length();
    prefix = filtertext.substring(0,end);
    String query = filtertext.substring(end);
    // An empty remainder starts no filter.
    if(!TextUtils.isEmpty(query))
      super.performFiltering(query, keyCode);
  }

  @Override
  protected void replaceText(CharSequence text){
    // prefix comes from the most recent performFiltering call, so the text before the last
    // separator is kept and a fresh separator follows the chosen contact.
    super.replaceText(prefix + text + separator);
  }
}
