package unnamed;

/** The fill colour the S Pen hover pointer shows. */
public class HoverTextInfo
{
    private int color;

    public int getColor()
    {
        return color;
    }

    public void setColor(int color)
    {
        this.color = color;
    }
}
