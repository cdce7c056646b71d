/*
 * One queued notice: the text to show and how many milliseconds it stays shown.
 */
package galvafen.midlet;

final class Notice {

   public String text;
   public int duration;
   final XYMIDlet owner;


   public Notice(XYMIDlet midlet, int duration, String text) {

      this.owner = midlet;
      this.text = "";
      this.duration = duration;
      this.text = text;
   }
}
