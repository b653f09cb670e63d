package unnamed;

/** Progress of an animation task, in percent, and its end. */
public interface AnimationListener
{
    void onProgress(int percent);

    void onFinished();
}
