/*
 * Guards imports into a game's Data Folder. isAllowedImportPath filters relative paths by kind,
 * resolveImportFile turns an accepted path into a canonical file and refuses escapes and links,
 * and checkDiscImage inspects a disc image's header bytes before import. The folder is made
 * canonical once in the constructor, and every resolved path is compared against that form. The
 * static helpers hash a file with SHA-256, stamp it with size and modification time, and render
 * bytes as hex. The only resource held open is output, which close releases.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

/**
 * The game's Data Folder: checks import paths and disc images, and resolves
 * import paths to files inside the folder.
 *
 * <h2>Files</h2>
 * <ol>
 *   <li>Save data: a .gci file under {@code <region>/Card <A|B>/}, or a
 *       {@code MemoryCard<A|B>.<region>.raw} memory card, plus the files in
 *       their {@code .mods} folders. A Syncthing conflict copy ending in
 *       {@code .bak} is accepted when the name before its
 *       {@code .sync-conflict-} marker is accepted.</li>
 *   <li>Textures: anything under {@code texture_replacements/}.</li>
 *   <li>The game's disc: a single disc image file in a supported format.</li>
 * </ol>
 */
public final class GameDataFolder implements AutoCloseable {

    /**
     * Used with matches(), so the whole path must fit one alternative: "USA/Card A/save.gci" and
     * "MemoryCardB.EUR.raw.mods/x/y.bin" pass, while "USA/Card C/save.gci" and a bare "save.gci"
     * do not. The .mods alternatives need at least one character after the slash.
     */
    public static final Pattern SAVE_FILE_PATTERN = Pattern.compile(
            // .gci saves: <region>/Card <A|B>/<name>.gci
            "(USA|EUR|JAP)/Card [AB]/[^/]+\\.gci|"
            // Raw memory cards: MemoryCard<A|B>.<region>.raw
            + "MemoryCard[AB]\\.(USA|EUR|JAP)\\.raw|"
            // Files inside a .gci save's .mods folder.
            + "(USA|EUR|JAP)/Card [AB]/[^/]+\\.mods/.+|"
            // Files inside a raw memory card's .mods folder.
            + "MemoryCard[AB]\\.(USA|EUR|JAP)\\.raw\\.mods/.+");

    //region Initialization.

    public final File dataFolder;
    /**
     * The partial file an upload writes to; close closes it and sets it to null.
     */
    public RandomAccessFile output;
    public File partialFile, destination;
    public boolean disc, textures, alreadyPresent;
    public String expectedHash, originalFingerprint;
    public long expectedSize;

    public GameDataFolder(final File folder) {
        try {
            // Stored in canonical form so that resolveImportFile can compare canonical paths
            // against it directly. An IOException is rethrown as the same object even though the
            // constructor declares no checked exception.
            this.dataFolder = folder.getCanonicalFile();
        } catch (IOException e) {
            // Rethrows the checked exception without declaring it.
            throw GameDataFolder.<RuntimeException>sneakyThrow(e);
        }
        // A missing folder, or a path naming a regular file, goes to Checks.fail.
        if (!this.dataFolder.isDirectory())
            Checks.fail("The game's Data Folder is unavailable.");
    }

    /**
     * Checks whether an import path is acceptable for the requested kind.
     *
     * @param path slash-separated path relative to the Data Folder.
     * @param kind one of {@code saves}, {@code textures}, or {@code disc}.
     * @return whether this is an expected path for the requested kind.
     */
    public static boolean isAllowedImportPath(String path, final String kind) {
        // At most 512 characters and 16 segments.
        if (path == null || path.length() > 512 || path.split("/", -1).length > 16) return false;
        // Rejects backslashes, colons, control characters and bidirectional text controls.
        if (Pattern.compile("[\\\\:\\p{Cntrl}\\u202a-\\u202e\\u2066-\\u2069]")
                .matcher(path).find()) return false;

        // split with limit -1 keeps trailing empty strings, so "a/b/" yields an empty last segment
        // and is refused, as are "a//b" and a leading slash. A segment of 120 two-byte characters
        // is exactly 240 bytes and passes; one more character fails.
        for (final String segment : path.split("/", -1)) {
            // Every segment must be a plain, non-empty name of at most 240 UTF-8 bytes.
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")
                    || segment.getBytes(StandardCharsets.UTF_8).length > 240)
                return false;
        }

        // kind must not be null, because a switch on a null String throws NullPointerException;
        // any unknown kind returns false.
        switch (kind) {
            case "saves": {
                // Accepts file names with Syncthing's conflict marker if the name before the marker is valid.
                final int conflictMarker = path.indexOf(".sync-conflict-");
                // Only the first marker counts, and it may not start the path. "USA/Card
                // A/save.gci.sync-conflict-1.bak" passes because "USA/Card A/save.gci" matches,
                // but "USA/Card A/save.sync-conflict-1.bak" fails because "USA/Card A/save" has no
                // .gci.
                return SAVE_FILE_PATTERN.matcher(path).matches() ||
                        (conflictMarker > 0 && path.endsWith(".bak") &&
                                SAVE_FILE_PATTERN.matcher(path.substring(0, conflictMarker)).matches());
            }
            case "textures":
                // Only the prefix is tested. Empty segments were refused above, so at least one
                // more segment must follow: "texture_replacements/a.png" passes and
                // "texture_replacements/" alone does not.
                return path.startsWith("texture_replacements/");
            case "disc":
                // A disc must be one segment directly in the Data Folder, such as "game.iso". The
                // extension match is case-sensitive, so "game.ISO" is refused.
                return path.matches("[^/]+\\.(iso|gcm|rvz|wia|wbfs|ciso|gcz|tgc)");
            default:
                return false;
        }
    }

    /**
     * Checks a disc image before it is imported. Container and compressed
     * formats only have the magic number at the start of the file checked;
     * any other image must be a supported Twilight Princess disc.
     */
    public static void checkDiscImage(final File imageFile, final String displayName)
            throws IOException {
        // Read-only; try-with-resources closes the file on every return and throw.
        try (final RandomAccessFile in = new RandomAccessFile(imageFile, "r")) {
            // Images under 1,088 bytes are refused before any header is read.
            if (in.length() < 1_088L) throw new IOException("This disc image is too small.");
            // readInt reads the first four bytes as a big-endian int.
            final int magic = in.readInt();
            // The extension comes from the display name, not the file on disk. A name with no dot
            // makes lastIndexOf return -1, so the whole name is used and falls to the default
            // branch.
            final String extension = displayName.substring(displayName.lastIndexOf('.') + 1);
            final int expectedMagic;
            switch (extension) {
                case "rvz":
                    expectedMagic = 0x52565A01;
                    break;
                case "gcz":
                    expectedMagic = 0x01C00BB1;
                    break;
                case "wia":
                    expectedMagic = 0x57494101;
                    break;
                case "wbfs":
                    expectedMagic = 0x57424653;
                    break;
                case "ciso":
                    expectedMagic = 0x4349534F;
                    break;
                case "tgc":
                    expectedMagic = 0xAE0F38A2;
                    break;
                default:
                    // Not a container format: the disc header is checked below.
                    expectedMagic = 0;
                    break;
            }
            // Container formats are judged on those first four bytes alone and return here.
            if (expectedMagic != 0) {
                if (magic != expectedMagic) throw new IOException("Invalid disc container header.");
                return;
            }
            // Other images are reread from offset 0: six ASCII bytes of game code, then the disc
            // number and version bytes at offsets 6 and 7.
            in.seek(0L);
            final byte[] titleBytes = new byte[6];
            in.readFully(titleBytes);
            final String gameCode = new String(titleBytes, StandardCharsets.US_ASCII);
            final int discNumber = in.readUnsignedByte(), version = in.readUnsignedByte();
            // The four-byte magic is read at 0x1C for GZ2 codes and at 0x18 for every other code.
            in.seek(gameCode.startsWith("GZ2") ? 0x1C : 0x18);
            final int gameMagic = in.readInt();
            // Every condition must hold: one of the six accepted codes, disc number 0, version 0
            // (0 or 2 for RZDE01 only), and the magic for the code's family. RZDE01 version 2 is
            // accepted, while RZDP01 version 2 is refused.
            final boolean supportedTitle = gameCode.matches("GZ2[EPJ]01|RZD[EPJ]01") && discNumber == 0
                    && (gameCode.equals("RZDE01") ? version == 0 || version == 2 : version == 0)
                    && gameMagic == (gameCode.startsWith("GZ2") ? 0xC2339F3D : 0x5D1C9EA3);
            if (!supportedTitle) throw new IOException("Unsupported Twilight Princess disc image.");
        }
    }

    //endregion

    //region Files.

    /**
     * @return a SHA-256 hash of the file.
     * @throws IOException the file could not be read.
     * @throws NoSuchAlgorithmException the SHA-256 algorithm is not available.
     */
    public static String computeSha256(final File f) throws IOException, NoSuchAlgorithmException {
        // getInstance throws before the file is opened, so no stream is left open on that failure.
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (final InputStream in = Files.newInputStream(f.toPath())) {
            final byte[] buffer = new byte[65_536];
            // Only the bytes actually read are hashed, so a short final read adds no stale buffer
            // bytes; the 64 KiB buffer keeps memory fixed for any file size.
            for (int read; (read = in.read(buffer)) != -1; ) digest.update(buffer, 0, read);
        }
        return toHex(digest.digest());
    }

    /**
     * @return the file's size and modification time, or {@code null} if the file does not exist.
     */
    public static String fileStamp(final File f) {
        // A missing file gives null; an entry that exists but is not a regular file, such as a
        // directory, goes to Checks.fail.
        if (!f.exists()) return null;
        // The stamp is the length in bytes, a colon, then the modification time in milliseconds,
        // e.g. "1024:" followed by that time.
        if (f.isFile()) return f.length() + ":" + f.lastModified();
        Checks.fail("Destination is not a regular file.");
        return null;
    }

    /**
     * @return a lowercase hexadecimal representation of the bytes.
     */
    public static String toHex(final byte[] digest) {
        final StringBuilder hex = new StringBuilder();
        // Masking with 0xFF maps a signed byte to 0–255, so -1 becomes "ff" and 10 becomes "0a".
        // Every byte yields two digits, and an empty array yields an empty string.
        for (final byte b : digest) hex.append(String.format("%02x", b & 0xFF));
        return hex.toString();
    }

    /**
     * Closes the open file, if any.
     */
    @Override
    public final void close() throws IOException {
        // Clearing the field after closing makes a second close do nothing.
        if (this.output != null) {
            this.output.close();
            this.output = null;
        }
    }

    //endregion

    //region Import.

    /**
     * Resolves an import path (texture, save or game disc) inside the Data Folder.
     * Paths that escape the Data Folder or go through a symbolic link are rejected.
     *
     * @return the canonical file the path resolves to.
     * @throws IOException {@code path} is not an accepted import path for {@code kind}.
     */
    public final File resolveImportFile(final String path, final String kind)
            throws IOException {
        // The path is vetted as text before the file system is touched.
        if (!isAllowedImportPath(path, kind))
            throw new IOException("Unsupported import path: " + path);
        // raw keeps the path as written under the folder, while canonical has links resolved. Both
        // are needed, because the canonical one is checked for containment and then compared with
        // raw.
        final File raw = new File(this.dataFolder, path).getAbsoluteFile();
        final File canonical = raw.getCanonicalFile();
        // Path.startsWith compares whole name elements, so a sibling such as /data2 is not inside
        // /data, and the folder itself is refused. If canonical differs from raw, resolution
        // rewrote the path, and this is treated as a symbolic link. Since "." and ".." segments
        // were already refused, the two agree only when nothing was rewritten.
        if (!canonical.toPath().startsWith(this.dataFolder.toPath())
                || canonical.equals(this.dataFolder)) Checks.fail("Import path escapes the Data Folder.");
        else if (canonical.equals(raw)) return canonical;
        else Checks.fail("Import paths cannot contain symbolic links.");
        // Reached only after a Checks.fail call.
        return null;
    }

    //endregion

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged while callers
        // declare no checked exception. The RuntimeException return type lets callers write throw
        // for flow analysis.
        throw (T) thrown;
    }
}
