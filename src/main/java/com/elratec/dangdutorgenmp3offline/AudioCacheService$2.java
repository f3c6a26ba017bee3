package com.elratec.dangdutorgenmp3offline;

/**
 * Holds the service and the merged file's path; the deletion result is not acted on.
 */
final class AudioCacheService$2 implements FileDeleteTask.DeleteCallback {
    final AudioCacheService service;
    final String path;

    AudioCacheService$2(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public void onDeleteResult(boolean success) {
    }
}
