package unnamed;

/**
 * Told which sticker the user chose: its provider (0 built-in, 1 sticker provider, 2 imported
 * image file), its id, and for imported files the file name.
 */
public interface ChoiceListener {
    void onChoice(int stickerProvider, String iconId, String extraId);
}
