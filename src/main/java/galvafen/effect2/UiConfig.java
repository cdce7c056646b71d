package galvafen.effect2;

public final class UiConfig extends com.tordetix.cache2.GameConfig {

    public static short tileSize = 40;

    public static boolean debugMode2 = false;

    public static int panelWidth = 160;
    public static int panelHeight = 40;

    // 地图遮罩颜色
    public static int shadowColor = 0x99000000;

    public static int buttonWidth = 64;
    public static int buttonHeight = 32;

    public static int marginX = 80;
    public static int marginY = 32;

    public static int stepDelay = 20;

    public static int maxHeight = 240;

    /**
     * These are mutable statics shared by every user of the class.
     */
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

}
