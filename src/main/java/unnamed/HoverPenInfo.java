package unnamed;

/** The pen the S Pen hover pointer previews: pen type, ARGB colour and size. */
public class HoverPenInfo
{
    private int type;
    private int color;
    private float size;

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public int getColor()
    {
        return color;
    }

    public void setColor(int color)
    {
        this.color = color;
    }

    public float getSize()
    {
        return size;
    }

    public void setSize(float size)
    {
        this.size = size;
    }
}
