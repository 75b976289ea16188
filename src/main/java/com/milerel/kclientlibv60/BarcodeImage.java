/*
 * Computes the pixel width of a barcode from its text and module sizes, then prepares a white
 * ARGB_8888 bitmap, a black fill Paint and a Canvas to draw it on. Subclasses set barcodeType,
 * which picks the width formula used in configure. configure must run before any drawing, because
 * it creates paint and canvas. It either allocates a new bitmap, which it hands back through the
 * holder, or reuses the bitmap of an existing image source.
 */
package com.milerel.kclientlibv60;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import pelbero.util.BitmapHolder;

public abstract class BarcodeImage
{
  /**
   * Selects the width formula in configure; a value with no matching case leaves width unchanged.
   */
  int	        barcodeType = 0;
  
  String        text;
  
  int           height;
  
  int           width;

  int           moduleWidth;
  
  /**
   * Module width multiplied by widthFactor and truncated, used as the wide element in the width
   * formulas.
   */
  int           scaledModule;
  
  Bitmap        bitmap;
  
  Paint         paint;
  
  Canvas        canvas;

  int           marginX;

  int           marginY;

  int getWidth()
  {
    return width;
  }
  
  void configure(String txt, double moduleSize, double barSize, ImageSource src,
                 BitmapHolder holder, int floatPrecision, int margX, int margY,
                 int minWidth, int minHeight, int maxWidth,
                 double widthFactor
                )
  {
    Bitmap		bm;
    int		txtWidth;
    int		barWidth;
    int		imgWidth;
    int		imgHeight;
    
    text = txt;
    marginX = margX;
    marginY = margY;
    
    // A negative maxWidth falls back to the text length, and only the case 4 formula reads it.
    if (maxWidth < 0)
      maxWidth = text.length();
    
    // Both sizes are truncated to whole pixels, so for example a moduleSize of 2.9 gives a 2-pixel
    // module.
    height = (int)barSize;
    barWidth = (int)moduleSize;
    moduleWidth = barWidth;
    scaledModule =  (int)(barWidth * widthFactor);

    switch (barcodeType)
    {
      case 5:
        width = barWidth * 95;
        break;
        
      case 3:
        width = (Code39Encoder.symbolCount(text) * (barWidth * 7 + scaledModule * 3));
        break;
        
      case 2:
        // Odd-length text gets a leading zero so the digits pair up; e.g. "123" with module 2 and
        // factor 2.5 (scaledModule 5) becomes "0123", and width is 8 + 16*4 + 4 + 5 = 81.
        if (text.length() % 2 > 0)
          text = "0" + text;
        width = (barWidth * 4 + (barWidth * 3 + scaledModule * 2) * text.length() + barWidth * 2 + scaledModule);
        break;
        
      case 4:
        width = (barWidth * 35 + barWidth * 11 * maxWidth);
        break;
        
      case 6:
        txtWidth = Code93Encoder.symbolCount(text);
        width = (txtWidth * (barWidth * 9) + barWidth);
        break;
        
      case 0:
      {
        int         i;
        
        width = 0;
        // Start and stop characters default to A and B when the text does not already begin or end
        // with one of A-D, so the loop below counts them too.
        if (!CUtil.Left(text, 1).equals("A") &&
            !CUtil.Left(text, 1).equals("B") &&
            !CUtil.Left(text, 1).equals("C") &&
            !CUtil.Left(text, 1).equals("D") )
          text = "A" + text;
        
        if (!CUtil.Right(text, 1).equals("A") &&
            !CUtil.Right(text, 1).equals("B") &&
            !CUtil.Right(text, 1).equals("C") &&
            !CUtil.Right(text, 1).equals("D") )
          text = text + "B";
        
        // Digits, '$' and '-' add six narrow and two wide units each; the listed punctuation and
        // A-D add five narrow and three wide; any other character adds nothing.
        for (i = 0; i < text.length(); ++i)
        {
          switch (text.charAt(i))
          {
            case '$':
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case '-':
              width += ((barWidth * 6) + (scaledModule * 2));
              break;

            case ':':
            case '/':
            case '.':
            case '+':
            case 'A':
            case 'B':
            case 'C':
            case 'D':
              width += ((barWidth * 5) + (scaledModule * 3));
              break;
              
            default:
              break;
          }
        }
        break;
      }
      
    }  // end switch
    
    // do we have an expanded image we should draw on?
    if (src == null)
    {
    	// compute size taking margins into account

    	imgWidth = width + (2 * marginX);
    	// Height uses the untruncated barSize plus both margins, and each dimension is then raised
    	// to its minimum if it is smaller.
    	imgHeight = (int) (barSize + (2 * marginY));

      // make sure width is not less than the "expand to" width

      imgWidth = (imgWidth > minWidth) ? imgWidth : minWidth;
      
      // make sure height is not less than the "expand to" height

      imgHeight = (imgHeight > minHeight) ? imgHeight : minHeight;
  		
  		bm = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
  		// holder must be non-null on this path, because it receives the new bitmap for the caller.
  		holder.bitmap = bitmap = bm;
    }
    else
    {
    	// An existing image is drawn over instead of allocating a new one, and its size is not
    	// checked against width.
    	bitmap = src.bitmapHolder.bitmap;
    }
    
    
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
    paint.setColor(Color.BLACK);
    paint.setStyle(Paint.Style.FILL);
    paint.setStrokeJoin(Paint.Join.BEVEL);
    paint.setStrokeCap(Paint.Cap.SQUARE);
    canvas = new Canvas(bitmap);
   
    // Whichever bitmap was chosen, including a reused one, is cleared to white before any bars are
    // drawn.
    bitmap.eraseColor(Color.WHITE);
  }
}
