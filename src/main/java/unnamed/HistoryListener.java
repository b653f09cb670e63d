package unnamed;

/** The fill colour changed on the S Pen canvas. */
public interface HistoryListener
{
    void onValueChanged(int color);
}
