package unnamed;

/**
 * One row of the provider's extendedproperties table (name = "Xcolor", "Xcategory", ...).
 */
public class ExtendedProperty {
	public int id;
	public int eventId;
	public String name;
	public String value;

	public ExtendedProperty(int id, int eventId, String name, String value) {
		this.id = id;
		this.eventId = eventId;
		this.name = name;
		this.value = value;
	}
}
