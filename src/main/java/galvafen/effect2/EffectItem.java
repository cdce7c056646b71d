/*
 * A plain record for one effect box. It holds a position and size stored as shorts, a layer, a
 * background colour, an animation state with its start tick, and untyped slots that EffectManager
 * fills with parallel vectors and an OrderedMap.
 */
package galvafen.effect2;

public final class EffectItem {

   public int layer;
   public short left;
   public short top;
   public short width;
   public short height;
   public int color;
   public int state;
   public Object texts;
   public Object textColors;
   public Object ids;
   public Object holder;
   public int maxLines;
   public int startFrame;
   public int visibleLines;
   public boolean visible;
   final EffectManager owner;
   int id;
   public byte type;


   public EffectItem(EffectManager effectManager, int id, byte type) {

      this.owner = effectManager;
      this.id = id;
      this.type = type;
   }
}
