package unnamed;

/** A drawing tool of the S Pen canvas. */
public interface CanvasTool
{
}
