/*
 * Package-private object whose constructor takes a CanvasInitializer and keeps nothing.
 */
package unnamed;

final class CanvasLink
{
    CanvasLink(CanvasInitializer canvasInitializer)
    {
    }
}
