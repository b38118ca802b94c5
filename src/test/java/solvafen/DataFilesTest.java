/*
 * Checks the byte formats the game loads, feeding hand-built bytes straight to the loaders and
 * comparing what comes back. Packed maps are built with Phone.psm and Phone.terrain. The
 * renderer's readers, glyph lookup and chunk loader are called on a MapRenderer. The record store
 * is checked on a freshly started MIDlet.
 */
package solvafen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** The formats the game reads: packed maps, the renderer's data, the record store. */
public class DataFilesTest {

    @Test
    public void packedBitmapUnpacksOneToFourBitsPerPixel() {
        for (int bits = 1; bits <= 4; bits++) {
            int[] pixels = new int[15];
            for (int i = 0; i < pixels.length; i++) {
                // Values cycle through every code that fits in the bit width; with bits = 2 and i
                // = 1 the pixel is 10 % 4 = 2.
                pixels[i] = (i * 7 + 3) % (1 << bits);
            }
            PackedBitmap map = PackedBitmap.load(new ByteArrayInputStream(Phone.psm(5, 3, bits, pixels)));
            for (int i = 0; i < pixels.length; i++) {
                // Pixels are laid out row by row on a 5-wide map, so index i sits at (i % 5, i /
                // 5); pixel 7 is read at (2, 1).
                assertEquals(bits + " bits, pixel " + i, pixels[i], map.pixelAt(i % 5, i / 5));
            }
        }
    }

    @Test
    public void packedBitmapOutsideAndWrongSignature() {
        // A 6x4 map whose cell 0 holds 5 and every other cell holds 0.
        PackedBitmap map = Phone.terrain(6, 4, 0, 5);
        map.fallbackPixel = 4;
        assertEquals(5, map.pixelAt(0, 0));
        // Any coordinate off the 6x4 map, on either side, returns fallbackPixel rather than a
        // cell.
        assertEquals(4, map.pixelAt(6, 0));
        assertEquals(4, map.pixelAt(0, -1));
        byte[] file = Phone.psm(6, 4, 3, new int[24]);
        // Changing the second signature byte makes load return null instead of a map.
        file[1] = 'x';
        assertNull(PackedBitmap.load(new ByteArrayInputStream(file)));
    }

    @Test
    public void rendererReadsLittleEndianIntsAndStrings() throws Exception {
        MapRenderer renderer = new MapRenderer();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                new byte[] {1, 0, 0, 0, 1, 2, 3, 4, 3, 0, 0, 0, 'a', 'b', 'c'}));
        assertEquals(1, renderer.readLittleEndianInt(in));
        // The first four bytes read low byte first give 1; bytes 1, 2, 3, 4 give 0x04030201, and
        // the next int, 3, is the length prefix of "abc".
        assertEquals(0x04030201, renderer.readLittleEndianInt(in));
        assertEquals("abc", renderer.readByteString(in));
    }

    @Test
    public void glyphIndexSharesCaseAndSkipsLatin() {
        MapRenderer renderer = new MapRenderer();
        // Upper and lower case Cyrillic letters share one index, digits and punctuation have their
        // own, and Latin letters and space have none (-1).
        assertEquals(32, renderer.glyphIndex('а'));
        assertEquals(32, renderer.glyphIndex('А'));
        assertEquals(40, renderer.glyphIndex('Й'));
        assertEquals(62, renderer.glyphIndex('я'));
        assertEquals(126, renderer.glyphIndex('!'));
        assertEquals(79, renderer.glyphIndex('0'));
        assertEquals(-1, renderer.glyphIndex('a'));
        assertEquals(-1, renderer.glyphIndex(' '));
    }

    @Test
    public void loadChunkReadsItsThreeLayers() throws Exception {
        GameCanvas game = Phone.start();
        MapChunk chunk = new MapChunk();
        game.renderer.loadChunk("/layers.map", chunk);
        // The ground layer holds six bytes and the object and top layers three each, all read from
        // the test resource /layers.map.
        assertArrayEquals(new byte[] {0, 0, 0, 8, 0, 0}, chunk.groundTiles);
        assertArrayEquals(new byte[] {1, 2, 0}, chunk.objectTiles);
        assertArrayEquals(new byte[] {3, 4, 0}, chunk.topTiles);
        assertNotNull(chunk.sourceImage);
        assertEquals(64, chunk.frames[0].width);
    }

    @Test
    public void settingsStoreKeepsTheSavedByte() throws Exception {
        Phone.start();
        // A fresh in-memory store yields 0 before anything has been saved.
        assertEquals(0, SettingsStore.loadByte());
        SettingsStore.saveByte((byte) 7);
        assertEquals(7, SettingsStore.loadByte());
    }
}
