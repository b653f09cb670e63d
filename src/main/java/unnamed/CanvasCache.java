package unnamed;

import java.io.File;

/** The temporary directory of a canvas and the canvas size; emptied on start unless its files are kept. */
public final class CanvasCache
{
    private final String path;
    private final boolean keepTemp;
    private final boolean persistCache;
    private int width;
    private int height;

    public CanvasCache(String path, boolean keepTemp, boolean persistCache)
    {
        this.path = path;
        this.keepTemp = keepTemp;
        this.persistCache = persistCache;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    /** Makes the directory and, unless temporary files are kept, deletes what an earlier run left in it. */
    public boolean initialize()
    {
        File dir = new File(path);
        if (!dir.isDirectory() && !dir.mkdirs())
            return false;
        if (!keepTemp && !persistCache)
        {
            File[] files = dir.listFiles();
            if (files != null)
                for (File file : files)
                    file.delete();
        }
        return dir.canWrite();
    }

    public String getPath()
    {
        return path;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }
}
