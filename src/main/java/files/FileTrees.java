package files;

import java.io.File;

import kotlin.io.FilesKt;

public final class FileTrees {
    private FileTrees() {}

    /** Deletes the file or folder with everything in it; true when nothing of it is left. */
    public static boolean deleteRecursively(File file) {
        return FilesKt.deleteRecursively(file);
    }
}
