/*
 * Converts drawing objects and setting codes between the canvas library's types and the item types
 * of the unnamed package. Each public int method maps a code through one of the static tables. It
 * guards the index range and returns a fixed default when the code falls outside it. copyStroke
 * reuses the tables for pen type and pen mode, and copyText uses styleFlags for its style bits.
 * convertObject builds a new item of the matching kind, while copyObject refreshes an existing
 * one; both pick the same private copy helper from the object's runtime type.
 */
package com.samsung.spen.canvas.listeners;

import android.graphics.PointF;
import android.text.Layout;

import com.samsung.sdraw.CanvasObject;
import com.samsung.sdraw.ImageData;
import com.samsung.sdraw.ShapeData;
import com.samsung.sdraw.StrokeData;
import com.samsung.sdraw.TextData;

import unnamed.ImageLibraryItem;
import unnamed.ImageObject;
import unnamed.LibraryItem;
import unnamed.ShapeObject;
import unnamed.TextObject;

public final class ObjectConverter
{
  /**
   * Each table is indexed by the incoming code and holds the outgoing code; a slot not set in the
   * static block stays 0, and 0 is then the result for that code.
   */
  private static int[] alignTypes = new int[3];
  private static int[] brushStyles;
  private static int[] fillTypes;
  private static int[] fontSizes;
  private static int[] lineStyles = new int[3];
  private static int[] styleFlagBits;
  private static int[] textStyles;
  /**
   * Indexes 0 to 14 map to tool codes: 11 gives 2, 12 gives 4, 14 gives 5, and every other index
   * gives 1.
   */
  private static int[] toolTypes = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 4, 1, 5 };

  /**
   * alignTypes, lineStyles and brushStyles end up as identity maps over their index ranges, so
   * lookups through them only clamp out-of-range codes.
   */
  static
  {
    styleFlagBits = new int[3];
    fillTypes = new int[8];
    textStyles = new int[6];
    fontSizes = new int[6];
    brushStyles = new int[5];
    alignTypes[1] = 1;
    alignTypes[2] = 2;
    lineStyles[1] = 1;
    lineStyles[2] = 2;
    styleFlagBits[1] = 1;
    styleFlagBits[2] = 2;
    fillTypes[1] = 2;
    fillTypes[2] = 3;
    fillTypes[4] = 4;
    fillTypes[6] = 1;
    fillTypes[7] = 5;
    textStyles[1] = 6;
    textStyles[2] = 1;
    textStyles[3] = 2;
    textStyles[4] = 4;
    textStyles[5] = 7;
    fontSizes[1] = 10;
    fontSizes[2] = 11;
    fontSizes[4] = 12;
    fontSizes[5] = 14;
    brushStyles[1] = 1;
    brushStyles[2] = 2;
    brushStyles[3] = 3;
    brushStyles[4] = 4;
    // Tables that are built but never kept
    int[] brushStyleCopy = new int[5];
    brushStyleCopy[1] = 1;
    brushStyleCopy[2] = 2;
    brushStyleCopy[3] = 3;
    brushStyleCopy[4] = 4;
    int[] lineStyleCopy = new int[3];
    lineStyleCopy[1] = 1;
    lineStyleCopy[2] = 2;
  }

  /**
   * Refreshes an existing item from a canvas object and returns true only when a copy helper ran.
   * Null on either side, or an object of no known kind, gives false. Only the stroke branch checks
   * the item's type. For shapes, text and images the caller must pass an item of the matching
   * class, or the cast throws ClassCastException.
   */
  public static boolean copyObject(CanvasObject paramCanvasObject, LibraryItem paramLibraryItem)
  {
    boolean bool = false;
    if ((paramCanvasObject != null) && (paramLibraryItem != null))
    {
      if (((paramCanvasObject instanceof StrokeData)) && ((paramLibraryItem instanceof ImageLibraryItem)))
        bool = copyStroke((StrokeData)paramCanvasObject, (ImageLibraryItem)paramLibraryItem);
      else if ((paramCanvasObject instanceof ShapeData))
        bool = copyShape((ShapeData)paramCanvasObject, (ShapeObject)paramLibraryItem);
      else if ((paramCanvasObject instanceof TextData))
        bool = copyText((TextData)paramCanvasObject, (TextObject)paramLibraryItem);
      else if ((paramCanvasObject instanceof ImageData))
        bool = copyImage((ImageData)paramCanvasObject, (ImageObject)paramLibraryItem);
    }
    return bool;
  }

  private static boolean copyStroke(StrokeData paramStroke, ImageLibraryItem paramImageLibraryItem)
  {
    // Alpha goes into the top byte of the packed ARGB color: alpha 0x80 with color 0x00FF0000
    // gives 0x80FF0000. The color is ORed in whole, so any top-byte bits it already has stay set.
    paramImageLibraryItem.setColor(paramStroke.alpha << 24 | paramStroke.color);
    // Pen type goes through the textStyles table: 1 becomes 6, 2 becomes 1, 5 becomes 7, and
    // anything outside 0 to 5 becomes 0.
    paramImageLibraryItem.setPenType(textStyle(paramStroke.penType));
    paramImageLibraryItem.setSize(paramStroke.size);
    paramImageLibraryItem.setPoints(paramStroke.points);
    paramImageLibraryItem.setPressures(paramStroke.pressures);
    int i = paramStroke.penMode;
    // Pen modes 0 to 2 pass through unchanged; any other mode falls back to 1.
    paramImageLibraryItem.setPenMode((i >= 0) && (i <= 2) ? alignTypes[i] : 1);
    return true;
  }

  private static boolean copyShape(ShapeData paramShape, ShapeObject paramShapeObject)
  {
    paramShapeObject.setBounds(paramShape.bounds);
    paramShapeObject.setColor(paramShape.color);
    paramShapeObject.setShapeType(paramShape.shapeType);
    return true;
  }

  private static boolean copyText(TextData paramText, TextObject paramTextObject)
  {
    paramTextObject.setTextSize((float)paramText.textSize);
    paramTextObject.setText(paramText.text);
    paramTextObject.setColor(paramText.color);
    paramTextObject.setRect(paramText.rect);
    // The same alignment code is passed as both arguments of setAlignment.
    int i = alignmentCode(paramText.alignment);
    paramTextObject.setAlignment(i, i);
    paramTextObject.setStyle(styleFlags(paramText.style));
    // A null font name leaves the item's current font as it is.
    if (paramText.fontName != null)
      paramTextObject.setFontName(paramText.fontName);
    return true;
  }

  private static boolean copyImage(ImageData paramImage, ImageObject paramImageObject)
  {
    paramImageObject.setImage(paramImage.image);
    paramImageObject.setPosition(new PointF(paramImage.x, paramImage.y));
    // Rectangle and fill image path are written only when present, so a refreshed item keeps its
    // earlier values for them; the path is stored as an extra under a fixed key.
    if (paramImage.rect != null)
      paramImageObject.setRect(paramImage.rect);
    if (paramImage.fillImagePath != null)
      paramImageObject.putExtra("SAMM___LIBRARY___FILL___IMAGE___PATH___KEY", paramImage.fillImagePath);
    return true;
  }

  /**
   * ALIGN_CENTER gives 1 and ALIGN_OPPOSITE gives 2; ALIGN_NORMAL, null and any other value give
   * 0.
   */
  public static int alignmentCode(Layout.Alignment paramAlignment)
  {
      if (paramAlignment == Layout.Alignment.ALIGN_CENTER)
          return 1;
      if (paramAlignment == Layout.Alignment.ALIGN_OPPOSITE)
          return 2;
      if (paramAlignment == Layout.Alignment.ALIGN_NORMAL)
          return 0;
      return 0;
  }

  public static int brushStyle(int paramInt)
  {
    // Codes 1 to 4 map to themselves; 0, negatives and codes above 4 give 0.
    return (paramInt > 0) && (paramInt <= 4) ? brushStyles[paramInt] : 0;
  }

  /**
   * Builds a fresh item for a canvas object: strokes become ImageLibraryItem, shapes ShapeObject,
   * text TextObject and images ImageObject. A null object or one of no known kind returns null.
   */
  public static LibraryItem convertObject(CanvasObject paramCanvasObject)
  {
    LibraryItem localObject = null;
    if (paramCanvasObject == null)
      return localObject;
    if ((paramCanvasObject instanceof StrokeData))
    {
      ImageLibraryItem localImageLibraryItem = new ImageLibraryItem();
      localObject = localImageLibraryItem;
      copyStroke((StrokeData)paramCanvasObject, localImageLibraryItem);
      return localObject;
    }
    if ((paramCanvasObject instanceof ShapeData))
    {
      ShapeObject localShapeObject = new ShapeObject();
      localObject = localShapeObject;
      copyShape((ShapeData)paramCanvasObject, localShapeObject);
      return localObject;
    }
    if ((paramCanvasObject instanceof TextData))
    {
      TextObject localTextObject = new TextObject();
      localObject = localTextObject;
      copyText((TextData)paramCanvasObject, localTextObject);
      return localObject;
    }
    if ((paramCanvasObject instanceof ImageData))
    {
      ImageObject localImageObject = new ImageObject();
      localObject = localImageObject;
      copyImage((ImageData)paramCanvasObject, localImageObject);
      return localObject;
    }
    return localObject;
  }

  /**
   * Codes 0 to 7 go through fillTypes (1 to 2, 2 to 3, 4 to 4, 6 to 1, 7 to 5, the rest to 0).
   * Codes 8 to 99 give 0 and exactly 100 gives 1. Negatives and codes above 100 give 0.
   */
  public static int fillType(int paramInt)
  {
    int i = 0;
    if ((paramInt >= 0) && (paramInt < 100))
    {
      if (paramInt <= 7)
        i = fillTypes[paramInt];
    }
    else
      if (paramInt == 100)
        i = 1;
    return i;
  }

  /**
   * Codes 1 to 5 map to 10, 11, 0, 12 and 14 in turn; 0 and anything outside that range give 0.
   * SpenCanvasView uses this to turn parent canvas modes into its own mode numbers.
   */
  public static int fontSize(int paramInt)
  {
    return (paramInt > 0) && (paramInt <= 5) ? fontSizes[paramInt] : 0;
  }

  /**
   * Codes 0 to 2 pass through; anything else becomes 0.
   */
  public static int lineStyle(int paramInt)
  {
    return (paramInt >= 0) && (paramInt <= 2) ? lineStyles[paramInt] : 0;
  }

  /**
   * Keeps only the low three bits, so 0x0D becomes 0x05 and 0x08 becomes 0.
   */
  public static int styleFlags(int paramInt)
  {
    int i = 0;
    if ((paramInt & 0x1) != 0)
      i = 0x0 | 0x1;
    if ((paramInt & 0x2) != 0)
      i |= 2;
    if ((paramInt & 0x4) != 0)
      i |= 4;
    return i;
  }

  public static int textStyle(int paramInt)
  {
    return (paramInt >= 0) && (paramInt <= 5) ? textStyles[paramInt] : 0;
  }

  /**
   * Out-of-range codes fall back to 1, which is also what most valid codes give; the toolTypes
   * table lists the exceptions.
   */
  public static int toolType(int paramInt)
  {
    return (paramInt >= 0) && (paramInt <= 14) ? toolTypes[paramInt] : 1;
  }
}
