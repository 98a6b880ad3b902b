/*
 * Opens asset files through the Android AssetManager and parses XML assets into DOM documents,
 * using one shared instance from getInstance. openAsset rewrites image paths before opening them:
 * at graphicsQuality 2 "img/" becomes "img2x/", and .jpg and .png become .sgo and .sgt. buildKey
 * derives four bytes from a checksum of two joined strings.
 */
package evvadex.engine;

import evvadex.huntress.Game;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class ResourceLoader {

    private static ResourceLoader instance = null;

    private ResourceLoader() {
        new TreeMap<>();
    }

    /**
     * The instance is created on the first call and returned on every later call.
     */
    public static ResourceLoader getInstance() {
        if (instance != null) {
            return instance;
        }

        instance = new ResourceLoader();

        return instance;
    }

    private InputStream openAsset(String path) {
        InputStream stream = null;
        // For example, "img/bg.png" at quality 2 becomes "img2x/bg.sgt". String.replace changes
        // every occurrence in the path, not only the ending.
        if ((path.endsWith(".jpg") || path.endsWith(".png")) && Game.graphicsQuality == 2) {
            path = path.replace("img/", "img2x/");
        }

        if (path.endsWith(".jpg")) {
            path = path.replace(".jpg", ".sgo");
        }
        if (path.endsWith(".png")) {
            path = path.replace(".png", ".sgt");
        }

        AssetManager assets = Game.gameActivity.getResources().getAssets();

        // For language 2 a localised copy in a "rus/" subfolder is tried first
        if (Game.saveData != null && Game.saveData.getSaveData() != null && Game.saveData.getSaveData().Lang == 2) {
            String fileName = path.substring(path.lastIndexOf("/") + 1);
            String rusFilePath = path.replace(fileName, "rus/" + fileName);

            try {
                stream = assets.open(rusFilePath);
            } catch (IOException e) {

            }

            if (stream != null) {
                try {
                    stream.reset();
                } catch (Exception e) {

                }
            }
        }
        if (stream == null) {
            try {
                stream = assets.open(path);
            } catch (IOException e) {
                // A missing file is logged and gives null, which loadXml passes on to its caller.
                Game.logNote("Error reading file: " + path);
                return null;
            }
            try {
                stream.reset();
            } catch (Exception e) {

            }
        }
        return stream;
    }

    public Document loadXml(String path) {
        InputStream stream = openAsset(path);

        if (stream == null) {
            return null;
        }

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = null;
        // If the builder cannot be created it stays null. parse then throws, and the catch below
        // logs a parse error and returns null.
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {

        }

        Document document;
        try {
            document = builder.parse(stream);
        } catch (Exception e) {
            Game.logNote("Error parsing xml: " + path);
            closeStream(stream);
            return null;
        }

        // The stream is closed on the success path as well as the failure path.
        closeStream(stream);

        return document;
    }

    private void closeStream(InputStream inputStream) {
        try {
            inputStream.close();
        } catch (IOException e) {

        }
    }

    public static byte[] buildKey(String prefix, String suffix) {
        // getBytes uses the platform default charset.
        byte[] rawBytes = (prefix + suffix).getBytes();
        int hash = ByteUtil.checksum(rawBytes, rawBytes.length);
        // key[0] and key[1] are the second-lowest and lowest bytes of the checksum, each in 0..255
        // before the byte cast.
        int hiByte = (hash & 0xFF00) >> 8;
        int loByte = hash & 0xFF;
        int hiCalc = hiByte;
        int loCalc = loByte;


        byte[] key = new byte[4];
        key[0] = (byte) hiCalc;
        key[1] = (byte) loCalc;

        hiByte = hiCalc;
        // For checksum 0x1234, hi is 18 and lo is 52, so key[2] = 52/2 + 18 = 44 and key[3] = 52 +
        // 18/3 = 58.
        hiCalc = loCalc / 2 + hiByte;
        // Wrap the value into the signed byte range
        if (hiCalc < -128) {
            hiCalc -= -129;
            hiCalc += 127;
        }
        // Sums above 127 drop by 256. With hi 200 and lo 200, key[2] sums to 300 and is stored as
        // 44.
        if (hiCalc > 127) {
            hiCalc -= 128;
            hiCalc -= 128;
        }
        key[2] = (byte) hiCalc;

        loByte = loCalc;
        loCalc = loByte + hiByte / 3;
        if (loCalc < -128) {
            loCalc -= -129;
            loCalc += 127;
        }
        if (loCalc > 127) {
            loCalc -= 128;
            loCalc -= 128;
        }
        key[3] = (byte) loCalc;
        return key;
    }
}
