package com.prinemex.malope;

/**
 * Used by mergeAndRemoveCache. The service and path are stored but never read.
 */
final class DeleteResultCallback implements DeleteFileTask.DeleteResultListener {
    final AudioCacheService service;
    final String path;

    DeleteResultCallback(AudioCacheService service, String path)
    {
        this.service = service;
        this.path = path;
    }

    // the result of deleting a merged cache file is ignored
    @Override
    public final void onResult(boolean success) {

    }
}
