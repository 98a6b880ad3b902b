/*
 * Keeps a fixed table of up to 256 texture slots, held in parallel static arrays: a name, an
 * eight-int record in texData, mode flags, in-use and pinned marks, a parent slot, a GL texture id
 * and an optional kept bitmap. load looks a path up by name or takes a free slot, resolves the
 * on-disk path, and reads and decodes the file, or loads a .pkm file as ETC1. uploadBitmap then
 * fills the record and, depending on mode bits, uploads to GL and keeps or disposes the bitmap.
 * retain and release keep a per-slot count in the record, recursing into the parent slot, and a
 * count reaching zero deletes the GL texture and frees the slot. reset must run on a current GL
 * context before other calls, because it rebuilds slot 0, the striped placeholder that load hands
 * back when a file cannot be loaded.
 */
package evvadex.engine_gl;

import app.graphics.Log;
import app.graphics.TextureBitmap;
import evvadex.engine.ByteUtil;
import evvadex.engine.ResourceLoader;
import evvadex.huntress.DataHolder;
import evvadex.huntress.GameState;

import android.annotation.TargetApi;
import android.opengl.ETC1Util;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;

public class TextureManager {

    /**
     * One past the highest slot index that findIndex scans; unload lowers it only when the topmost
     * slot is freed, so it is not a count of live textures.
     */
    private static int textureCount = 0;

    /**
     * Lookup keys for findIndex: the unresolved path given to load, "#bmptex_<slot>" for blanks,
     * or "_void_" for slot 0; null marks a slot with no name.
     */
    private static String[] names = new String[256];
    // 8 ints per texture: width, height, format, config, scale * 1e6, refcount, scaled width, scaled height
    private static int[] texData = new int[2048];
    /**
     * Mode bits per slot: bit 1 means a GL texture was created and is deleted on release, bit 2
     * means the decoded bitmap is kept in bitmaps, and bit 64 is added when the unpremultiplied
     * RGBA upload was asked for.
     */
    private static int[] flags = new int[256];
    /**
     * findFreeSlot hands out the first slot whose mark is false; release sets it false only once
     * the count reaches zero.
     */
    private static boolean[] inUse = new boolean[256];
    private static boolean[] pinned = new boolean[256];
    /**
     * Parent slot whose count follows this one's through retain and release; -1 after reset means
     * there is none.
     */
    private static int[] sourceIndex = new int[256];
    /**
     * glGenTextures and glDeleteTextures use this array directly, with the slot index as the
     * offset; -1 marks a slot with no GL texture.
     */
    private static int[] glIds = new int[256];
    private static TextureBitmap[] bitmaps = new TextureBitmap[256];
    /**
     * Raised by load for each newly loaded file and lowered in release when a count reaches zero.
     */
    private static int liveCount = 0;

    /**
     * Adds one to the count at texData[i*8+5], then retains the parent chain; any negative index
     * ends the recursion and yields 0. Example: a slot with count 0 and parent -1 goes to 1 and
     * returns 1.
     */
    public static int retain(int i) {
        if (i < 0) {
            return 0;
        }
        int base = i * 8;
        texData[base + 5]++;
        retain(sourceIndex[i]);
        return texData[base + 5];
    }

    public static String resolveAssetPath(String path) {
        // For example, "img/a.png" at quality 2 becomes "img2x/a.sgt" and at quality 1
        // "img1x/a.sgt". At quality 4 (HD) the "img/" part is kept.
        if (path.endsWith(".jpg") || path.endsWith(".png")) {
            if (GameState.graphicsQuality == 2) {
                path = path.replace("img/", "img2x/");
            }
            if (GameState.graphicsQuality == 1) {
                path = path.replace("img/", "img1x/");
            }
        }
        // This runs after the folder swap because the swap checks the original .jpg/.png ending;
        // other endings, such as .pkm, come back unchanged.
        if (path.endsWith(".jpg")) {
            path = path.replace(".jpg", ".sgo");
        }
        if (path.endsWith(".png")) {
            path = path.replace(".png", ".sgt");
        }
        return path;
    }

    private static void initDefaults() {
        // Mode 3 sets bits 1 and 2, so the placeholder is uploaded to GL and its bitmap is also
        // kept for reload.
        flags[0] = 3;
        createPlaceholder();
        uploadGl(bitmaps[0], false, 0);
    }

    public static void reset() {
        for (int i = 0; i < 256; i++) {
            // The old GL names are dropped without glDeleteTextures; only the count field of each
            // record is cleared, and the other seven fields stay until the slot is refilled.
            glIds[i] = -1;
            bitmaps[i] = null;
            inUse[i] = false;
            flags[i] = 0;
            sourceIndex[i] = -1;
            pinned[i] = false;
            names[i] = null;
            texData[i * 8 + 5] = 0;
        }
        // Slot 0 is rebuilt only while textureCount is 0; after a reset (a new GL context) every
        // slot is free, so it is rebuilt each time.
        textureCount = 0;
        ensureDefault();
    }

    /**
     * Linear scan from slot 0. Since the placeholder holds slot 0, a result is normally 1 or more;
     * when all 256 slots are taken it logs and returns -1.
     */
    private static int findFreeSlot() {
        int freed = 0;
        while (inUse[freed]) {
            freed++;
            if (freed >= 256) {
                Log.print(2, "RmTexture", "Textures array is full!");
                return -1;
            }
        }
        return freed;
    }

    /**
     * 0 for a bitmap without alpha or an ETC1 texture, 1 for alpha, and 2 for alpha that went
     * through the manual RGBA upload.
     */
    public static int getFormat(int texture) {
        return texData[(texture * 8) + 2];
    }

    public static int getParent(int texture) {
        return sourceIndex[texture];
    }

    /**
     * The value comes from TextureBitmap.getConfig for decoded files; loadEtc stores 2.
     */
    public static final int getKind(int texture) {
        return texData[(texture * 8) + 3];
    }

    public static int getGlId(int texture) {
        return glIds[texture];
    }

    public static int getHeight(int texture) {
        return texData[(texture * 8) + 1];
    }

    /**
     * Rounded from the bitmap's size times scale before any resize, whereas getHeight reports the
     * stored bitmap's actual height after resizing.
     */
    public static int getScaledHeight(int texture) {
        return texData[(texture * 8) + 7];
    }

    public static int getWidth(int texture) {
        return texData[(texture * 8) + 0];
    }

    public static int getScaledWidth(int texture) {
        return texData[(texture * 8) + 6];
    }

    /**
     * Leaves glId bound, which the glTexImage2D and ETC1 uploads that follow rely on. Nearest
     * minification without mipmaps plus clamp-to-edge means no mipmap levels have to be built.
     */
    @TargetApi(8)
    private static void applyTexParams(int glId) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glId);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    public static final boolean isAlphaKind(int texture) {
        return texData[(texture * 8) + 3] == 1;
    }

    /**
     * Null unless mode bit 2 kept the bitmap.
     */
    public static TextureBitmap getBitmap(int texture) {
        return bitmaps[texture];
    }

    public static void release(int i) {
        // Only -1 is filtered here; a count already at 0 returns early, so counts never go below
        // zero.
        if (i == -1) {
            return;
        }
        int base = i * 8;
        if (texData[base + 5] == 0) {
            return;
        }
        texData[base + 5]--;
        // The parent is released on every call, matching the parent retain made on every retain.
        release(sourceIndex[i]);
        if (texData[base + 5] <= 0) {
            liveCount--;
            decrementLoaded(i);
            // A slot that kept its bitmap (mode bit 2) has it discarded here.
            if ((flags[i] & 2) != 0) {
                if (bitmaps[i] != null) {
                    bitmaps[i] = TextureBitmap.dispose(bitmaps[i]);
                }
            }
            // unload comes before inUse is cleared, because deleteGlTexture deletes the GL texture
            // only while the slot is still marked in use.
            unload(i);
            inUse[i] = false;
            pinned[i] = false;
        }
    }

    public static void reload(int texture) {
        // This needs a kept bitmap, which only mode bit 2 provides. Format 2 (alpha, loaded with
        // z) goes through the manual RGBA upload, as it did on the first load.
        uploadToGl(glIds[texture], getBitmap(texture), texData[(texture * 8) + 2] == 2);
    }

    /**
     * GL errors are checked before and after, so an earlier error is not blamed on the delete. The
     * id is set to -1 even when nothing was deleted.
     */
    private static void deleteGlTexture(int i) {
        GlHelper.checkError();
        if (inUse[i]) {
            if ((flags[i] & 1) != 0) {
                GLES20.glDeleteTextures(1, glIds, i);
            }
        }
        GlHelper.checkError();
        glIds[i] = -1;
    }

    /**
     * A cache hit retains and returns the existing slot and ignores the other arguments. A failed
     * file load returns the placeholder slot 0, retained so the caller can release it like any
     * other slot, and leaves the name unset so a later load retries the file. -1 means the table
     * is full.
     */
    public static int load(String path, boolean unpremultAlpha, int mode, float scale) {
        int findIndex = findIndex(path);
        if (findIndex != -1) {
            retain(findIndex);
            return findIndex;
        }
        int findFreeSlot = findFreeSlot();
        if (findFreeSlot == -1) {
            return -1;
        }
        int loadFromFile = loadFromFile(path, unpremultAlpha, findFreeSlot, mode, scale);
        if (loadFromFile == -1) {
            Log.print(2, "RmTexture", "ERROR on loadTextureFromFile(" + path + ")");
            retain(0);
            return 0;
        }
        names[loadFromFile] = path;
        liveCount++;
        // For example, a first load into slot 4 raises textureCount from 4 to 5, which brings slot
        // 4 inside findIndex's scan range.
        int i2 = loadFromFile + 1;
        if (i2 > textureCount) {
            textureCount = i2;
        }
        return loadFromFile;
    }

    /**
     * markLoaded and decrementLoaded touch refCounts and loadedCount only while this is true.
     */
    private static boolean trackRefs = false;
    private static int[] refCounts = new int[256];
    private static int loadedCount = 0;

    private static void decrementLoaded(int i) {
        if (trackRefs) {
            refCounts[i]--;
        }
    }

    private static void unload(int i) {
        Log.print(0, "RmTexture", "deleted: " + names[i]);
        deleteGlTexture(i);
        names[i] = null;
        // Lower slots freed earlier stay inside the scan range; findIndex skips them because their
        // names are null.
        if (i == textureCount - 1) {
            textureCount--;
        }
        inUse[i] = false;
    }

    private static void createPlaceholder() {
        bitmaps[0] = TextureBitmap.create(16, 16, 0, true);
        glIds[0] = -1;
        for (int i = 0; i < 16; i++) {
            for (int i2 = 0; i2 < 16; i2++) {
                // The value is 0 when i2 is even and -1 when it is odd, so the placeholder
                // alternates stripes along its second coordinate.
                bitmaps[0].setPixel(i, i2, (-1) * (i2 % 2));
            }
        }
        texData[0] = 16;
        texData[6] = 16;
        texData[1] = 16;
        texData[7] = 16;
        texData[2] = 0;
        // The count starts at 1 here, and ensureDefault's retain then raises it to 2, so a single
        // release(0) cannot free the placeholder.
        texData[5] = 1;
    }

    /**
     * With mode 1 the texture exists only in GL, as empty RGB storage, and the mutable flag is
     * stored as pinned. Any other mode builds a bitmap and passes it through uploadBitmap at scale
     * 1. A blank in slot 7 gets the name "#bmptex_7".
     */
    public static int createBlank(int w, int h, int format, boolean mutable, int mode) {
        int rv = -1;
        if (mode == 1) {
            rv = createEmpty(w, h, format, mutable);
        } else {
            TextureBitmap bitmap = TextureBitmap.create(w, h, format, mutable);
            rv = uploadBitmap(bitmap, false, -1, mode, 1.0f);
        }
        if (rv != -1) {
            names[rv] = "#bmptex_" + rv;
        }
        return rv;
    }

    private static void markLoaded(int i) {
        if (trackRefs) {
            refCounts[i] = 1;
            loadedCount++;
        }
    }

    private static int createEmpty(int width, int height, int format, boolean pin) {
        int findFreeSlot = findFreeSlot();
        if (findFreeSlot == -1) {
            return -1;
        }
        retain(findFreeSlot);
        // uploaded to GL, no bitmap kept
        flags[findFreeSlot] = 1;
        inUse[findFreeSlot] = true;
        pinned[findFreeSlot] = pin;
        // Both the stored size and the scaled size take the rounded value, so the requested width
        // and height are not recorded.
        int texWidth = MathUtil.nextPowerOfTwo(width);
        int texHeight = MathUtil.nextPowerOfTwo(height);
        GLES20.glGenTextures(1, glIds, findFreeSlot);
        applyTexParams(glIds[findFreeSlot]);
        // A null data pointer allocates texture storage without filling it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, texWidth, texHeight, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, null);
        int i4 = findFreeSlot * 8;
        texData[i4 + 0] = texWidth;
        texData[i4 + 6] = texWidth;
        texData[i4 + 1] = texHeight;
        texData[i4 + 7] = texHeight;
        GlHelper.checkError();
        return findFreeSlot;
    }

    /**
     * Overwrites the format field and returns the new value; reload reads this field to decide
     * whether to use the RGBA path.
     */
    public static int setFormat(int i, int i2) {
        texData[(i * 8) + 2] = i2;
        return i2;
    }

    private static int loadFromFile(String str, boolean z, int i, int i2, float f) {
        String resolveAssetPath = resolveAssetPath(str);
        String str2 = "";
        String basePath = str;
        // 46 and 47 are the char codes of '.' and '/'. For "img/a.png", the extension is "png",
        // basePath is "img/a", the key is built from "a" and "png", and the kind becomes 1.
        int lastIndexOf = str.lastIndexOf(46);
        if (lastIndexOf > -1) {
            str2 = str.substring(lastIndexOf + 1);
            basePath = str.substring(0, lastIndexOf);
        }
        TextureBitmap bitmap = null;
        int lastIndexOf2 = basePath.lastIndexOf(47);
        String str3 = lastIndexOf2 != -1 ? basePath.substring(lastIndexOf2 + 1) : basePath;
        byte[] buildKey = ResourceLoader.buildKey(str3, str2);
        int i3 = 0;
        if (str2.equalsIgnoreCase("png")) {
            i3 = 1;
        }
        if (str2.equalsIgnoreCase("pkm")) {
            i3 = 2;
        }
        DataHolder dataHolder = GameState.saveData;
        int rv = -1;
        if (dataHolder != null && dataHolder.getSaveData() != null) {
            // localized variant lives in a "rus/" subfolder
            if (GameState.saveData.getSaveData().Lang == 2) {
                String substring = resolveAssetPath.substring(resolveAssetPath.lastIndexOf("/") + 1);
                String replace = resolveAssetPath.replace(substring, "rus/" + substring);
                if (Log.exists(replace, 0)) {
                    rv = Log.open(replace, 0);
                }
            }
        }
        if (rv <= -1) {
            rv = Log.open(resolveAssetPath, 0);
        }
        if (rv <= -1) {
            // If the file still cannot be opened, bitmap stays null and the method returns -1.
            rv = Log.open(resolveAssetPath, 32);
        }
        if (rv > -1) {
            if (i3 == 0 || i3 == 1) {
                bitmap = decodeBitmap(str, rv, i3, buildKey, 1.0f);
            } else if (i3 == 2) {
                // For .pkm only the existence of the opened file matters: it is closed, and
                // loadEtc reopens basePath plus ".pkm" itself.
                Log.close(rv);
                String str4 = basePath + ".pkm";
                if (!Log.exists(str4, 0)) {
                    return -1;
                }
                return loadEtc(str4, i);
            }
        }
        if (bitmap == null) {
            return -1;
        }
        return uploadBitmap(bitmap, z, i, i2, f);
    }

    /**
     * glGenTextures giving 0 counts as failure. The support flag is overwritten by the try block,
     * so afterwards it records only whether the load succeeded. On failure the GL name is deleted
     * and -1 is returned without retaining the slot.
     */
    private static int loadEtc(String str, int i) {
        boolean isETC1Supported = ETC1Util.isETC1Supported();
        if (i == -1) {
            i = findFreeSlot();
            if (i == -1) {
                return -1;
            }
        }
        GLES20.glGenTextures(1, glIds, i);
        if (glIds[i] == 0) {
            return -1;
        }
        int b = Log.open(str, 0);
        applyTexParams(glIds[i]);
        ETC1Util.ETC1Texture eTC1Texture = null;
        try {
            eTC1Texture = ETC1Util.createTexture(Log.getStream(b));
            // On devices without ETC1 support, ETC1Util.loadTexture decompresses into the given
            // RGB 565 fallback format instead of uploading compressed data.
            ETC1Util.loadTexture(GLES20.GL_TEXTURE_2D, 0, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, eTC1Texture);
            isETC1Supported = true;
        } catch (Throwable th) {
            Log.error("RmTexture: " + th.getMessage());
            isETC1Supported = false;
        } finally {
            Log.close(b);
        }
        GlHelper.checkError();
        if (!isETC1Supported) {
            GLES20.glDeleteTextures(1, glIds, i);
            return -1;
        }
        retain(i);
        flags[i] = 1;
        inUse[i] = true;
        int i2 = i * 8;
        texData[i2 + 0] = eTC1Texture.getWidth();
        texData[i2 + 6] = texData[i2 + 0];
        texData[i2 + 1] = eTC1Texture.getHeight();
        texData[i2 + 7] = texData[i2 + 1];
        // Scale is stored in millionths, so 1000000 means 1.0. Format 0 means no alpha, and no
        // bitmap is kept.
        texData[i2 + 4] = 1000000;
        texData[i2 + 3] = 2;
        texData[i2 + 2] = 0;
        bitmaps[i] = null;
        markLoaded(i);
        return i;
    }

    /**
     * A shared buffer reused by every decode and only ever grown, to at least 290*512 = 148480
     * bytes. Bytes past the current file's size are left over from earlier files, and decodeBytes
     * is told to ignore them by being given fileSize.
     */
    private static byte[] readBuffer = null;

    /**
     * With a key, the whole file is read into readBuffer and decoded from memory; without one,
     * TextureBitmap.loadResource reads straight from the handle. A zero-size file decodes nothing
     * and yields null.
     */
    private static TextureBitmap decodeBitmap(String path, int handle, int kind, byte[] buffer, float scale) {
        if (handle <= -1) {
            return null;
        }
        TextureBitmap bitmap = null;
        boolean isAbort = false;
        if (buffer != null) {
            int fileSize = Log.size(handle);
            int off = 0;
            if (fileSize > 0) {
                if (readBuffer != null) {
                    if (fileSize > readBuffer.length) {
                        readBuffer = new byte[fileSize];
                    }
                } else if (fileSize > 290 * 512) {
                    readBuffer = new byte[fileSize];
                } else {
                    readBuffer = new byte[290 * 512];
                }
                int len = Log.read(handle, readBuffer, 0, Math.min(fileSize, 512));
                if (len == -1) {
                    Log.close(handle);
                    return null;
                }
                boolean keyFail = false;
                try {
                    // the first block is decoded with the file key
                    ByteUtil.decrypt(readBuffer, buffer, len);
                    off += len;
                } catch (Exception e) {
                    keyFail = true;
                }
                boolean isAbort2 = keyFail;
                int failures = 0;
                // After the first block, the rest is read in chunks of up to 4096 bytes. A
                // 10000-byte file reads 512, then 4096, 4096 and 1296. A failed first-block decode
                // skips this loop and aborts.
                while (off < fileSize && !isAbort2) {
                    int chunkSize = Math.min(fileSize - off, 16 * 256);
                    int read = Log.read(handle, readBuffer, off, chunkSize);
                    if (read > -1) {
                        off += read;
                    }
                    if (read < 1) {
                        Log.print(1, "TEXMNGR", "error #" + failures + " while reading file '" + path + "'");
                        failures++;
                        // Every read returning less than 1 is counted, and the third one aborts
                        // the load.
                        if (failures > 2) {
                            isAbort2 = true;
                            break;
                        }
                    }
                }
                Log.close(handle);
                if (isAbort2) {
                    return null;
                }
                // Up to three decode attempts, with a gc and a 100 ms pause after each failure.
                // Only an OutOfMemoryError on the third attempt is reported through ByteUtil.
                for (int attempt = 0; bitmap == null && attempt < 3; attempt++) {
                    try {
                        bitmap = TextureBitmap.decodeBytes(readBuffer, 0, fileSize, kind);
                    } catch (Exception e2) {
                        Log.print(1, "TEXMNGR", "BitmapFactory.decodeStream exception!");
                    } catch (OutOfMemoryError oome) {
                        Log.print(1, "TEXMNGR", "BitmapFactory.decodeStream OutOfMemoryError!");
                        if (attempt == 2) {
                            ByteUtil.reportError(oome);
                            isAbort = true;
                        }
                    }
                    if (bitmap == null) {
                        Runtime.getRuntime().gc();
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e3) {
                        }
                    }
                }
            }
        } else {
            for (int attempt = 0; bitmap == null && attempt < 3; attempt++) {
                try {
                    bitmap = TextureBitmap.loadResource(handle, kind);
                } catch (Exception e4) {
                    Log.print(1, "TEXMNGR", "BitmapFactory.decodeStream exception!");
                } catch (OutOfMemoryError oome) {
                    Log.print(1, "TEXMNGR", "BitmapFactory.decodeStream OutOfMemoryError!");
                    if (attempt == 2) {
                        isAbort = true;
                    }
                }
                if (bitmap == null) {
                    Log.freeMemory();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e5) {
                    }
                }
            }
            Log.close(handle);
        }
        if (isAbort) {
            return null;
        }
        return bitmap;
    }

    /**
     * Retains the slot, then fills its record. Mode 3 uploads and keeps the bitmap, mode 1 uploads
     * and disposes it, and mode 2 keeps the bitmap without any GL texture.
     */
    private static int uploadBitmap(TextureBitmap bitmap, boolean z, int slot, int mode, float scale) {
        if (bitmap == null) {
            return -1;
        }
        int i = slot;
        if (i == -1) {
            i = findFreeSlot();
            if (i == -1) {
                return -1;
            }
        }
        retain(i);
        flags[i] = mode;
        if (z) {
            flags[i] = flags[i] | 64;
        }
        // textures uploaded to GL need power-of-two sizes
        boolean needsResize = scale != 1.0f
                || (mode != 2
                    && (!MathUtil.isPowerOfTwo(bitmap.getWidth()) || !MathUtil.isPowerOfTwo(bitmap.getHeight())));
        int base = i * 8;
        // Example: a 100x60 bitmap at scale 0.5 records a scaled size of 50x30 and a scale of
        // 500000; the width and height saved afterwards are whatever resize produced.
        texData[base + 6] = Math.round(bitmap.getWidth() * scale);
        texData[base + 7] = Math.round(bitmap.getHeight() * scale);
        if (needsResize) {
            bitmap.resize(scale, mode != 2);
        }
        texData[base + 4] = (int) (scale * 1E06F);
        texData[base + 0] = bitmap.getWidth();
        texData[base + 1] = bitmap.getHeight();
        if (!bitmap.hasAlpha()) {
            texData[base + 2] = 0;
        } else if (z) {
            texData[base + 2] = 2;
        } else {
            texData[base + 2] = 1;
        }
        texData[base + 3] = bitmap.getConfig();
        if ((mode & 1) != 0) {
            uploadGl(bitmap, z, i);
        }
        if ((mode & 2) == 0) {
            TextureBitmap.dispose(bitmap);
            bitmaps[i] = null;
        } else {
            bitmaps[i] = bitmap;
        }
        inUse[i] = true;
        markLoaded(i);
        return i;
    }

    /**
     * Runs only while no slot is in the scan range. The name "_void_" lets load("_void_") find
     * slot 0.
     */
    private static void ensureDefault() {
        if (textureCount > 0) {
            return;
        }
        initDefaults();
        textureCount = 1;
        inUse[0] = true;
        names[0] = "_void_";
        retain(0);
    }

    private static int findIndex(String name) {
        int i;
        // The loop has an empty body: it advances past null or non-matching names, and the first
        // match wins.
        for (i = 0; i < textureCount && (names[i] == null || !names[i].equals(name)); i++) {
        }
        if (i < textureCount) {
            return i;
        }
        return -1;
    }

    private static int uploadGl(TextureBitmap bitmap, boolean z, int gltextureIndex) {
        // The new name is written into glIds at the slot's own offset. A duplicate id in another
        // slot is only logged, and the upload goes on.
        GLES20.glGenTextures(1, glIds, gltextureIndex);
        for (int i = 0; i < glIds.length; i++) {
            if (i != gltextureIndex && glIds[i] != -1 && glIds[i] == glIds[gltextureIndex]) {
                Log.print(2, "TexMng", "glGenTextures(): duplicate gltexId: " + names[i] + " and " + names[gltextureIndex]);
            }
        }
        uploadToGl(glIds[gltextureIndex], bitmap, z);
        GlHelper.checkError();
        return glIds[gltextureIndex];
    }

    private static void uploadPixels(TextureBitmap bitmap) {
        if (!bitmap.hasAlpha()) {
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        ByteBuffer allocateDirect = ByteBuffer.allocateDirect(pixels.length * 4);
        // getPixels yields non-premultiplied ARGB ints, whereas GLUtils.texImage2D uploads the
        // bitmap's own data.
        bitmap.getBitmap().getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] bArr = new byte[4];
        // ARGB pixels to RGBA bytes
        for (int i = 0; i < pixels.length; i++) {
            // Example: 0x80FF0000 becomes the bytes FF, 00, 00, 80, in R, G, B, A order.
            int i2 = pixels[i] & -1;
            bArr[0] = (byte) (((long) (i2 >> 16)) & 255);
            bArr[1] = (byte) (((long) (i2 >> 8)) & 255);
            bArr[2] = (byte) (((long) i2) & 255);
            bArr[3] = (byte) (((long) (i2 >> 24)) & 255);
            allocateDirect.position(i * 4);
            allocateDirect.put(bArr);
        }
        // Rewinding is needed, since the loop left the position at the last pixel and GL reads
        // from the buffer's current position.
        allocateDirect.position(0);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, allocateDirect);
    }

    /**
     * The texture must be bound before either upload, so applyTexParams runs first. Only a bitmap
     * with alpha takes the manual path when z is set.
     */
    private static void uploadToGl(int i, TextureBitmap bitmap, boolean z) {
        applyTexParams(i);
        if (z && bitmap.hasAlpha()) {
            uploadPixels(bitmap);
        } else {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap.getBitmap(), 0);
        }
    }

}
