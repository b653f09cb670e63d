package unnamed;

/** The text settings the S Pen hover pointer shows; the text icon needs none of them. */
public class HoverBitmapInfo
{
}
