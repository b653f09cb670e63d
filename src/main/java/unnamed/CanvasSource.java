package unnamed;

/** The canvas set-up: ready or not, its cache directory and size. */
public interface CanvasSource
{
    boolean isReady();

    boolean isResolutionValid(int width);

    String getCachePath();

    int getCanvasWidth();

    int getCanvasHeight();
}
