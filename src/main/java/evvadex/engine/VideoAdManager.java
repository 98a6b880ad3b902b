/*
 * Decides whether an entry of the providers array may act on a request, and keeps a 40-byte record
 * in storage. Requests are gated first by the current profile's level through isVip, or by
 * forceShow, and then in pickProvider by a one-minute gap since lastShownTime and a call counter
 * for each type. initialize must run before getInstance returns anything; it creates the single
 * instance with an empty providers array and backdates lastShownTime. Activity lifecycle calls are
 * forwarded to every provider, each to a differently named listener callback.
 */
package evvadex.engine;

import android.app.Activity;

import evvadex.huntress.GameState;
import evvadex.huntress.StringDecoder;

public class VideoAdManager {
    private static VideoAdManager instance = null;
    public static boolean forceShow = false;
    private int typeOneCount = 0;
    private int typeThreeCount = 0;
    public static boolean initialized = false;
    private long lastShownTime = 0L;
    private ActivityListener[] providers = null;
    public static boolean allowEarlyShow = true;
    private int selectedIndex = -1;

    /**
     * True only when a current profile exists and its level is above 3; the argument does not
     * affect the result.
     */
    public static boolean isVip(boolean canPlay) {
        if (GameState.saveData.getCurrentProfile() == null) return false;
        boolean vipLocked = GameState.saveData.getCurrentProfile().level > 3;
        return vipLocked;
    }

    /**
     * allowEarlyShow is turned off here, and backdating lastShownTime by 30 seconds lets the first
     * request pass the one-minute gap 30 seconds after start; at 10 seconds the gap is 40000 ms
     * and the request is refused.
     */
    public static void initialize(Activity activity) {
        initialized = false;
        forceShow = false;
        allowEarlyShow = false;
        initialized = true;
        instance = new VideoAdManager();
        getInstance().providers = new ActivityListener[0];
        getInstance().lastShownTime = ByteUtil.currentTime() - 30000L;
        for (ActivityListener listener : getInstance().providers) {
            listener.onPause(activity);
            listener.onStart(activity);
        }
    }

    public static VideoAdManager getInstance() {
        return instance;
    }

    /**
     * Returns forceLoad itself; when it is true, a toast is shown and loadAll is called first.
     */
    public boolean showIfReady(boolean forceLoad) {
        boolean ready = forceLoad;
        if (ready) {
            GameState.showToast("Video cache Map");
            loadAll();
            return true;
        }
        return false;
    }

    /**
     * Returns the first provider whose onKeyDown accepts the code, or -1 when none does or the
     * level/forceShow gate fails. Unlike pickProvider it ignores the time gap and the counters.
     */
    public int findProvider(int keyCode) {
        if (!isVip(false) && !forceShow) return -1;
        for (int i = 0; i < providers.length; i++) {
            boolean fits = providers[i].onKeyDown(keyCode);
            if (fits) return i;
        }
        return -1;
    }

    /**
     * lastShownTime is updated only when a provider was found, so refused requests do not restart
     * the one-minute gap.
     */
    public boolean showAd(int adType) {
        int idx = pickProvider(adType);
        if (idx != -1) {
            providers[idx].onKeyMultiple(adType);
            lastShownTime = ByteUtil.currentTime();
            return true;
        }
        return false;
    }

    /**
     * Goes through findProvider, so it neither advances the per-type counters nor updates
     * lastShownTime.
     */
    public boolean playAd(int adType) {
        int idx = findProvider(adType);
        if (idx != -1) {
            providers[idx].onKeyUp(adType);
            return true;
        }
        return false;
    }

    public void refresh() { pauseProviders(); }
    public void resetSelection() { selectedIndex = -1; }
    public int getSelectedIndex() { return selectedIndex; }

    public void pauseProviders() {
        // Returns at once whenever initialized is true, which initialize sets.
        if (initialized) return;
        if (!isVip(true) && !forceShow) return;
        for (ActivityListener listener : providers) {
            listener.onBackPressed();
        }
    }

    public int pickProvider(int adType) {
        if (!isVip(true) && !forceShow) return -1;
        // A stored time in the future (the clock moved back) is reset to one minute ago, so the
        // gap check below passes instead of blocking until the clock catches up.
        if (lastShownTime > ByteUtil.currentTime()) {
            lastShownTime = ByteUtil.currentTime() - 60000L;
        }
        // At most one ad per minute unless early showing or forcing is enabled
        if (!allowEarlyShow && ByteUtil.currentTime() - lastShownTime < 60000L && !forceShow) {
            return -1;
        }
        // The counters advance only for calls that got past the gates above. Below level 5 every
        // third call of a type qualifies, from 5 to 9 every second call, and from 10 every call;
        // at level 2 the third and sixth type 1 calls qualify. Types other than 1 and 3 never
        // qualify.
        int playerLevel = GameState.saveData.getCurrentProfile().level;
        boolean shouldShow = false;
        if (adType == 1) {
            typeOneCount++;
            if (playerLevel < 5 && typeOneCount % 3 == 0) shouldShow = true;
            if (playerLevel >= 5 && playerLevel < 10 && typeOneCount % 2 == 0) shouldShow = true;
            if (playerLevel >= 10) shouldShow = true;
        }
        if (adType == 3) {
            typeThreeCount++;
            if (playerLevel < 5 && typeThreeCount % 3 == 0) shouldShow = true;
            if (playerLevel >= 5 && playerLevel < 10 && typeThreeCount % 2 == 0) shouldShow = true;
            if (playerLevel >= 10) shouldShow = true;
        }
        if (!shouldShow) return -1;
        // Returns the first provider whose onKeyLongPress accepts the type; each one that declines
        // gets onBackPressed before the next is tried.
        for (int i = 0; i < providers.length; i++) {
            boolean hasCapability = providers[i].onKeyLongPress(adType);
            if (hasCapability) return i;
            providers[i].onBackPressed();
        }
        return -1;
    }

    public void onPause(Activity activity) {
        for (ActivityListener listener : providers) {
            listener.onRestart(activity);
        }
    }

    public void onResume(Activity activity) {
        for (ActivityListener listener : providers) {
            listener.onResume(activity);
        }
    }

    public boolean hasReadyAd() {
        for (ActivityListener listener : providers) {
            if (listener.isReady()) return true;
        }
        return false;
    }

    public byte readByte(int index) {
        byte[] buf = loadState();
        // Indexes of 40 and above read as 0.
        if (index < buf.length) return buf[index];
        return (byte) 0;
    }

    /**
     * The record is always 40 bytes. When it is missing, a zeroed block is stored. When it is
     * shorter, it is zero-padded and written back. Reads apply mixKey and saveState applies
     * unmixKey, both keyed from GameState.androidId, so a byte reads back as written only while
     * that value is unchanged.
     */
    public byte[] loadState() {
        byte[] raw = ByteUtil.readStored(StringDecoder.decode(14));
        if (raw == null) {
            raw = new byte[40];
            saveState(raw);
            return raw;
        }
        byte[] key = ByteUtil.keyBytes(GameState.androidId);
        ByteUtil.mixKey(raw, key);
        if (raw.length < 40) {
            byte[] padded = new byte[40];
            for (int i = 0; i < raw.length; i++) {
                padded[i] = raw[i];
            }
            saveState(padded);
            raw = padded;
        }
        return raw;
    }

    public void onStart(Activity activity) {
        for (ActivityListener listener : providers) {
            listener.onCreate(activity);
        }
        refresh();
    }

    public void onStop(Activity activity) {
        for (ActivityListener listener : providers) {
            listener.onDestroy(activity);
        }
    }

    public void loadAll() {
        if (initialized) return;
        if (!isVip(false) && !forceShow) return;
        for (ActivityListener listener : providers) {
            listener.onLowMemory();
        }
    }

    public void setSelectedIndex(int idx) { selectedIndex = idx; }

    public void onDestroy(Activity activity) {
        for (ActivityListener listener : providers) {
            listener.onStop(activity);
        }
    }

    /**
     * Works on a 40-byte copy: longer input is truncated, shorter input is zero-padded, and null
     * becomes all zeros. The mix is applied to the copy, so the caller's array keeps the plain
     * bytes.
     */
    private void saveState(byte[] source) {
        if (source == null) source = new byte[40];
        byte[] key = ByteUtil.keyBytes(GameState.androidId);
        byte[] buf = new byte[40];
        for (int i = 0; i < buf.length; i++) {
            if (i < source.length) buf[i] = source[i];
            else buf[i] = 0;
        }
        ByteUtil.unmixKey(buf, key);
        ByteUtil.writeStored(buf, StringDecoder.decode(14));
    }

    public void writeByte(int index, byte value) {
        // Indexes outside 0..39 are ignored; each write reads, changes and stores the whole
        // record.
        if (index < 0 || index >= 40) return;
        byte[] buf = loadState();
        buf[index] = value;
        saveState(buf);
    }
}
