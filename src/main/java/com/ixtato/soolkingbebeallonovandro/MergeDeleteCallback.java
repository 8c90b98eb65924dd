package com.ixtato.soolkingbebeallonovandro;

// special result handler we use for merge/delete callbacks
/**
 * Callback for the file delete in the merge-and-delete path. It stores the service and the path
 * but does not act on the result.
 */
final class MergeDeleteCallback implements FileDeleteTask.DeleteCallback {
    /**
     * The FileDeleteTask keeps this callback, and these two references, reachable until its
     * onPostExecute runs.
     */
    final AudioCacheService service;
    final String path;

    MergeDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onResult(boolean result) {
        // the result here is ignored
    }
}
