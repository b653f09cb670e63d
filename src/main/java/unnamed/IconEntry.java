package unnamed;

/**
 * A sticker: type 1 = from the stickers provider (keyed by id), type 2 = an imported image file
 * (keyed by its file name); path is the image file.
 */
public class IconEntry {
	public int id;
	public int type;
	public String key;
	public String path;
	public String group;
	public String recently;

	public IconEntry(int id, int type, String key, String path, String group, String recently) {
		this.id = id;
		this.type = type;
		this.key = key;
		this.path = path;
		this.group = group;
		this.recently = recently;
	}
}
