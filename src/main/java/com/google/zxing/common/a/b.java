package com.google.zxing.common.a;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.detector.MathUtils;

/**
 * This class attempts to find the minimal enclosing rectangle around the bar code.
 */
public final class b {

  /**
   * Field a is the scanned matrix. b bounds y and c bounds x, as the range check in the
   * constructor shows.
   */
  private final BitMatrix a;
  private final int b;
  private final int c;
  /**
   * d and e are the starting left and right columns, g and f the starting top and bottom rows. All
   * four are inclusive.
   */
  private final int d;
  private final int e;
  private final int g;
  private final int f;

  public b(BitMatrix image) throws NotFoundException {
    // Starts a box of size 10 at the centre of the image.
    this(image, 10, image.f() / 2, image.g() / 2);
  }

  /**
   *
   * @param image barcode image to find rotated rectangle in
   * @param initSize initial size of search area around center
   * @param x x position of search center
   * @param y y position of search center
   * @throws NotFoundException if the initial search area does not fit into the image
   */
  public b(BitMatrix image, int initSize, int x, int y) throws NotFoundException {
    this.a = image;
    b = image.g();
    c = image.f();
    // Integer halving. With initSize 10 and x 50, d is 45 and e is 55, an 11-pixel span. initSize
    // 11 gives the same span.
    int halfSize = initSize / 2;
    d = x - halfSize;
    e = x + halfSize;
    g = y - halfSize;
    f = y + halfSize;
    // The starting box must lie wholly inside the image. A box that touches the last row or column
    // is rejected too.
    if (g < 0 || d < 0 || f >= b || e >= c) {
      throw NotFoundException.getNotFoundInstance();
    }
  }

  /**
   * Grows the search area until all four borders are white, then locates the four
   * corner points of the black region inside it.
   *
   * @return the four corner points
   * @throws NotFoundException if the area runs off the image or no black point is found
   */
  public ResultPoint[] a() throws NotFoundException {
    int left = d;
    int right = e;
    int top = g;
    int bottom = f;
    // Each flag turns true once that side has met black. Until then the side keeps moving out even
    // over white, so an all-white starting box grows until it touches the code.
    boolean leftInit = false;
    boolean rightInit = false;
    boolean bottomInit = false;
    boolean topInit = false;
    boolean sizeExceeded = false;
    boolean aBlackPointFoundOnBorder = true;
    boolean atLeastOneBlackPointFoundOnBorder = false;

    // Repeat the four sides until a full pass moves no side because of black, since growing one
    // side can expose black on another.
    while (aBlackPointFoundOnBorder) {

      aBlackPointFoundOnBorder = false;

      // .....
      // .   |
      // .....
      boolean rightBorderNotWhite = true;
      // Once initialised, a side stops at its first all-white line. The loop lets right reach c,
      // which the check below treats as failure.
      while ((rightBorderNotWhite || !rightInit) && right < c) {
        rightBorderNotWhite = a(top, bottom, right, false);
        if (rightBorderNotWhite) {
          right++;
          aBlackPointFoundOnBorder = true;
          rightInit = true;
        } else if (!rightInit) {
          right++;
        }
      }
      if (right >= c) {
        sizeExceeded = true;
        break;
      }

      // .....
      // .   .
      // .___.
      boolean bottomBorderNotWhite = true;
      while ((bottomBorderNotWhite || !bottomInit) && bottom < b) {
        bottomBorderNotWhite = a(left, right, bottom, true);
        if (bottomBorderNotWhite) {
          bottom++;
          aBlackPointFoundOnBorder = true;
          bottomInit = true;
        } else if (!bottomInit) {
          bottom++;
        }
      }
      if (bottom >= b) {
        sizeExceeded = true;
        break;
      }

      // .....
      // |   .
      // .....
      boolean leftBorderNotWhite = true;
      while ((leftBorderNotWhite || !leftInit) && left >= 0) {
        leftBorderNotWhite = a(top, bottom, left, false);
        if (leftBorderNotWhite) {
          left--;
          aBlackPointFoundOnBorder = true;
          leftInit = true;
        } else if (!leftInit) {
          left--;
        }
      }
      if (left < 0) {
        sizeExceeded = true;
        break;
      }

      // .___.
      // .   .
      // .....
      boolean topBorderNotWhite = true;
      while ((topBorderNotWhite || !topInit) && top >= 0) {
        topBorderNotWhite = a(left, right, top, true);
        if (topBorderNotWhite) {
          top--;
          aBlackPointFoundOnBorder = true;
          topInit = true;
        } else if (!topInit) {
          top--;
        }
      }
      if (top < 0) {
        sizeExceeded = true;
        break;
      }

      if (aBlackPointFoundOnBorder) {
        atLeastOneBlackPointFoundOnBorder = true;
      }

    }

    // Fails if any side ran off the image, or if no black was ever met.
    if (sizeExceeded || !atLeastOneBlackPointFoundOnBorder) {
      throw NotFoundException.getNotFoundInstance();
    }

    // This width bounds the diagonal search at all four corners, not only along x.
    int maxSize = right - left;

    // Cut off the bottom-left corner with ever longer diagonals from the left edge to the bottom
    // edge, and take the first black pixel hit as that corner. The three loops below do the same
    // for top-left, top-right and bottom-right.
    ResultPoint z = null;
    for (int i = 1; i < maxSize; i++) {
      z = a(left, bottom - i, left + i, bottom);
      if (z != null) {
        break;
      }
    }

    if (z == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    ResultPoint t = null;
    for (int i = 1; i < maxSize; i++) {
      t = a(left, top + i, left + i, top);
      if (t != null) {
        break;
      }
    }

    if (t == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    ResultPoint x = null;
    for (int i = 1; i < maxSize; i++) {
      x = a(right, top + i, right - i, top);
      if (x != null) {
        break;
      }
    }

    if (x == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    ResultPoint y = null;
    for (int i = 1; i < maxSize; i++) {
      y = a(right, bottom - i, right - i, bottom);
      if (y != null) {
        break;
      }
    }

    if (y == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    // Passed as bottom-right, bottom-left, top-right, top-left. The helper returns them as
    // top-left, bottom-left, top-right, bottom-right.
    return a(y, z, x, t);
  }

  /**
   * Walks along the segment from (cx, cy) towards (ox, oy) and returns the first
   * black point on it.
   *
   * @param cx x coordinate of close-to-corner point
   * @param cy y coordinate of close-to-corner point
   * @param ox x coordinate of towards-center-of-image point
   * @param oy y coordinate of towards-center-of-image point
   * @return the first black point on the segment, or null if there is none
   */
  private ResultPoint a(float cx, float cy, float ox, float oy) {
    // Takes one sample per pixel of length, and never samples the end point itself. On the
    // shortest diagonal √2 rounds to 1, so only the start is tested.
    int steps = MathUtils.round(MathUtils.distance(cx, cy, ox, oy));

    float xi = (ox - cx) / steps;
    float yi = (oy - cy) / steps;

    for (int i = 0; i < steps; i++) {
      int x = MathUtils.round(cx + i * xi);
      int y = MathUtils.round(cy + i * yi);
      if (a.a(x, y)) {
        return new ResultPoint(x, y);
      }
    }
    return null;
  }

  /**
   * Builds the four corner points, each moved one pixel towards the inside of the
   * rectangle. The order and offsets depend on which half of the image the first
   * point lies in.
   *
   * @return the array of four corners of image
   */
  private ResultPoint[] a(ResultPoint centerMinX, ResultPoint centerY, ResultPoint centerMaxX, ResultPoint centerMinY) {
    float smallestX = centerMinX.a();
    float smallestY = centerMinX.b();

    float largestX = centerY.a();
    float largestY = centerY.b();

    float smallestMaxX = centerMaxX.a();
    float smallestMaxY = centerMaxX.b();

    float largestMaxX = centerMinY.a();
    float largestMaxY = centerMinY.b();

    // This is float division, so for c = 101 the split falls at 50.5. The ±1 offsets differ
    // between the two branches.
    if (smallestX < c / 2f) {
      ResultPoint temp1 = new ResultPoint(largestMaxX - 1, largestMaxY + 1);
      ResultPoint temp2 = new ResultPoint(largestX + 1, largestY + 1);
      ResultPoint temp3 = new ResultPoint(smallestMaxX - 1, smallestMaxY - 1);
      ResultPoint temp4 = new ResultPoint(smallestX + 1, smallestY - 1);
      return new ResultPoint[]{temp1, temp2, temp3, temp4};
    } else {
      ResultPoint temp1 = new ResultPoint(largestMaxX + 1, largestMaxY + 1);
      ResultPoint temp2 = new ResultPoint(largestX + 1, largestY - 1);
      ResultPoint temp3 = new ResultPoint(smallestMaxX - 1, smallestMaxY + 1);
      ResultPoint temp4 = new ResultPoint(smallestX - 1, smallestY - 1);
      return new ResultPoint[]{temp1, temp2, temp3, temp4};
    }
  }

  /**
   * Determine whether a segment contains a black point
   *
   * @param a      min value of the scanned coordinate
   * @param b      max value of the scanned coordinate
   * @param fixed  value of fixed coordinate
   * @param horizontal set to true if scan must be horizontal, false if vertical
   * @return true if a black point has been found, else false.
   */
  private boolean a(int a, int b, int fixed, boolean horizontal) {
    // Parameters a and b shadow the fields, so the matrix is reached as this.a. Both ends of the
    // range are scanned.
    if (horizontal) {
      for (int x = a; x <= b; x++) {
        if (this.a.a(x, fixed)) {
          return true;
        }
      }
    } else {
      for (int y = a; y <= b; y++) {
        if (this.a.a(fixed, y)) {
          return true;
        }
      }
    }
    return false;
  }
}
