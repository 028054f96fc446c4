package unnamed;

import calrarel.CalraRel;

final  public class FontManager {
  static {
    CalraRel.classLoaded("j");
  }

  /**
   * Maps a frame index 0..13 to the slot holding its font; only self-mapped entries own a slot,
   * e.g. 4 and 5 reuse slot 0 and 12 reuses 11.
   */
  private static int slotMap[] =  new int [] { 0, 1, 2, 3, 0, 0, 1, 2, 8, 3, 10, 11, 11, 13 };
  // entries are triples: slot, unused, color
  private static int slotColors[] = new int[] { 0, 0, 0xffffff, 1, 0, 0, 2, 0, 0x767676, 3, 0, 0xffff00, 8, 0, 0xffffff, 11, 0, 0x767676, 10, 0, 0xffff00, 13, 0, 0 };

  public static FontManager instance = new FontManager();

  public static void registerAll() {
    // Every slot listed in slotColors maps to itself, so each triple registers.
    for (int fontIdx = 0;fontIdx<slotColors.length;) {
      int slot = slotColors[fontIdx++];
      fontIdx++;
      instance.registerSlot(slot,slotColors[fontIdx++]);
    }
  }

  private GlyphFont sharedFrame;
  private GlyphFont frames[] = new GlyphFont[14];
  private int frameValues[] = new int[14];

  private FontManager() {
        GlyphFont.loadMetrics("/font");
  }

  private void registerSlot(int slotA, int colorA) {
    if( slotMap[ slotA ] != slotA)
      return;
    // All slots share one GlyphFont and differ only in color.
    if (sharedFrame==null)
      sharedFrame = new GlyphFont("/fs", 0xffffff ,new int[] {0x767676,0xffff00,0});
    frames[slotA] = sharedFrame;
    frameValues[slotA] = colorA;
  }

  /**
   * Requires registerAll first, or the slot is null. The returned font is shared, so the next call
   * recolors it.
   */
  public final GlyphFont getFrame(int frameA) {
    int slot = slotMap[frameA];
    GlyphFont result = frames[slot];
    result.setColor(frameValues[slot]);
    return result;
  }

  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("j");
    slotMap = new int [] { 0, 1, 2, 3, 0, 0, 1, 2, 8, 3, 10, 11, 11, 13 };
    slotColors = new int[] { 0, 0, 0xffffff, 1, 0, 0, 2, 0, 0x767676, 3, 0, 0xffff00, 8, 0, 0xffffff, 11, 0, 0x767676, 10, 0, 0xffff00, 13, 0, 0 };
    instance = new FontManager();
  }

  public static void staticSuperCleaningRoutine() {
    instance = null;
  }
}
