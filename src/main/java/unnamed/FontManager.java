/*
 * Hands out one shared GlyphFont tinted per font index. The constructor loads metrics from
 * "/font", and registerAll then reads slotColors in triples, storing the shared font and its color
 * for each slot that maps to itself in slotMap. getFont resolves an index through slotMap and sets
 * that slot's color on the shared font before returning it. registerAll must run before getFont,
 * and because every slot holds the same object, a caller only sees the color of the most recent
 * getFont call.
 */
package unnamed;

import calrarel.CalraRel;

final  public class FontManager {
  static {
    CalraRel.classLoaded("j");
  }

  /**
   * Maps a font index 0..13 to the slot holding its font; only self-mapped entries own a slot,
   * e.g. 4 and 5 reuse slot 0 and 12 reuses 11.
   */
  private static int slotMap[] =  new int [] { 0, 1, 2, 3, 0, 0, 1, 2, 8, 3, 10, 11, 11, 13 };
  // entries are triples: slot, unused, color
  private static int slotColors[] = new int[] { 0, 0, 0xffffff, 1, 0, 0, 2, 0, 0x767676, 3, 0, 0xffff00, 8, 0, 0xffffff, 11, 0, 0x767676, 10, 0, 0xffff00, 13, 0, 0 };

  public static FontManager instance = new FontManager();

  public static void registerAll() {
    // The index advances three times per pass and skips the middle entry. For example, the first
    // triple 0, 0, 0xffffff registers slot 0 in white.
    for (int fontIdx = 0;fontIdx<slotColors.length;) {
      int slot = slotColors[fontIdx++];
      fontIdx++;
      instance.registerSlot(slot,slotColors[fontIdx++]);
    }
  }

  private GlyphFont sharedFont;
  private GlyphFont fonts[] = new GlyphFont[14];
  private int colors[] = new int[14];

  private FontManager() {
        GlyphFont.loadMetrics("/font");
  }

  private void registerSlot(int slot, int color) {
    // A slot that borrows another slot's font is skipped, so its fonts entry stays null and only
    // the owning slot is read.
    if( slotMap[ slot ] != slot)
      return;
    // The font is built on the first registered slot and reused for all the others.
    if (sharedFont==null)
      sharedFont = new GlyphFont("/fs", 0xffffff ,new int[] {0x767676,0xffff00,0});
    fonts[slot] = sharedFont;
    colors[slot] = color;
  }

  public final GlyphFont getFont(int index) {
    // Index 5, for example, maps to slot 0 and returns the shared font set to 0xffffff.
    int slot = slotMap[index];
    GlyphFont result = fonts[slot];
    result.setColor(colors[slot]);
    return result;
  }

  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("j");
    slotMap = new int [] { 0, 1, 2, 3, 0, 0, 1, 2, 8, 3, 10, 11, 11, 13 };
    slotColors = new int[] { 0, 0, 0xffffff, 1, 0, 0, 2, 0, 0x767676, 3, 0, 0xffff00, 8, 0, 0xffffff, 11, 0, 0x767676, 10, 0, 0xffff00, 13, 0, 0 };
    // Replacing instance leaves fonts and colors empty, so registerAll must be called again.
    instance = new FontManager();
  }

  public static void staticSuperCleaningRoutine() {
    instance = null;
  }
}
