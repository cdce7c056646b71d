/*
 * Holds shared game settings as public static fields: tile and button sizes, targeting values,
 * timing values, start-up values handed over by scripts and the map shadow color. Any class reads
 * and writes them directly, and the values live as long as the class stays loaded.
 */
package galvafen.effect2;

/**
 * Extending GameConfig lets callers reach the inherited static settings through UiConfig too.
 */
public final class UiConfig extends com.tordetix.cache2.GameConfig {

    public static short tileSize = 40;

    public static boolean debugMode2 = false;

    public static int targetRange = 160;
    public static int nonNpcPenalty = 40;

    // 地图遮罩颜色
    public static int shadowColor = 0x99000000;

    public static int buttonWidth = 64;
    public static int buttonHeight = 32;

    public static int marginX = 80;
    public static int marginY = 32;

    public static int stepDelay = 20;

    public static int maxHeight = 240;

    public static int lastX = 0;
    public static int lastY = 0;

    public static int scrollX = 0;
    public static int scrollY = 0;

    public static int offsetX = 0;
    public static int offsetY = 0;

    public static int selectedIndex;

    public static int fadeMs = 200;

    public static String title;

    public static int timeoutMs = 1000;

    public static int delayMs = 500;

    // Player and movement settings (GameAssets, Sprite; GameAssets.setConfig and the scripts set them).
    public static String ignoredPartName;

    /**
     * Fields without an initializer start at 0, false or null until something assigns them.
     */
    public static int moveThreshold;
    public static int fastMoveDelay;
    public static int normalMoveDelay;

    public static int configValue1;
    public static int configValue2;
    public static int configValue3;
    public static int configValue4;
    public static int configValue5;
    public static int configValue6;
    public static int configValue7;
    public static int configValue8;
    public static int configValue9;
    public static int configValue10;

    // Start-up settings the scripts hand over (CommandDispatcher 20827, 20837, 20885).
    public static java.util.Hashtable keys = new java.util.Hashtable();

    public static int startMode;
    public static int startParam;
    public static int startFlag;
    public static int startupOnMap;
    public static int startupLastMap;
    public static int actionAfterSelect;
    public static int playMode;
    public static int enterMapId;
    public static int enterMapX;
    public static int multiEnterMapId;
    public static int multiEnterAction;
    public static int skipMultiPolling;
    public static int mainMenuPosition;
    public static int useVirtualKeyboard;
    public static int serverMode;
    public static int loginMode;

    public static boolean offlineMode;

    public static String channelName;

}
