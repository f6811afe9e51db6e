/*
 * Checks GameDataFolder's three guards: which relative paths each import kind accepts, which disc
 * images pass the size and header check, and how resolving an accepted path in a real folder
 * refuses links and escapes. The disc cases build throwaway image files through discError and
 * header, so each assertion compares only a message.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class GameDataFolderTest {
    @Test
    public void importPathsAreCheckedByKind() {
        // Accepted saves here are a .gci under a region folder and Card A or B, a top-level .raw
        // card file, anything under a ".mods" folder named after either, and a sync-conflict .bak
        // copy of a .gci.
        for (var save : new String[] {"USA/Card A/save.gci", "MemoryCardB.EUR.raw", "JAP/Card B/x.gci.mods/a/b",
                "MemoryCardA.USA.raw.mods/y", "USA/Card A/save.gci.sync-conflict-1.bak"})
            assertTrue(save, GameDataFolder.isAllowedImportPath(save, "saves"));
        // Each refusal breaks one rule: Card C, no folders, a .bak not made from a .gci, a ".."
        // segment, an empty segment, backslashes, and a U+202E character in the name.
        for (var refused : new String[] {"USA/Card C/save.gci", "save.gci", "USA/Card A/save.sync-conflict-1.bak",
                "USA/Card A/../x.gci", "USA//Card A/x.gci", "USA\\Card A\\x.gci", "USA/Card A/x\u202e.gci"})
            assertFalse(refused, GameDataFolder.isAllowedImportPath(refused, "saves"));
        // Textures must sit under texture_replacements; disc files must be top-level (game.rvz
        // passes, dir/game.iso and upper-case game.ISO do not); the kind "music" accepts nothing
        // here.
        assertTrue(GameDataFolder.isAllowedImportPath("texture_replacements/a.png", "textures"));
        assertFalse(GameDataFolder.isAllowedImportPath("textures/a.png", "textures"));
        assertTrue(GameDataFolder.isAllowedImportPath("game.rvz", "disc"));
        assertFalse(GameDataFolder.isAllowedImportPath("game.ISO", "disc"));
        assertFalse(GameDataFolder.isAllowedImportPath("dir/game.iso", "disc"));
        assertFalse(GameDataFolder.isAllowedImportPath("game.iso", "music"));
    }

    /**
     * Returns the IOException message from checkDiscImage, or null when the image passes; the temp
     * file is zero after the header and is deleted either way.
     */
    static String discError(String name, byte[] header, int length) throws IOException {
        var file = File.createTempFile("disc", ".img");
        var bytes = new byte[length];
        System.arraycopy(header, 0, bytes, 0, header.length);
        Files.write(file.toPath(), bytes);
        try {
            GameDataFolder.checkDiscImage(file, name);
            return null;
        } catch (IOException error) {
            return error.getMessage();
        } finally {
            file.delete();
        }
    }

    static byte[] header(String code, int version, int magicOffset, int magic) {
        var header = new byte[0x20];
        System.arraycopy(code.getBytes(StandardCharsets.US_ASCII), 0, header, 0, 6);
        header[7] = (byte) version;
        // Shift binds looser than subtraction, so this is magic >>> (24 - 8 * index): 0x12345678
        // at 0x1C fills bytes 0x1C to 0x1F with 12 34 56 78.
        for (var index = 0; index < 4; index++) header[magicOffset + index] = (byte) (magic >>> 24 - 8 * index);
        return header;
    }

    @Test
    public void discHeadersAreChecked() throws IOException {
        // 1087 bytes fails on size, so every later case uses 1088 to reach the header checks.
        assertEquals("This disc image is too small.", discError("a.iso", new byte[0], 1087));
        assertEquals(null, discError("a.rvz", new byte[] {0x52, 0x56, 0x5A, 0x01}, 1088));
        // The same leading bytes that pass as .rvz are refused as .wbfs, so the expected container
        // header follows the extension.
        assertEquals("Invalid disc container header.", discError("a.wbfs", new byte[] {0x52, 0x56, 0x5A, 0x01}, 1088));
        assertEquals(null, discError("a.iso", header("GZ2P01", 0, 0x1C, 0xC2339F3D), 1088));
        assertEquals(null, discError("a.gcm", header("RZDE01", 2, 0x18, 0x5D1C9EA3), 1088));
        var unsupported = "Unsupported Twilight Princess disc image.";
        assertEquals(unsupported, discError("a.iso", header("RZDP01", 2, 0x18, 0x5D1C9EA3), 1088));
        assertEquals(unsupported, discError("a.iso", header("GZ2E01", 0, 0x18, 0xC2339F3D), 1088));
        assertEquals(unsupported, discError("a.iso", header("GALE01", 0, 0x1C, 0xC2339F3D), 1088));
    }

    @Test
    public void resolvingRefusesEscapesAndLinks() throws IOException {
        var root = Files.createTempDirectory("data").toFile();
        var folder = new GameDataFolder(root);
        // The expected file is built from the canonical root, since a temp directory path may pass
        // through links.
        assertEquals(new File(root.getCanonicalFile(), "game.iso"), folder.resolveImportFile("game.iso", "disc"));
        assertEquals("Unsupported import path: ../game.iso",
                assertThrows(IOException.class, () -> folder.resolveImportFile("../game.iso", "disc")).getMessage());
        var outside = Files.createTempDirectory("outside");
        Files.createSymbolicLink(new File(root, "texture_replacements").toPath(), outside);
        assertEquals("Import path escapes the Data Folder.", assertThrows(IllegalStateException.class,
                () -> folder.resolveImportFile("texture_replacements/a.png", "textures")).getMessage());
        // USA points back into the root, yet a link anywhere on the path is still refused, with
        // its own message.
        Files.createSymbolicLink(new File(root, "USA").toPath(), root.toPath());
        assertEquals("Import paths cannot contain symbolic links.", assertThrows(IllegalStateException.class,
                () -> folder.resolveImportFile("USA/Card A/x.gci", "saves")).getMessage());
        assertThrows(IllegalStateException.class, () -> new GameDataFolder(new File(root, "missing")));
    }
}
