/*
 * Checks AudioCacheMap's bounded recency order and the callback fired when an entry is dropped,
 * path-to-URL lookup, unique file names, merging, and its tab-separated text form.
 */
package com.daldavan.lagugalaubaper.popindonesia2000an;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private final List<String> deleted = new ArrayList<>();
    /**
     * With capacity 2 the third entry drops the least recently used one; the callback records each
     * drop as "url path flag".
     */
    private final AudioCacheMap map = new AudioCacheMap(2, (url, path, ok) -> deleted.add(url + " " + path + " " + ok));

    @Test
    public void leastRecentlyUsedIsDroppedWithItsFile() throws Exception {
        File file = new File(map.getDirectory(), "a.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setFileName("a", "a.mp3");
        map.setCached("a", true);
        map.setSize("b", 1);
        // Reading a makes it the most recent, so adding c drops b instead of a.
        map.isCached("a");
        map.setSize("c", 1);
        assertFalse(map.contains("b"));
        // b had no file name, and its drop records nothing.
        assertTrue(deleted.isEmpty());
        // a is now the oldest; its callback gets the URL, the full path inside the cache directory
        // and true, and its file is removed.
        map.setSize("d", 1);
        assertEquals(List.of("a " + file.getPath() + " true"), deleted);
        assertFalse(file.exists() || map.contains("a"));
    }

    @Test
    public void getKeyFindsTheUrlOfAPath() {
        map.setFileName("u", "u.mp3");
        assertEquals("u", map.getKey(new File(map.getDirectory(), "u.mp3").getPath()));
        // A path with no entry gives the empty string, not null.
        assertEquals("", map.getKey(new File(map.getDirectory(), "x.mp3").getPath()));
    }

    @Test
    public void generatedNamesAreUniqueAndKeepTheExtension() {
        // The query string follows the extension, yet both names must end in .mp3; the second
        // differs because the first is taken.
        String url = "http://h/song.mp3?id=1";
        String first = map.generateFileName(url);
        map.setFileName(url, first);
        String second = map.generateFileName(url);
        assertNotEquals(first, second);
        assertTrue(first.endsWith(".mp3") && second.endsWith(".mp3"));
    }

    @Test
    public void mergeAddsOnlyEntriesItLacks() {
        // Capacity and callback of the source don't matter here; only its entries are looked at.
        AudioCacheMap other = new AudioCacheMap(9, null);
        map.setFileName("u", "mine.mp3");
        other.setFileName("u", "theirs.mp3");
        other.setFileName("v", "v.mp3");
        // u is in both and keeps this map's name; v exists only in other and is added.
        map.merge(other);
        assertEquals("mine.mp3", map.getItem("u").fileName);
        assertEquals("v.mp3", map.getItem("v").fileName);
    }

    @Test
    public void writtenMapReadsBackWhole() throws Exception {
        map.setFileName("u", "u.mp3");
        map.setCached("u", true);
        map.setSizeAndStatus("v", 7, CacheItem.Status.ERROR);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);
        // One line per entry: URL, file name (empty when unset), size, status and cached flag,
        // separated by tabs.
        assertEquals("u\tu.mp3\t0\tREADY\ttrue\nv\t\t7\tERROR\tfalse\n", out.toString());
        AudioCacheMap copy = new AudioCacheMap(2, null);
        copy.read(new ByteArrayInputStream(out.toByteArray()));
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        copy.write(again);
        assertEquals(out.toString(), again.toString());
    }
}
