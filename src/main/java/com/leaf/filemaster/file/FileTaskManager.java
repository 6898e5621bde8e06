package com.leaf.filemaster.file;

/**
 * Holds the back handler of the shown file browser, so the activities hosting it
 * (FileActivity, FileManagerActivity) can give it the back key first.
 */
public class FileTaskManager {

    private static FileTaskManager instance;

    private BackHandler backHandler;

    /**
     * One shared instance, made on the first call.
     */
    public static FileTaskManager getInstance() {
        if (instance == null) {
            instance = new FileTaskManager();
        }
        return instance;
    }

    public BackHandler getBackHandler() {
        return backHandler;
    }

    public void setBackHandler(BackHandler backHandler) {
        // Only one handler is held; a new browser replaces the previous one's.
        this.backHandler = backHandler;
    }

    public void release() {
        // Afterwards getBackHandler gives null, so hosts check before handing it the back key.
        backHandler = null;
    }

    public interface BackHandler {
        /** @return true if the back key was consumed */
        boolean handleBack();
    }
}
