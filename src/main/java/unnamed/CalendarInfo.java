/*
 * Holds one calendar's display and sync settings. The constructor and update set colour,
 * visibility and sync flag, while setDetails fills the account, owner, time zone, sync id and
 * access fields, which keep Java defaults (null, false, 0) until it is called.
 */
package unnamed;

/**
 * Basic information for a calendar 
 */
public final class CalendarInfo {
  /**
   * The only public field; toString returns it, so a calendar's string form is its name and is
   * null if the name is null.
   */
  public String name;
  private int color;
  private boolean visible;
  private boolean syncEnabled;  
  private boolean primary;
  private String accountName;
  private boolean hidden;
  private boolean editable;
  private String ownerName;
  private String timeZone;
  private String syncId;
  private int accessLevel;
  
  public CalendarInfo(String name, int color, boolean visible, boolean syncEnabled) {
    this.name = name;
    this.color = color;
    this.visible = visible;
    this.syncEnabled = syncEnabled;
  }
  
  public int getColor() {
    return color;
  }
  
  public boolean isVisible() {
    return visible;
  }
  
  public boolean isSyncEnabled() {
    return syncEnabled;
  }
  
  public void update(int color, boolean visible, boolean syncEnabled) {
    this.color = color;
    this.visible = visible;
    this.syncEnabled = syncEnabled;
  }
  
  /**
   * The three Boolean parameters are unboxed into boolean fields, so null for primary, hidden or
   * editable throws NullPointerException, possibly after earlier fields were already assigned.
   */
  public void setDetails(Boolean primary, String accountName, Boolean hidden, Boolean editable, String ownerName, String timeZone, String syncId, int accessLevel) {
    this.primary = primary;
    this.accountName = accountName;
    this.hidden = hidden;
    this.editable = editable;
    this.ownerName = ownerName;
    this.timeZone = timeZone;
    this.syncId = syncId; 
    this.accessLevel = accessLevel;
  }      
  
  public boolean isPrimary() {
    return primary;
  }
  
  public String getAccountName() {
    return accountName;
  }  
  
  public boolean isHidden() {
    return hidden;
  }
  
  public String getOwnerName() {
    return ownerName;
  }

  public String getTimeZone() {
    return timeZone;
  }
  
  public boolean isEditable() {
    return editable;
  }
  
  /**
   * A null sync id and the literal "-1" both count as having none; any other string, even an empty
   * one, counts as present.
   */
  public boolean hasSyncId() {
    return ((syncId != null) && !"-1".equals(syncId));
  }  
  
  public String getSyncId() {
    return syncId;
  }
  
  public int getAccessLevel() {
    return accessLevel;
  }
      
  @Override
  public String toString() {
    return name;
  }
  
}
