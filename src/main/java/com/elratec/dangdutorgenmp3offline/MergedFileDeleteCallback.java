package com.elratec.dangdutorgenmp3offline;

/**
 * Callback for the deletion of a cache file merged into the current map. It holds the service
 * and the merged file's path; the deletion result is not acted on.
 */
final class MergedFileDeleteCallback implements FileDeleteTask.DeleteCallback {
    final AudioCacheService service;
    final String path;

    MergedFileDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public void onDeleteResult(boolean success) {
    }
}
