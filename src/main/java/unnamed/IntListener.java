package unnamed;

/** The colour picked up by the S Pen dropper. */
public interface IntListener
{
    void onValueChanged(int color);
}
