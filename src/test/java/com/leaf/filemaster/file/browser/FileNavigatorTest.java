package com.leaf.filemaster.file.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the browser's paste, move, rename and navigation rest on. */
public class FileNavigatorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(File dir, String name, String text) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    private String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void copyRefusesItsOwnFolderATakenNameAMissingSourceAndItsOwnInside() throws IOException {
        File root = tmp.getRoot();
        File a = file(root, "a.txt", "one");
        File other = file(new File(root, "other"), "a.txt", "two");
        FileNavigator nav = new FileNavigator();

        // A file copied into the folder it already sits in meets its own name, so copy returns -1.
        assertEquals(-1, nav.copy(a.getPath(), root.getPath()));
        // A name already taken in the target folder makes copy return -1, and neither file's text
        // changes.
        assertEquals(-1, nav.copy(a.getPath(), other.getParent()));
        assertEquals("one", read(a));
        assertEquals("two", read(other));

        // A missing source returns -1 and leaves no empty file behind in the target.
        assertEquals(-1, nav.copy(new File(root, "gone.txt").getPath(), other.getParent()));
        assertFalse(new File(other.getParentFile(), "gone.txt").exists());

        // Copying a folder into itself returns -1, and the folder still holds only its own a.txt.
        assertEquals(-1, nav.copy(other.getParent(), other.getParent()));
        assertEquals(Arrays.asList("a.txt"), Arrays.asList(other.getParentFile().list()));
    }

    @Test
    public void namesWithSpacesCopyEnterRenameAndCreate() throws IOException {
        File root = tmp.getRoot();
        file(new File(root, "my docs/sub dir"), "a b.txt", "spaced");
        File dst = new File(root, "dst folder");
        dst.mkdirs();
        FileNavigator nav = new FileNavigator();
        nav.setMode(2);
        // enterDirectory below takes a path relative to this root.
        nav.setRootPath(root.getPath());

        assertEquals(0, nav.copy(new File(root, "my docs").getPath(), dst.getPath()));
        assertEquals("spaced", read(new File(dst, "my docs/sub dir/a b.txt")));

        assertEquals(Arrays.asList("a b.txt"), nav.enterDirectory("my docs/sub dir", false));
        assertEquals(new File(root, "my docs/sub dir").getPath(), nav.getCurrentPath());
        assertTrue(nav.rename(new File(nav.getCurrentPath(), "a b.txt").getPath(), "c d.txt"));
        assertTrue(nav.create("new folder", 1));
        // "new folder" comes before "c d.txt" though 'c' sorts first, so folders are listed ahead
        // of files.
        assertEquals(Arrays.asList("new folder", "c d.txt"), nav.listCurrentDir());
        // Renaming onto a name that is already taken returns false.
        assertFalse(nav.rename(new File(nav.getCurrentPath(), "c d.txt").getPath(), "new folder"));

        // navigateUp goes up one level only, not back to the root.
        nav.navigateUp();
        assertEquals(new File(root, "my docs").getPath(), nav.getCurrentPath());
    }
}
