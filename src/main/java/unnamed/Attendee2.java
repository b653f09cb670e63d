/*
 * Holds the values of one attendee row in public, mutable fields, set by the constructor in the
 * same order as its parameters.
 */
package unnamed;

/**
 * One row of the provider's attendees table.
 */
public class Attendee2 {
	public int id;
	public int eventId;
	public String name;
	public String email;
	public int status;
	public int relationship;
	public int type;

	public Attendee2(int id, int eventId, String name, String email, int status, int relationship, int type) {
		this.id = id;
		this.eventId = eventId;
		this.name = name;
		this.email = email;
		this.status = status;
		this.relationship = relationship;
		this.type = type;
	}
}
