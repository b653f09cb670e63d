package unnamed;

/** Maker of canvas captures. */
public final class CaptureFactory
{
}
