package com.prinevia.zdetection.internal;

class DownloadStartTask implements Runnable {
    private final String downloadJson;

    DownloadStartTask(String downloadJson) {
        this.downloadJson = downloadJson;
    }

    /**
     * Logs the download start for the JSON captured at construction.
     */
    @Override
    public void run() {
        DynamicDetection.logDownloadBegin(downloadJson);
    }
}
