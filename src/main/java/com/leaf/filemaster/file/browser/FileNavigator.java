package com.leaf.filemaster.file.browser;

import com.leaf.filemaster.util.MediaFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The file system behind the browser: the current directory, its listing (names only, joined by
 * callers as dir + "/" + name), and the file operations.
 */
public class FileNavigator {

    /**
     * Starts at the file system root until a listing makes another folder current.
     */
    private String currentDir = "/";
    // 0 unsorted, 1 by name, 2 by type: folders first, then files by extension, each by name
    private int sortMode = 0;
    // Like FileBrowser.setEnabled: kept, nothing reads it.
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setMode(int sortMode) {
        this.sortMode = sortMode;
    }

    public ArrayList<String> setRootPath(String path) {
        return listDir(path, true);
    }

    public ArrayList<String> listHomeDir(String path) {
        return listDir(path, true);
    }

    public String getCurrentPath() {
        return currentDir;
    }

    public String getCurrentDir() {
        return currentDir;
    }

    public ArrayList<String> listCurrentDir() {
        // Lists without changing the current directory.
        return listDir(currentDir, false);
    }

    /** name is relative to the current directory unless isFullPath. */
    public ArrayList<String> enterDirectory(String name, boolean isFullPath) {
        // With current "/sdcard", "DCIM" gives "/sdcard/DCIM"; from "/", "//DCIM" is reduced by
        // File to "/DCIM".
        return listDir(isFullPath ? name : currentDir + "/" + name, true);
    }

    /** To the parent directory; "/" stays. */
    public ArrayList<String> navigateUp() {
        // getParent is null only at the root, which then lists itself again.
        String parent = new File(currentDir).getParent();
        return listDir(parent != null ? parent : currentDir, true);
    }

    /** Lists path; with makeCurrent it becomes the current directory. */
    public ArrayList<String> listDir(String path, boolean makeCurrent) {
        final File dir = new File(path);
        if (makeCurrent) {
            // Set before listing, so a missing or unreadable folder still becomes current and
            // lists empty. getPath drops a trailing slash: "/sdcard/" is kept as "/sdcard".
            currentDir = dir.getPath();
        }
        String[] names = dir.list();
        // list gives null for a non-folder or unreadable folder. The copy is an ArrayList the
        // caller may grow or shrink.
        ArrayList<String> list = new ArrayList<String>(names == null ? Collections.<String>emptyList() : Arrays.asList(names));
        if (sortMode == 1 || sortMode == 2) {
            Collections.sort(list, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    if (sortMode == 2) {
                        boolean dirA = new File(dir, a).isDirectory();
                        boolean dirB = new File(dir, b).isDirectory();
                        if (dirA != dirB) {
                            return dirA ? -1 : 1;
                        }
                        int byType = extension(a).compareToIgnoreCase(extension(b));
                        // Folders skip the extension step. Files "b.txt", "a.zip", "c.jpg" sort as
                        // c.jpg, b.txt, a.zip; files without an extension come first.
                        if (!dirA && byType != 0) {
                            return byType;
                        }
                    }
                    // Mode 1, and ties in mode 2, sort by name, ignoring case.
                    return a.compareToIgnoreCase(b);
                }
            });
        }
        return list;
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        // "a.tar.gz" gives "gz"; ".nomedia" gives "nomedia".
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * Copies a file or folder into dstDir. 0 on success, -1 when src is missing, a same-named
     * target exists (so also when dstDir is src's own folder) or dstDir lies inside src.
     */
    public int copy(String src, String dstDir) {
        File source = new File(src);
        File target = new File(dstDir, source.getName());
        if (!source.exists() || target.exists()
                || (target.getAbsolutePath() + "/").startsWith(source.getAbsolutePath() + "/")) {
            return -1;
        }
        try {
            copyRecursively(source, target);
            return 0;
        } catch (IOException e) {
            // Anything already written at the target stays.
            return -1;
        }
    }

    private void copyRecursively(File source, File target) throws IOException {
        if (source.isDirectory()) {
            // mkdirs also fails when target exists; copy has already refused an existing top-level
            // target.
            if (!target.mkdirs()) {
                throw new IOException("Can't create " + target);
            }
            String[] names = source.list();
            // An unreadable folder is copied as an empty one.
            if (names != null) {
                for (String name : names) {
                    copyRecursively(new File(source, name), new File(target, name));
                }
            }
        } else {
            InputStream in = new FileInputStream(source);
            try {
                pipe(in, target);
            } finally {
                in.close();
            }
        }
    }

    private static void pipe(InputStream in, File target) throws IOException {
        OutputStream out = new FileOutputStream(target);
        try {
            pipe(in, out);
        } finally {
            out.close();
        }
    }

    private static void pipe(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // ZipInputStream returns -1 at the end of the current entry, so only that entry is piped.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    /** Deletes a file, or a folder with all it holds. */
    public boolean delete(String path) {
        return MediaFileUtils.deleteRecursively(path);
    }

    /** Renames in place; false when newName is taken or the rename fails. */
    public boolean rename(String path, String newName) {
        File file = new File(path);
        File target = new File(file.getParentFile(), newName);
        // On Linux renameTo can replace an existing file, so a taken name is checked first.
        return !target.exists() && file.renameTo(target);
    }

    /** Creates name in the current directory: type 0 an empty file, 1 a folder. */
    public boolean create(String name, int type) {
        File file = new File(currentDir, name);
        if (type == 1) {
            // mkdir, not mkdirs: the folder must not exist yet. createNewFile also gives false for
            // an existing name.
            return file.mkdir();
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    /** Full paths of the files and folders under dir whose name contains name (any case). */
    public ArrayList<String> search(String dir, String name) {
        ArrayList<String> found = new ArrayList<String>();
        // listFiles gives null for an unreadable folder, which then adds nothing.
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                // A matching folder is listed itself and also searched below.
                if (file.getName().toLowerCase().contains(name.toLowerCase())) {
                    found.add(file.getPath());
                }
                if (file.isDirectory()) {
                    found.addAll(search(file.getPath(), name));
                }
            }
        }
        return found;
    }

    /** Packs the file or folder at path into path + ".zip" beside it. */
    public void zip(String path) {
        File source = new File(path);
        try {
            // An existing file named path + ".zip" is overwritten.
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(path + ".zip"));
            try {
                addToZip(out, source, source.getName());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // The partial archive is removed so no broken zip is left beside the source.
            new File(path + ".zip").delete();
        }
    }

    private void addToZip(ZipOutputStream out, File file, String entryName) throws IOException {
        if (file.isDirectory()) {
            // A name ending in "/" marks a folder entry, so empty folders survive the round trip.
            out.putNextEntry(new ZipEntry(entryName + "/"));
            out.closeEntry();
            String[] names = file.list();
            if (names != null) {
                for (String name : names) {
                    // Names are relative to source's parent: zipping "/sdcard/a" gives "a/",
                    // "a/b.txt".
                    addToZip(out, new File(file, name), entryName + "/" + name);
                }
            }
        } else {
            out.putNextEntry(new ZipEntry(entryName));
            InputStream in = new FileInputStream(file);
            try {
                pipe(in, out);
            } finally {
                in.close();
            }
            out.closeEntry();
        }
    }

    /** Extracts zip (a path, or a name in dstDir) into dstDir. */
    public void unzip(String zip, String dstDir) {
        // A relative zip name is looked up in dstDir itself.
        unzipTo(zip, dstDir, dstDir);
    }

    /** Extracts zip (a path, or a name in oldDir, the folder it was chosen in) into dstDir. */
    public void unzipTo(String zip, String dstDir, String oldDir) {
        File zipFile = new File(zip);
        // A relative zip name is resolved against oldDir, not the working directory.
        if (!zipFile.isAbsolute()) {
            zipFile = new File(oldDir, zip);
        }
        try {
            ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
            try {
                ZipEntry entry;
                while ((entry = in.getNextEntry()) != null) {
                    File target = new File(dstDir, entry.getName());
                    if (entry.isDirectory()) {
                        target.mkdirs();
                        continue;
                    }
                    // Archives may omit folder entries, so each file's parent is created as
                    // needed.
                    target.getParentFile().mkdirs();
                    pipe(in, target);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // what was extracted stays; the listing shows it
        }
    }
}
