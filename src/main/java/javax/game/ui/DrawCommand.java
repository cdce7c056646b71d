/*
 * A plain record with no logic: eight int slots, a data object, alpha and flag, all
 * package-private and left at their defaults unless the recording method fills them.
 */
package javax.game.ui;

/**
 * One call stored by CommandRecorder: its type number and arguments. Which fields a type uses is
 * set by the recording method and read back by CommandRecorder.replay.
 */
final class DrawCommand {
    int type;

    int first;
    int second;
    int third;
    int fourth;
    int fifth;
    int sixth;
    int seventh;
    int eighth;

    /**
     * The string, font, image or pixel array of the call.
     */
    Object data;

    float alpha;

    boolean flag;
}
