package unnamed;

public final class GridCell
{
	public int row;
	public int column;
	public int span;
	public static int defaultSpan = 1;
	
	public GridCell(int x, int y)
	{
		this(-1, -1, x, y);
	}
	// the second argument is not stored
	public GridCell(int r, int c, int x, int s)
	{
		row = r;
		column = x;
		span = s;
	}
}
