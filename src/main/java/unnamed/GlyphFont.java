package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class GlyphFont {
  /**
   * Число ASCII-глифов в таблице ширин; расширенные глифы идут после них.
   */
  public static int asciiCount;

  /**
   * Число расширенных одиночных глифов. Коды пар начинаются с
   * {@code 0x80 + pairBase}.
   */
  public static int pairBase;

  /**
   * Суммарное число глифов: {@code asciiCount + pairBase}.
   */
  public static int glyphTotal;

  /**
   * Число пар в {@code codePairs}.
   */
  public static int pairCount;

  /**
   * Таблица пар.
   * <p>{@code codePairs[i*2]} — символ в упакованной двухбайтовой UTF-8-форме,
   * {@code codePairs[i*2 + 1]} — коды двух глифов, из которых он составляется
   * (старший и младший байт).</p>
   */
  public static char[] codePairs;

  /**
   * Кеш (строка в верхнем регистре) → закодированный byte[].
   * <p>Не больше {@code cacheSize} записей, при переполнении удаляется
   * первый ключ из перечисления Hashtable.</p>
   */
  public static Hashtable cache;

  /**
   * Размер кеша {@code encode(String)}; {@code 0} отключает кеширование.
   * По умолчанию 32 записи.
   */
  public static int cacheSize;

  public static boolean isClearKey() {
    return false;
  }

  /**
   * The soft keys' codes: -6 the left one, -7 the right one.
   */
  public static boolean isLeftSoftKey(int keyCode) { return keyCode == -6; }

  public static boolean isRightSoftKey(int keyCode) { return keyCode == -7; }

  /** Растр с глифами. */
  public Image     image;

  /** Системный шрифт для режима отрисовки без растра и для {@code getHeight()}. */
  public Font      font;

  /** Текущий цвет отрисовки (RGB), он же ключ в {@code imageMap}. */
  public int       color;

  /** Начальный цвет (RGB), в котором нарисован исходный растр. */
  public int       initialColor;

  /** Карта «цвет → перекрашенный растр» для быстрого переключения палитры. */
  public Hashtable imageMap;

  /** Ширины глифов (из {@code .off}), за ними — ширины пар. */
  public byte[]    advances;

  /** Ширина по байтовому коду символа, включая {@code edgePadding}. */
  public byte[]    widthTable;

  /** X-координата глифа в {@code image} (0..255). */
  public byte[]    glyphX;

  /** Высоты строк глифов в {@code image}. Длина = число строк растра. */
  public byte[]    rowHeights;

  /**
   * Индекс последнего глифа в каждой строке растра. Последнее значение —
   * {@code -1} (для последней строки).
   */
  public byte[]    rowBreaks;

  /** Наибольшая высота строки растра. */
  public int       maxRowHeight;

  /** Промежуток между глифами, добавляемый к ширине каждого глифа. */
  public int       edgePadding;

  /** Доп. расстояние между строками. */
  public int       lineGap;

  /** Доп. межбуквенный промежуток. */
  public int       charSpacing;

  /* Сохранённый клип Graphics, с которым работает clipTo. */
  public int       clipX, clipY, clipWidth, clipHeight, clipRight, clipBottom;

  public GlyphFont() {}

  /**
   * Конструирует шрифт из ресурсов.
   *
   * @param prefix      префикс пути (без расширения): читаются {@code .png} и {@code .off}
   * @param initialColor  цвет (RGB), в котором нарисован растр
   * @param recolors    дополнительные RGB-цвета для предрасчёта
   *                    (может быть {@code null}, если перекраска не нужна)
   */
  public GlyphFont(String prefix, int initialColor, int[] recolors) {
    imageMap = new Hashtable();
    font = Font.getDefaultFont();
    color = 0xFFFFFF;
    loadFont(prefix, initialColor, recolors);
  }

  static {
    CalraRel.classLoaded("p");
    codePairs = null;
    cache = new Hashtable();
    cacheSize = 32;
    initCrcTable();
  }

  /**
   * Must run before any GlyphFont is constructed, because loadFont sizes its tables from
   * glyphTotal and pairCount and reads codePairs.
   */
  public static void loadMetrics(String prefix) {
    InputStream in=null; boolean failure=false;
    try {
      in=CalraRel.getResourceAsStream("".getClass(),prefix+".cm","p");
      if (in==null) CalraRel.out.println("in == null");
      // Set only once the stream exists, so the finally block closes it only when reading failed.
      // A null stream throws on read and ends up in the catch.
      failure= true;
      asciiCount = in.read();
      pairBase = in.read();
      glyphTotal = asciiCount+pairBase;
      pairCount = in.read();
      // This header byte is read and skipped.
      in.read();
      loadCodePairs(in);
      in.close();
      failure= false;
    }catch (Exception e){ 
      CalraRel.out.println("#" + e.toString()); 
    } finally {
      try {
        if (failure && in != null) in.close();
      } catch (IOException ignored) {}
    }
  }

  /**
   * Загрузка таблицы пар. Она общая для всех экземпляров и читается один раз.
   */
  public static void loadCodePairs(InputStream in) {
    if (codePairs == null) {
      codePairs = new char[pairCount << 1]; int pos=0;

      // прочитать весь блок одним вызовом и разобрать по 4 байта на пару
      byte[] rawData= new byte[pairCount << 2];
      try {
        new DataInputStream(in).readFully(rawData);
      } catch (IOException ignored) {}
      int rawPos=0;
      while (pos < (pairCount <<1)) {
        // Each pair takes 4 bytes: the packed char big-endian, then the high and low glyph bytes.
        char hi = (char) (((rawData[rawPos++] & 0xFF) << 8 | rawData[rawPos++] & 0xFF) & 0xFFFF);
        byte pairHi  = rawData[rawPos++];
        byte pairLo  = rawData[rawPos++];
        codePairs[pos++] = hi;
        codePairs[pos++] = (char) (((pairHi & 0xFF) << 8 | pairLo & 0xFF) & 0xFFFF);
      }
    }
  }

  /**
   * Загрузить растр + таблицы и (опционально) перекрасить в
   * заданные цвета.
   *
   * @param resourcePrefix  путь без расширения ({@code prefix+".png"},
   *                        {@code prefix+".off"})
   * @param firstColor      цвет, в котором нарисован растр
   * @param recolorTargets  список целевых цветов: для каждого строится
   *                        растр с заменённым палитровым цветом
   */
  public void loadFont(String resourcePrefix, int firstColor, int[] recolorTargets) {
    int i, k; InputStream in; Image img;

    // запомнить исходный цвет для последующей перекраски
    this.initialColor = firstColor;
    this.color = initialColor;

    try {
      if (recolorTargets!=null) {
        // заранее строим перекрашенные варианты растра, чтобы переключаться
        // на эти цвета без повторной загрузки
        ByteArrayOutputStream buf=new ByteArrayOutputStream();
        in = CalraRel.getResourceAsStream("".getClass(),resourcePrefix + ".png","p");
        byte b[] = new byte[512]; int len; 
        while((len=in.read(b))>0) buf.write(b,0,len);
        in.close();
        byte pngBytes[]=buf.toByteArray();
        img=image=Image.createImage(pngBytes, 0, pngBytes.length);
        imageMap.put(new Integer(color),img);
        for(i = 0; i < recolorTargets.length; i++) {
          // pngBytes is changed in place, so each step replaces the colour that the previous step
          // wrote. For example, with targets {red, blue}, the initial colour becomes red, then red
          // becomes blue.
          setPaletteColor(pngBytes, i == 0?initialColor:recolorTargets[i - 1], recolorTargets[i]);
          img =Image.createImage(pngBytes, 0, pngBytes.length);
          imageMap.put(new Integer(recolorTargets[i]),img);
        }
      } else {
        image = CalraRel.createImage(resourcePrefix + ".png","p");
      }
    }catch (Exception e){ 
      CalraRel.out.println("+" + e.toString()); 
    }

    // .off: число строк растра, высота каждой строки, затем по байту
    // ширины на каждый глиф
    advances = new byte[glyphTotal + pairCount];
    // glyphX keeps x & 0xFF, so the raster must be narrower than 256 pixels.
    glyphX = new byte[glyphTotal];
    int rows=0; 
    try {
      in = CalraRel.getResourceAsStream("".getClass(),resourcePrefix + ".off","p");
      rows= in.read(); rowBreaks= new byte[rows]; rowHeights= new byte[rows];
      maxRowHeight=0;
      for(i = 0; i < rows; i++) { rowHeights[i]=(byte)(in.read()& 0xFF); if (maxRowHeight<rowHeights[i]) maxRowHeight= rowHeights[i];}
      // edgePadding is always 1 after loading; .off carries no value for it.
      edgePadding=1;
      in.read(advances, 0, glyphTotal);
      in.close();
    }catch (Exception e){ 
      CalraRel.out.println("£" + e.toString()); 
    }
    // расчёт X-координат глифов в растре: глифы идут подряд, строка
    // растра заканчивается, когда суммарная ширина превышает ширину растра
    int x=0;
    int ih=0;
    int iw=image.getWidth();
    for(i = 0; i < glyphTotal; i++) {
      // Glyph 0 (space) is never drawn from the raster, so its width is not added and glyph 1 also
      // starts at x = 0.
      glyphX[i]=(byte)(x & 0xFF);
      if (i!=0) x = x + advances[i];
      if (x > (iw)) {
        // The glyph that ran past the raster width is processed again at x = 0 on the next row, so
        // rowBreaks holds the last glyph that fit. The number of rows in .off must match the
        // number of these wraps.
        i--; rowBreaks[ih] = (byte) (i & 0xFF); x=0; ih++;
      }
    }
    // -1 reads as 255 in drawGlyph, so the last row takes every index the earlier rows did not.
    rowBreaks[rowBreaks.length-1]=(byte)(-1);

    // ширина пары — наибольшая из ширин двух её глифов
    k = glyphTotal;
    for(i = 1; i < codePairs.length; i += 2) {
      byte hi=(byte)((codePairs[i] >> 8) & 0xFF), lo=(byte)(codePairs[i] &0xFF);
      // Subtracting edgePadding stores the pair width on the same footing as single glyph widths,
      // which carry no padding.
      advances[k++] = (byte)((Math.max(getAdvance(hi), getAdvance(lo)) - edgePadding) & 0xFF);
    } 
    // preload widths
    widthTable= new byte[255];
    // Codes below 32 stay 0, so '\n' and '\r' add no width. The highest code, 0x80 + pairBase +
    // pairCount - 1, must stay below 255.
    for(i=32; i < 0x80 + pairBase + pairCount; i++) widthTable[i] = (byte)(getAdvance((byte)i) & 0xFF);
    // underscores take the same amount of space as spaces
    widthTable['_'] = widthTable[' '];
  }

  /**
   * Задать текущий цвет отрисовки: растр берётся из предрассчитанных
   * вариантов в {@code imageMap}.
   */
  public void setColor(int color) {
    // Only initialColor and the recolor targets from loadFont have entries; any other colour keeps
    // the raster of the colour before.
    if (this.color != color) { this.color = color; Image img = (Image)this.imageMap.get(new Integer(this.color)); if (img != null) this.image = img; }
  }

  /**
   * Высота строки, как её задаёт системный {@code Font.getHeight()} на
   * текущей платформе.
   */
  public int getHeight() { return font.getHeight(); }

  /** Положить значение в кеш; при переполнении удаляется первый ключ. */
  public static void cachePut(String key, byte[] value) {
    while ((cache.size() >= cacheSize)) {Enumeration e;
      // Removes whatever key Hashtable enumerates first, which is not necessarily the oldest. With
      // cacheSize 0 and an empty cache this loop never ends, so callers only call it when
      // cacheSize > 0.
      if ((e=cache.keys()).hasMoreElements()) cache.remove(e.nextElement());
    }
    cache.put(key, value);
  }

  public static byte[] encode(String text) {
    if (text==null) return null;
    // ключ кеша — строка в верхнем регистре
    String key=text.toUpperCase();

    byte[] res;
    // The cached array itself is returned, and wrapText changes its header and its '\r' bytes in
    // place. Every caller encoding the same upper-case text therefore sees the same wrap state.
    if (cacheSize>0 && ((res=(byte[])cache.get(key))!=null)) return res;

    // 4 байта заголовка (см. wrapText) + по байту на символ
    int slen= key.length(); res=new byte[4+slen]; char c; int j;
    for (int i=0; i<slen; i++) {
      // Keys are upper-cased, so lookups ignore case and decoded text always comes back in upper
      // case. A non-ASCII char with no matching pair leaves its byte at 0, which has zero width
      // and is never drawn.
      if (((c=key.charAt(i)) & 0xFF80) != 0) {
        // не-ASCII: упаковать в двухбайтовую UTF-8-форму и найти её среди пар
        char packed=(char)(0xC080 | (c << 2 & 0x1F00) | (c & 0x3F));
        // Worked example: U+0416 packs to 0xD096, since (0x1058 & 0x1F00) is 0x1000 and 0x16 is
        // the low six bits. The match at pair index j/2 is encoded as the byte 0x80 + pairBase +
        // j/2.
        for(j=0; j < pairCount << 1; j+=2) {
          if (packed == codePairs[j]) { 
            res[4+i] =(byte)(0x80 + pairBase + (j >> 1));
            break;
          }
        }
      } else {
        res[4+i] =(byte) (c & 0x7F);
      }
    }
    if (cacheSize>0) cachePut(key, res);
    return res;
  }

  public static String decode(byte[] b) { return decodeRange(b, 4, b.length - 4); }

  /**
   * Развернуть диапазон байт {@code [offs, offs+len)} обратно в {@code String}.
   */
  public static String decodeRange(byte[] b, int offs, int len) {
    char[] dst=new char[len]; char c;
    for (int j=0; j<len; j++) {
      if ((b[offs+j]&0xFF)<0x80) c=(char)(b[offs+j]&0x7F);
      else {
        // For a byte of 0x80 or above, the XOR yields code - 0x80; subtracting pairBase gives the
        // pair index. The inverse of the packing in encode turns 0xD096 back into U+0416.
        c=codePairs[((b[offs+j]^0xFFFFFF80)-pairBase)<<1];
        c=(char)(((c&0x1F00)>>2)|(c&0x3F));
      }
      dst[j]=c;
    }
    return new String(dst);
  }

  /**
   * Ширина (в пикселях) символа по его байтовому коду, включая {@code edgePadding}.
   * <p>Коды меньше 32 имеют нулевую ширину, ASCII индексируется как {@code code-32},
   * коды от 0x80 — как {@code asciiCount + (code & 0x7F)}.</p>
   */
  public int getAdvance(byte code) { return ((0 <= code && code < 32)) ? 0 : ((code & ~0x7F) == 0 ? advances[code - 32] + edgePadding : (advances[(code ^ 0xFFFFFF80) + asciiCount] + edgePadding)); }

  /**
   * Ширина первой строки закодированного текста: сумма
   * {@code widthTable[b]} для всех байтов до первого '\n'/'\r'.
   */
  public int measureWidth(byte[] text) {
    int     i=4, l, x; 
    l=text.length; if (i>=l) return 0; for(x = 0; i < l && text[i] != '\n' && text[i] != '\r'; i++) x += widthTable[text[i] & 0xFF] + charSpacing;
    // The last character has no following gap. For example, widths 5 and 6 (padding 1, spacing 0)
    // give 11 - 1 = 10.
    x-= (edgePadding+charSpacing); return x;
  }

  /**
   * Ширина строки в пикселях при рендеринге текущим шрифтом.
   */
  public int stringWidth(String text) { return measureWidth(encode(text)); }

  /**
   * Высота строки текста: {@code maxRowHeight + lineGap}.
   */
  public int getLineHeight() { return (maxRowHeight + lineGap); }

  /**
   * Высота многострочного текста при отрисовке растровыми глифами.
   */
  public int measureHeight(byte[] text) {
    int     i=4, l, x; 
    l=text.length; if (i>=l) return 0; for(x = getLineHeight(); i < l; ) if (text[i++] == '\n' || text[i-1] == '\r') x += getLineHeight();
    // One line plus one per break, without the gap after the last line. For example, two lines
    // with maxRowHeight 10 and lineGap 2 give 12 + 12 - 2 = 22.
    x -= lineGap; return x;
  }

  /**
   * То же что {@code measureHeight(byte[])}, но с высотой строки системного
   * {@code Font}.
   */
  public int measurePaddedHeight(byte[] text) {
    int  i=4, l, x, z = getHeight() + lineGap;
    l=text.length; if (i>=l) return 0; for(x = z; i < l; ) if (text[i++] == '\n' || text[i-1] == '\r') x += z;
    x -= lineGap; return x;
  }

  /**
   * Перенос текста по словам: заменяет пробелы на '\r' так, чтобы строка
   * не превышала {@code maxWidth} px. Пробел перед знаками
   * {@code !?;:@/-} не считается местом переноса. Если в строке нет
   * подходящего места, слово разрезается с дефисом.
   * <p>В заголовке (байты 0..2) запоминаются ширина, флаг {@code repack}
   * и число строк; повторный вызов с теми же параметрами сразу возвращает
   * сохранённое число строк.</p>
   *
   * @param text            закодированный текст (с 4-байтовым заголовком)
   * @param maxWidth        предельная ширина строки, в пикселях
   * @param repack          флаг, сохраняемый в заголовке
   * @return                количество строк после переноса;
   *                        0 — передан null / пустой текст.
   */
  public int wrapText(byte[] text, int maxWidth, boolean repack) {
    if (text != null && text.length > 4) {
      int lines = 0, i = 4, lineStart = 0, breakPos = 0, l = text.length, cachedWidth;
      // Header layout: byte 0 holds the repack flag in bit 7 and the high seven bits of maxWidth,
      // byte 1 holds the low byte, and byte 2 holds the line count modulo 256. For example,
      // maxWidth 300 with repack set gives 0x81, 0x2C. Freshly encoded text has zeros here, so a
      // width of 0 means it has never been wrapped.
      if ((cachedWidth = ((text[0] & 0x7F) << 8) + (text[1] & 0xFF)) == maxWidth && repack == ((text[0] & 0x80) != 0)) return text[2] & 0xFF;
      // текст уже переносился: вернуть пробелы на место прежних переносов
      if (cachedWidth != 0) {
        // Earlier wraps turned spaces into '\r', so they are turned back into spaces before
        // wrapping for a new width.
        do { if (text[i] == '\r') text[i] = ' '; } while (++i < l);
        i = 4;
      }
      for (; i < l; i++) {
        int x = 0;
        while (x < maxWidth && i < l && text[i] != '\n') {
          x += widthTable[text[i] & 0xFF] + charSpacing;
          if (text[i] == ' ') {
            if (x >= maxWidth) {
              // A space followed by one of these marks is not a break point, so the mark stays on
              // the line of the word before it.
              if (i + 1 < l && "!?;:@/-".indexOf(text[i + 1]) != -1) { i++; continue; }
              breakPos = i;
              break;
            }
            if (++i < l) {
              if ("!?;:@/-".indexOf(text[i]) == -1) breakPos = i - 1;
              continue;
            }
          }
          i++;
        }
        if (x >= maxWidth) {
          if (breakPos <= lineStart) {
            // в строке нет места для переноса: разрезать слово дефисом
            // The breaks of this pass go back to spaces first, so the cache key is the text itself
            // and the recursive call places every break anew.
            for (int j = 4; j < l; j++) if (text[j] == '\r') text[j] = ' ';
            String orig = decode(text);
            // The word is cut before text[i-1]: '-' and '\n' are inserted there and the rest
            // shifts two bytes right. The new header is all zero, so the recursive call wraps the
            // whole text again.
            i -= 2;
            byte[] wrapped = new byte[text.length + 2];
            for (int j = 4; j < i - 1; j++) wrapped[j] = text[j];
            wrapped[i - 1] = '-';
            wrapped[i] = '\n';
            for (int j = i - 1; j < text.length; j++) wrapped[j + 2] = text[j];
            int result = wrapText(wrapped, maxWidth, repack);
            // A second cut in the recursive call left its array under the text of wrapped; that
            // array is the last one.
            Object last = cache.remove(decode(wrapped));
            text = last != null ? (byte[]) last : wrapped;
            CalraRel.out.println("gone for " + decode(text));
            // The hyphenated array replaces the cache entry for this text, so the caller gets it by
            // encoding the text again. The array passed in by the caller keeps no breaks.
            if (cacheSize > 0) cachePut(orig, text);
            return result;
          }
          text[breakPos] = '\r';
          i = breakPos;
        }
        lineStart = i;
        lines++;
      }
      text[0]=(byte)((maxWidth>>8)&0xFF); if (repack) text[0]|=0x80;  text[1]=(byte)(maxWidth&0xFF); text[2]=(byte)(lines&0xFF);
      return lines;
    }
    return 0;
  }

  /**
   * Закодировать строку и нарисовать её.
   * <p>Возвращает ширину отрисованного текста в пикселях.</p>
   */
  public int drawString(Graphics g, String text, int x, int y, int type) {
    // Bits 10..19 of the drawEncoded result hold the width.
    return (drawBytes(g, encode(text), x, y, -1, -1, 0, type)>>10)&1023;
  }

  /**
   * Отрисовка закодированного текста растровыми глифами.
   *
   * @see #drawEncoded(Graphics, byte[], int, int, int, int, int, int, boolean)
   */
  public int drawBytes(Graphics g, byte[] text, int x, int y, int width, int height, int scroll, int anchor) { return drawEncoded(g, text, x, y, width, height, scroll, anchor, false);}

  /**
   * Рендеринг многострочного закодированного текста с клиппингом и выравниванием.
   *
   * @param g               контекст
   * @param text            закодированный текст (с 4-байтовым заголовком)
   * @param x               точка привязки по X
   * @param y               точка привязки по Y
   * @param width           ширина области (если &lt;= 0 — ширина текущего клипа)
   * @param height          высота области (если &gt; 0 — текст обрезается по ней)
   * @param scroll          вертикальная прокрутка текста внутри области
   * @param anchor          флаги привязки {@code Graphics}; 0 — TOP|LEFT
   * @param useSystemFont   рисовать системным {@code Font} вместо растра
   * @return младшие 10 бит — высота отрисованного текста, биты 10..19 — ширина;
   *         {@code 0x200000} — часть строк прокручена вверх за область,
   *         {@code 0x400000} — текст не поместился по высоте.
   */
  public int drawEncoded(Graphics g, byte[] text, int x, int y, int width, int height, int scroll, int anchor, boolean useSystemFont) { 
    int i = 4, l = text.length, top = y, result = 0, lineHeight = getLineHeight(), maxWidth = 0;
    if (i >= l) return 0;
    if (anchor == 0) anchor = Graphics.TOP | Graphics.LEFT;
    if (useSystemFont) {
      if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) top -= measurePaddedHeight(text);
      else if ((anchor & Graphics.VCENTER) != 0) top -= measurePaddedHeight(text) >> 1;
      lineHeight = getHeight() + lineGap;
    } else {
      if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) top -= measureHeight(text);
      else if ((anchor & Graphics.VCENTER) != 0) top -= measureHeight(text) >> 1;
    }
    int boxTop = top;
    int penY = top - scroll;
    this.saveClip(g);
    // sv keeps the caller's clip for the restore at the end. The second saveClip records the box
    // clip for later clipTo calls.
    int[] sv=new int[]{clipX,clipY,clipWidth,clipHeight};
    int penX;
    if (width > 0) {
      penX = (anchor & Graphics.RIGHT) != 0 ? x - width : (anchor & Graphics.HCENTER) != 0 ? x - (width >> 1) : x;
      if (height > 0) this.clipTo(g, penX, boxTop, width, height);
      else this.clipTo(g, penX, boxTop, width, clipHeight);
    } else {
      penX = (anchor & Graphics.RIGHT) != 0 ? x - clipWidth : (anchor & Graphics.HCENTER) != 0 ? x - (clipWidth >> 1) : x;
      if (height > 0) this.clipTo(g, penX, boxTop, clipWidth, height);
    }
    this.saveClip(g);
    if (height > 0) {
      // весь текст прокручен за пределы области
      if (penY >= boxTop + height - (lineHeight - lineGap)) { g.setClip(sv[0], sv[1], sv[2], sv[3]); return 0x200000; }
      // пропустить строки, прокрученные выше области
      for (; penY <= boxTop - lineHeight; penY += lineHeight) {
        // Each skipped line is consumed up to and including its '\n' or '\r'.
        result |= 0x200000;
        int b;
        do { b = text[i++] & 0xFF; } while (i < l && b != '\r' && b != '\n');
        if (i >= l) { g.setClip(sv[0], sv[1], sv[2], sv[3]); return 0x200000; }
      }
      if (penY < boxTop) result |= 0x200000;
    }
    if (!useSystemFont) {
      // при выравнивании по центру/справа первая строка сначала измеряется
      boolean alignPending = (anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0;
      lines:
      while (true) {
        for (; i < l; i++) {
          int b = text[i] & 0xFF;
          if (!alignPending && b >= 32) {
            int advance;
            if (b != 32 && b != 95) {
              if (b < 0x80) advance = drawGlyph(g, b - 32, penX, penY);
              else {
                b -= 0x80;
                if (b < pairBase) advance = drawGlyph(g, b + asciiCount, penX, penY);
                else {
                  // пара: оба глифа рисуются по центру общей ширины
                  int pair = b - pairBase;
                  for (int shift = 8; shift >= 0; shift -= 8) {
                    int j;
                    // The high glyph byte is drawn first, then the low one. Bytes below 32 are
                    // skipped, so a pair may consist of a single glyph.
                    if ((j = codePairs[(pair << 1) + 1] >> shift & 0xFF) >= 32) {
                      // A glyph byte maps to a glyph index the same way getAdvance does: ASCII as
                      // code - 32, codes 0x80 and up as asciiCount + (code - 0x80).
                      if (j < 0x80) j -= 32; else j -= 0x80 - asciiCount;
                      // Parsed as (pairWidth - glyphWidth) >> 1, which centres the glyph in the
                      // pair width.
                      if (j < glyphTotal) drawGlyph(g, j, penX + (advances[glyphTotal + pair] - advances[j] >> 1), penY);
                    }
                  }
                  advance = advances[glyphTotal + pair];
                }
              }
            } else advance = advances[0];
            penX += advance + (edgePadding + charSpacing);
          } else if (alignPending || b == '\n' || b == '\r') {
            int lineX;
            if ((anchor & Graphics.LEFT) == 0) {
              // ширина строки, начинающейся с текущей позиции
              int j = i, k = widthTable[text[j] & 0xFF] + charSpacing;
              while (++j < l && text[j] != '\n' && text[j] != '\r') k += widthTable[text[j] & 0xFF] + charSpacing;
              k -= edgePadding + charSpacing;
              if (k > maxWidth) maxWidth = k;
              lineX = (anchor & Graphics.RIGHT) != 0 ? x - k : (anchor & Graphics.HCENTER) != 0 ? x - (k >> 1) : x;
            } else {
              int w;
              if ((w = penX - x) > maxWidth) maxWidth = w;
              lineX = x;
            }
            penX = lineX;
            // The first pass only measures the first line and sets penX. The loop then restarts
            // without advancing i, so the first character is still drawn.
            if (alignPending) { alignPending = false; continue lines; }
            penY += lineHeight;
            // The end below restores the clip and gives the measured width.
            if (height > 0 && penY >= boxTop + height) break lines;
          }
        }
        int w;
        if ((anchor & Graphics.LEFT) != 0 && (w = penX - x) > maxWidth) maxWidth = w;
        break;
      }
    } else {
      g.setFont(font);
      g.setColor(color);
      // No line is longer than the text; the index is reset only at a line break.
      char scratch[]=new char[l];
      int drawAnchor = (anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) | Graphics.TOP;
      int k = 0;
      while (i < l) {
        int b;
        if ((b = text[i] & 0xFF) < 32) {
          if (b == '\n' || b == '\r') {
            g.drawChars(scratch, 0, k, x, penY, drawAnchor);
            penY += lineHeight;
            int w;
            if ((w = font.charsWidth(scratch, 0, k)) > maxWidth) maxWidth = w;
            k = 0; i++; continue;
          }
        } else if (b < 0x80) scratch[k] = (char) b;
        else {
          int j = (b - (0x80 + pairBase)) << 1;
          scratch[k] = (char) ((codePairs[j] & 0x1F00) >> 2 | codePairs[j] & 0x3F);
        }
        i++; k++;
      }
      if (k > 0) {
        g.drawChars(scratch, 0, k, x, penY, drawAnchor);
        penY += lineHeight;
        int w;
        if ((w = font.charsWidth(scratch, 0, k)) > maxWidth) maxWidth = w;
      }
      result |= maxWidth << 10;
    }
    g.setClip(sv[0], sv[1], sv[2], sv[3]);
    if (height > 0 && penY + lineHeight > boxTop + height) return result | 0x400000 | height | maxWidth << 10;
    // Low 10 bits hold the drawn height and bits 10..19 the widest line. For example, height 40
    // and width 120 give 0x1E028.
    return result | penY + lineHeight - boxTop | maxWidth << 10;
  }

  /**
   * Отрисовать один глиф. По {@code rowBreaks} находит строку растра,
   * в которой лежит глиф, суммирует высоты предыдущих строк, затем
   * вызывает {@code g.drawRegion(image, X, Y, w, h, 0, drawX, drawY, 20)}.
   * @param g           контекст
   * @param glyphIndex  индекс в {@code advances} (0=space)
   * @param drawX       X мишени
   * @param drawY       Y мишени
   * @return ширина этого глифа.
   */
  public int drawGlyph(Graphics g, int glyphIndex, int drawX, int drawY) {
    int i=0, r, x=0, w=advances[glyphIndex];
    r=rowHeights[0]; best:
    do {
      // Rows are compared unsigned. y is the sum of the heights of the rows before the one holding
      // glyphIndex.
      if((rowBreaks[i++]&0xFF) >= glyphIndex) break best;
      x+=r;
      r= rowHeights[i];
    } while (true);

    g.drawRegion(image, glyphX[glyphIndex]&0xFF, x, w, r, 0, drawX, drawY, Graphics.LEFT | Graphics.TOP);
    return w; 
  }

  /**
   * Запомнить текущий клип Graphics для {@code clipTo}.
   * @param g Graphics object to store
   */
  public void saveClip(Graphics g) {
    clipX = g.getClipX(); clipY = g.getClipY();
    clipWidth = g.getClipWidth(); clipHeight= g.getClipHeight();
    clipRight=clipX + clipWidth; clipBottom=clipY + clipHeight;
  }

  /**
   * Set the clip to the intersection of the given rectangle with the clip
   * stored by {@code saveClip}.
   *
   * @param g Graphics Object
   * @param x start x
   * @param y start y
   * @param width width
   * @param height height
   * @return true if the clip was set
   */
  public boolean clipTo(Graphics g, int x, int y, int width, int height) { 
    int xs = (x < clipX) ? clipX : x, xe = ((x + width) > clipRight) ? clipRight : (x + width), ys = (y < clipY) ? clipY : y, ye = ((y + height) > clipBottom) ? clipBottom : (y + height);
    // On an empty intersection the clip is left unchanged and false is returned.
    if (xe <= xs) return false;
    if (ye <= ys) return false;
    g.setClip(xs, ys, xe - xs, ye - ys);
    return true;
  }

    // ###########################################
  // UTIL FOR PNG
  // ###########################################

  public static void setPaletteColor(byte[] imgFile, int fromColor, int toColor) {
    int plteChunkOffset, paletteSize,pX;
    // Requires a palette PNG: without "PLTE", the offset is -1, reading the length before it
    // throws, and loadFont prints the exception.
    plteChunkOffset = pX= indexOfBytes(imgFile, "PLTE".getBytes());
    paletteSize = readBigEndianInt(imgFile, plteChunkOffset - 4) / 3; // chunk length precedes 'PLTE'
    plteChunkOffset += 4;
    for (int i = 0; i < paletteSize; i++, plteChunkOffset += 3) {
      // Entries are compared as 24-bit RGB, the top three bytes of the four read. Only the first
      // match is replaced.
      if (fromColor == (readBigEndianInt(imgFile, plteChunkOffset) >>> 8)) {imgFile[plteChunkOffset] = (byte) ((toColor >>> 16) & 0xFF); imgFile[plteChunkOffset + 1] = (byte) ((toColor >>> 8) & 0xFF); imgFile[plteChunkOffset + 2] = (byte) (toColor & 0xFF); break;}
    }
    // The PNG chunk CRC covers the type and data, paletteSize*3 + 4 bytes starting at "PLTE", and
    // is stored right after the data.
    int crcD;
    // recompute the CRC of the PLTE chunk after the palette change
    crcD = crc32(imgFile, pX, paletteSize * 3 + 4); pX+=(paletteSize * 3) + 4;
    imgFile[pX + 0]=(byte) ((crcD >>> 24) & 0xFF);
    imgFile[pX + 1]=(byte) ((crcD >>> 16) & 0xFF);
    imgFile[pX + 2]=(byte) ((crcD >>> 8) & 0xFF);
    imgFile[pX + 3]=(byte) (crcD & 0xFF);
  }
  
  public static int readBigEndianInt(byte[] file, int offset) {int b1=file[offset]&0xFF,b2=file[offset+1]&0xFF;return(b1<<24)+(b2<<16)+((file[offset+2]&0xFF)<<8)+(file[offset+3]&0xFF);}

  public static int indexOfBytes(byte[] array, byte[] subarray) {
    for (int i = 0, j; i < array.length; i++) {
      for (j = 0; array[i + j] == subarray[j]; j++) if (j + 1 == subarray.length) return i;
    }
    return -1;
  }

  /** Таблица CRC-32 для пересчёта CRC чанка PLTE при перекраске. */
  public static int[] crcTable;
  
  public static void initCrcTable() {
    int c;
    crcTable = new int[256];
    for (int n = 0, k; n < 256; n++) {
      c = n;
      for (k = 0; k < 8; k++) {
       // The reflected CRC-32 polynomial used by PNG.
       if ((c & 0x00000001) == 1)  c = 0xedb88320 ^ (c >>> 1); else c =  c >>> 1;
      }
      crcTable[n] = c;
    }
  }

  public static int crc32Update(int crc, byte[] buf,int off,int len) {
    int c=crc;
    for (int n = 0; n < len; n++) {c = crcTable[(c ^ buf[n+off]) & 0xFF] ^ (c >>> 8);}
    return c;
  }

  public static int crc32(byte[] bytes, int offset, int length) {
    // Starting from -1 and inverting the result, as PNG's CRC-32 requires.
    return crc32Update(-1, bytes, offset, length)^0xFFFFFFFF ;
  }


  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("p");
    codePairs=null;
    cache = new Hashtable();
    cacheSize=32;
    initCrcTable();
  }

   /**
    * After this, crcTable is null, so recolouring fails until initCrcTable runs again. cacheSize 0
    * makes encode skip the cache.
    */
   public static void staticSuperCleaningRoutine() {
   asciiCount=0;
   pairBase=0;
   glyphTotal=0;
   codePairs=null;
   pairCount=0;
   cache = null;
   cacheSize=0;
   crcTable=null;
  }
}
