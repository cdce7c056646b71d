/*
 * Holds one EffectQueue entry: a kind code in type, a position, and value, param and extra, whose
 * meaning depends on type (frame index, colour or trigger id; width, length or number; height or
 * draw flag).
 */
package galvafen.effect;

import com.tordetix.a.resource.Sprite;

final class Command {

    final EffectQueue owner;
    Object data;
    public boolean visible;
    Sprite sprite;
    int value;
    int x;
    int y;
    int param;
    int type;
    public int extra;

    public Command(EffectQueue owner, Sprite sprite, int frameIndex, int x, int y,
                   int param, int type, int extra) {
        this.owner = owner;
        visible = true;
        this.sprite = sprite;
        value = frameIndex;
        this.x = x;
        this.y = y;
        this.param = param;
        this.type = type;
        this.extra = extra;
    }
}
