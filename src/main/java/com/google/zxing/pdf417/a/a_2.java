package com.google.zxing.pdf417.a;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.detector.PDF417DetectorResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Locates the rows of PDF417 start and stop patterns in a bit matrix.
 */
public final class a_2 {

  /**
   * These are the result slots for the first search. Its top-row start and end go to 0 and 4, and
   * its bottom-row start and end go to 1 and 5.
   */
  private static final int[] a = {
      0, 4, 1, 5
  };

  /**
   * These are the slots for the second search. Its top row goes to 6 and 2, and its bottom row
   * goes to 7 and 3.
   */
  private static final int[] b = {
      6, 2, 7, 3
  };

  /**
   * Bar widths are given in modules, starting with a black bar. c sums to 17 modules and d to 18.
   */
  private static final int[] c = {
      8, 1, 1, 1, 1, 1, 1, 3
  };
  private static final int[] d = {
      7, 1, 1, 3, 1, 1, 1, 2, 1
  };

  public static PDF417DetectorResult a(BinaryBitmap image,
                                       Map<DecodeHintType, ?> hints,
                                       boolean multiple) {

    // Fetch the 1 bit matrix once up front.
    BitMatrix matrix = image.c();

    List<ResultPoint[]> result = a(multiple, matrix);
    if (result.isEmpty()) {

      // Nothing found: try again on a rotated copy of the matrix
      matrix = matrix.h();
      matrix.b();
      result = a(multiple, matrix);

    }

    // The points belong to whichever matrix was searched last, so they are paired with that
    // matrix.
    return new PDF417DetectorResult(matrix, result);
  }

  /**
   * Scans the matrix from the top for barcodes.
   *
   * @param multiple whether to keep searching after the first barcode
   * @param matrix the image to scan
   * @return the vertices of every barcode found
   */
  private static List<ResultPoint[]> a(boolean multiple,
                                       BitMatrix matrix) {

    List<ResultPoint[]> divider = new ArrayList<>();

    int currentRow = 0;
    int currentColumn = 0;
    boolean tryHarder = false;
    while (currentRow < matrix.g()) {

      ResultPoint[] finder = a(matrix, currentRow, currentColumn);
      // Slots 0 and 3 are both null only when neither search matched. A miss after a hit restarts
      // at column 0, five rows below the lowest bottom row (slots 1 and 3) of every code found. A
      // miss with no hit before it ends the scan.
      if (finder[0] == null && finder[3] == null) {
        if (!tryHarder) {
          break;
        }
        // continue below the barcodes found so far
        for (ResultPoint[] pointF : divider) {
          if (pointF[1] != null) {
            currentRow = (int) Math.max(currentRow, pointF[1].b());
          }
          if (pointF[3] != null) {
            currentRow = Math.max(currentRow, (int) pointF[3].b());
          }
        }

        currentColumn = 0;
        currentRow += 5;
        tryHarder = false;
        continue;
      }

      divider.add(finder);
      if (!multiple) {
        break;
      }

      // Continue on the same row to the right of this code. One of slots 2 and 4 is always set,
      // because a non-null slot 0 comes with slot 4 and a non-null slot 3 comes with slot 2.
      if (finder[2] != null) {
        currentColumn = (int) finder[2].a();
        currentRow = (int) finder[2].b();
        tryHarder = true;
      } else {
        currentColumn = (int) finder[4].a();
        currentRow = (int) finder[4].b();
        tryHarder = true;
      }
    }

    return divider;
  }

  private static ResultPoint[] a(BitMatrix matrix,
                                 int currentRow,
                                 int currentColumn) {

    int rows = matrix.g();
    int cols = matrix.f();
    ResultPoint[] finder = new ResultPoint[8];

    // The second pattern is searched from the end of the first one's top row. If the first pattern
    // is missing, the caller's start is reused.
    ResultPoint[] finderPattern = a(matrix, rows, cols, currentRow, currentColumn, c);
    a(finder, finderPattern, a);
    if (finder[4] != null) {
      currentColumn = (int) finder[4].a();
      currentRow = (int) finder[4].b();
    }

    finderPattern = a(matrix, rows, cols, currentRow, currentColumn, d);
    a(finder, finderPattern, b);

    return finder;
  }

  private static void a(ResultPoint[] finder,
                        ResultPoint[] dividers,
                        int[] indexes) {
    for (int i = 0; i < indexes.length; i++) {
      finder[indexes[i]] = dividers[i];
    }
  }

  /**
   * Searches downwards from the start row for the first and last rows showing the pattern.
   *
   * @param matrix the image to scan
   * @param height number of rows
   * @param width number of columns
   * @param startRow first row to scan
   * @param startColumn column to start each row scan from
   * @param state the pattern to look for
   * @return start and end points of the first and last matching row, all null if not found
   */
  private static ResultPoint[] a(BitMatrix matrix, int height, int width, int startRow, int startColumn, int[] state) {

    ResultPoint[] result = new ResultPoint[4];

    boolean found = false;
    int[] counters = new int[state.length];
    // The coarse search steps 5 rows at a time. A hit is then walked upward one row at a time to
    // the first matching row.
    while (startRow < height) {

      int[] loc = a(matrix, startColumn, startRow, width, false, state, counters);

      if (loc == null) {
        startRow += 5; // Try next few pixel rows
        continue;
      }

      // Found the state! Lets' check any previous rows whether they show the same state.

      while (startRow > 0) {
        startRow -= 1;

        int[] lastRange = a(matrix, startColumn, startRow, width, false, state, counters);
        if (lastRange == null) {
          startRow += 1;
          break;
        }
        loc = lastRange;
      }

      // Remember the top position of the l/r find pattern pair.
      result[0] = new ResultPoint(loc[0], startRow);
      result[1] = new ResultPoint(loc[1], startRow);

      found = true;
      break;
    }

    // If nothing was found, startRow is at least height here, so the span check below leaves all
    // four points null.
    int stealRow = startRow + 1;

    // Now do the forward search:
    if (found) {

      int[] lastRange = {(int) result[0].a(), (int) result[1].a()};

      int lastRow = 0;

      while (stealRow < height) {

        int[] range = a(matrix, lastRange[0], stealRow, width, false, state, counters);

        // A row continues the pattern only if both ends lie within 4 pixels of the previous range.
        // A miss keeps the previous range and is counted.
        if (range != null && Math.abs(lastRange[0] - range[0]) < 5 && Math.abs(lastRange[1] - range[1]) < 5) {
          lastRow = 0;
        } else {
          // The 27th consecutive miss ends the search.
          if (lastRow > 25) {
            break;
          }
          lastRow += 1;
          range = lastRange;
        }

        // Remember last found range
        lastRange = range;

        // Continue with next row

        stealRow += 1;
      }

      // Step back over the counted misses and the row that ended the loop. Example: last match at
      // 100, misses at 101 to 127, so the loop breaks with stealRow 127 and lastRow 26, and 127 -
      // 27 = 100.
      stealRow -= lastRow + 1;
      result[2] = new ResultPoint(lastRange[0], stealRow);
      result[3] = new ResultPoint(lastRange[1], stealRow);
    }

    // Patterns spanning fewer than 10 rows are discarded.
    if (stealRow - startRow < 10) {
      for (int i = 0; i < 4; i++) {
        result[i] = null;
      }
    }

    return result;
  }

  /**
   * Scans one row from the given column for the pattern.
   *
   * @param image the image to scan
   * @param column column to start from
   * @param current_row row to scan
   * @param right column to stop before
   * @param end colour state of the first bar
   * @param state the pattern to look for
   * @param counters work array for the bar widths
   * @return start and end column of the pattern, or null if not found
   */
  private static int[] a(BitMatrix image,
                         int column,
                         int current_row,
                         int right,
                         boolean end,
                         int[] state,
                         int[] counters) {

    //initial the counters
    Arrays.fill(counters, 0, counters.length, 0);

    // move left over at most three black pixels before scanning
    int pixelDrift = 0;
    // Back up over at most three black pixels, never past column 0, so a scan starting inside the
    // first bar still measures its whole width.
    while (image.a(column, current_row) && column > 0) {
      if (pixelDrift++ >= 3) {
        break;
      }
      column--;
    }

    int counterPosition = 0;

    int patternLength = state.length;

    int patternStart = column;

    // With end false, counters[0] counts black pixels. Every caller passes false.
    boolean isWhite = end;

    int x = column;
    for (; x < right; x++) {

      boolean pixel = image.a(x, current_row);
      if (pixel ^ isWhite) {

        counters[counterPosition]++;

      } else {

        if (counterPosition == patternLength - 1) {

          if (a(counters, state, 0.8f) < 0.42f) {
            return new int[]{
                patternStart, x
            };
          }

          // Drop one black and one white bar so counters[0] still holds black. The start moves
          // right by their widths.
          patternStart += counters[0] + counters[1];

          // Shift counter by two in order to avoid border pixels

          System.arraycopy(counters, 2, counters, 0, patternLength - 2);
          counters[patternLength - 2] = 0;
          counters[patternLength - 1] = 0;
          counterPosition--;
        } else {

          counterPosition++;
        }

        // The pixel that changed colour opens the new bar.
        counters[counterPosition] = 1;
        //flip the color
        isWhite = !isWhite;
      }
    }

    // A pattern may end at the right bound, and its last column is then x - 1.
    if (counterPosition == patternLength - 1) {
      if (a(counters, state, 0.8f) < 0.42f) {
        return new int[]{
            patternStart, x - 1
        };
      }
    }
    return null;
  }

  /**
   * Computes how far the observed bar widths deviate from the expected pattern.
   *
   * @param counters observed counters
   * @param pattern  expected pattern
   * @param maxIndividualError maximum single error rate per element
   * @return average deviation per pixel, or positive infinity if there is no match
   */
  private static float a(int[] counters,
                         int[] pattern,
                         float maxIndividualError) {
    float result = Float.POSITIVE_INFINITY;

    int numElements = counters.length;

    int totalCounter = 0;
    int totalPattern = 0;
    for (int i = 0; i < numElements; i++) {
      totalCounter += counters[i];
      totalPattern += pattern[i];
    }

    // fewer pixels than pattern modules: no match

    if (totalCounter < totalPattern) {
      return result;
    }

    // This is pixels per module. Example: 34 pixels over 17 modules gives 2.0, so at 0.8 any bar
    // off by more than 1.6 pixels fails.
    float singleError = totalCounter / (float) totalPattern;

    float newError = singleError * maxIndividualError;

    float currentError = 0.0f;

    for (int i = 0; i < numElements; i++) {

      int counter = counters[i];

      // pattern count is what we expect

      float expected = pattern[i] * singleError;

      float diff;

      if (counter > expected) {

        diff = counter - expected;

      } else {

        diff = expected - counter;
      }

      if (diff > newError) {
        return result;
      }

      currentError += diff;
    }

    // average error

    result = currentError / totalCounter;

    // The result is the mean absolute deviation per pixel, and callers accept values below 0.42.
    return result;
  }

}
