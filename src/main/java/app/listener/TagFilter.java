package app.listener;

/** Progress of a tag operation: per-tag failures, overall progress and success. */
public interface TagFilter {
    void onFailure(String epc);

    void onSuccess();

    void onProgress(long current, long total);
}
