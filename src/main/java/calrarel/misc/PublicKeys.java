package calrarel.misc;

/**
 * Key entry points of a canvas, public so that CalraRel can hand every key on to them.
 */
public interface PublicKeys {
  /**
   * Called from CalraRel.globalKeyPressed with the key code unchanged.
   */
  void __keyPressed(int keyCode);

  void __keyReleased(int keyCode);

  void __keyRepeated(int keyCode);
}
