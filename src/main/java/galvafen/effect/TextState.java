/*
 * Text and horizontal scroll offset for one EffectQueue text entry.
 */
package galvafen.effect;

final class TextState {

    final EffectQueue owner;
    String text;
    int width;
    int scroll;

    TextState(EffectQueue owner) {
        this.owner = owner;
    }
}
