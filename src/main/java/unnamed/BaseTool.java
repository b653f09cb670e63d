package unnamed;

/** The default drawing tool of the S Pen canvas. */
public interface BaseTool
{
}
