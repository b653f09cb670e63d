package unnamed;

/** Progress of a progress task, in percent, and its end. */
public interface ProgressCallback
{
    void onProgress(int percent);

    void onDone(boolean done);
}
