package com.zf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zf3.io.AndroidFileSystem;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class StorageTest extends GameTest {

    @Test
    public void preferencesReadTheirFileQueueWritesAndAreOnDiskAfterExit() {
        activity = null;
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // commit writes before launch, so the game's preferences see these values from the start.
        app.getSharedPreferences("game", Context.MODE_PRIVATE).edit()
                .putInt("coins", 12).putString("name", "Om Nom").commit();
        launch();
        Preferences prefs = service("preferences");
        assertEquals(12, prefs.getInt("coins"));
        assertEquals("Om Nom", prefs.getString("name"));

        prefs.putString("level.1", "3 stars", false);
        prefs.putString("level.2", "2 stars", false);
        prefs.putLong("played", 5L, false);
        prefs.putFloat("volume", 0.5f, false);
        prefs.putBoolean("sound", true, true);
        // The prefix removal drops both level keys.
        prefs.removeWithPrefix("level.", false);
        prefs.remove("coins", false);
        // After this, queued writes have reached SharedPreferences, so the direct check of
        // "played" finds it.
        prefs.awaitPending();
        assertFalse(prefs.contains("level.1"));
        assertTrue(app.getSharedPreferences("game", Context.MODE_PRIVATE).contains("played"));

        // The game is destroyed before rereading, which shows the values outlive its exit.
        controller.pause().stop().destroy();
        Preferences reread = new Preferences(app, "game");
        assertEquals(5L, reread.getLong("played", 0));
        assertEquals(0.5f, reread.getFloat("volume", 0), 0);
        assertTrue(reread.getBoolean("sound", false));
        assertFalse(reread.contains("level.2"));
        assertFalse(reread.contains("coins"));
    }

    @Test
    public void clearAllDropsEarlierUncommittedWritesAndKeepsLaterOnes() {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        app.getSharedPreferences("game", Context.MODE_PRIVATE).edit().putString("name", "Om Nom").commit();
        Preferences prefs = new Preferences(app, "game");
        // c.after is written before clearAll and is lost along with the committed name; kept is
        // written after and survives.
        prefs.putInt("c.after", 5, false);
        prefs.clearAll(true);
        prefs.putInt("kept", 1, true);
        prefs.awaitPending();
        Preferences reread = new Preferences(app, "game");
        assertEquals("none", reread.getStringOr("name", "none"));
        assertFalse(reread.contains("c.after"));
        assertEquals(1, reread.getInt("kept"));
    }

    @Test
    public void preferencesConvertAsTheirReadsSay() {
        // A separate file keeps these keys apart from "game".
        Preferences prefs = new Preferences(org.robolectric.RuntimeEnvironment.getApplication(), "conversions");
        prefs.putInt("int", 3, false);
        prefs.putFloat("float", 2.9f, false);
        prefs.putLong("long", 1L << 33, false);
        prefs.putBoolean("bool", true, false);
        // Reads convert stored types. 3 reads as 3.0 and 2.9 truncates to 2. 1L << 33 narrows to
        // int 0, and "true" comes back as a string. An int under getLong or getBoolean, and a
        // boolean under getIntOr, give the defaults 7, false and 9.
        assertEquals(3f, prefs.getFloat("int", 0), 0);
        assertEquals(2, prefs.getIntOr("float", 0));
        assertEquals((int) (1L << 33), prefs.getInt("long"));
        assertEquals(7L, prefs.getLong("int", 7L));
        assertEquals("true", prefs.getString("bool"));
        assertFalse(prefs.getBoolean("int", false));
        assertEquals(9, prefs.getIntOr("bool", 9));
        assertNull(prefs.getString("missing"));
        prefs.awaitPending();
    }

    @Test
    public void theResourceLoaderReadsAndWritesEachKindOfPath() throws Exception {
        launch();
        ZResourceLoader loader = service("resourceLoader");
        File files = activity.getFilesDir();

        assertEquals("level data", new String(loader.loadData("assets://level1.txt")));
        assertEquals("level data", new String(loader.loadData("level1.txt")));
        // A missing file reads as null for both schemes.
        assertNull(loader.loadData("assets://missing.txt"));
        assertNull(loader.loadData("internal://missing.txt"));

        // Saving creates the saves folder inside the files directory.
        loader.saveData("save".getBytes(), "internal://saves/slot1.dat");
        assertTrue(new File(files, "saves/slot1.dat").exists());
        assertEquals("save", new String(loader.loadData("internal://saves/slot1.dat")));
        assertTrue(loader.isFileExists("internal://saves/slot1.dat"));
        loader.saveData("ext".getBytes(), "external://cache/a.bin");
        assertEquals("ext", new String(loader.loadData("external://cache/a.bin")));
        assertTrue(loader.isFileExists("external://cache/a.bin"));
        // An absolute path is used as it is.
        String absolute = new File(files, "abs.dat").getAbsolutePath();
        loader.saveData("abs".getBytes(), absolute);
        assertEquals("abs", new String(loader.loadData(absolute)));

        loader.saveData("2".getBytes(), "internal://saves/slot2.dat");
        loader.saveData("x".getBytes(), "internal://saves/notes.txt");
        // getFiles matches names by prefix and suffix and returns them without the folder, so
        // notes.txt is left out. The order is not fixed, hence the sort.
        String[] slots = loader.getFiles("internal://saves", "slot", ".dat");
        Arrays.sort(slots);
        assertArrayEquals(new String[] { "slot1.dat", "slot2.dat" }, slots);
        // No match gives null rather than an empty array.
        assertNull(loader.getFiles("internal://saves", "none", ".dat"));

        loader.remove("internal://saves/slot2.dat");
        assertFalse(loader.isFileExists("internal://saves/slot2.dat"));
        // Removing the folder also removes slot1.dat, which is still inside it.
        loader.removeFolder("internal://saves");
        assertFalse(loader.isFileExists("internal://saves"));

        // Creating profiles/p1 also creates its parent profiles.
        loader.createFolder("internal://profiles/p1");
        assertTrue(new File(files, "profiles/p1").isDirectory());
        assertTrue(loader.isFileExists("internal://profiles/p1"));

        assertEquals(files.getAbsolutePath(), loader.getInternalStoragePath());
        assertEquals(activity.getCacheDir().getAbsolutePath(), loader.getCachePath());
        assertTrue(loader.getFreeSpace() > 0);
    }

    @Test
    public void dataMaySitDirectlyInTheStorageFolder() {
        launch();
        ZResourceLoader loader = service("resourceLoader");
        // A file with no subfolder sits directly in the files directory.
        loader.saveData("top".getBytes(), "internal://top.dat");
        assertTrue(new File(activity.getFilesDir(), "top.dat").exists());
        assertEquals("top", new String(loader.loadData("internal://top.dat")));
    }

    @Test
    public void theFileSystemAnswersFromTheGameContext() {
        launch();
        // Built with no arguments, the file system takes its context from the launched game;
        // assets come from the application context.
        AndroidFileSystem fs = new AndroidFileSystem();
        assertTrue(fs.assetExists("level1.txt"));
        assertFalse(fs.assetExists("missing.txt"));
        assertSame(activity.getApplicationContext().getAssets(), fs.assetManager());
        assertEquals(activity.getCacheDir().getAbsolutePath(), fs.cachesDirectory());
        assertEquals(activity.getFilesDir().getAbsolutePath(), fs.filesDirectory());
        assertTrue(fs.fileExists(activity.getFilesDir().getAbsolutePath()));
        assertFalse(fs.fileExists("/no/such/file"));
    }
}
