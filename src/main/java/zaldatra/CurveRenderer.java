/*
 * Rasterises lines, rectangles, ellipses, cubic Bézier curves and Hermite curves by calling
 * startStroke on a PaintSurface once per pixel, passing the ImageBuffer through unchanged.
 * drawLine is the shared primitive, and every other drawing routine either calls it or calls
 * startStroke directly. Because drawLine skips its start pixel, callers plot that pixel themselves
 * or begin one pixel early. Curves become short line runs between rounded sample points. Ellipses
 * compute one quadrant incrementally and reflect each point or span through the rectangle's
 * centre, which the private helpers receive as coordinate sums.
 */
package zaldatra;

import java.awt.Point;

public final class CurveRenderer
{
	/**
	 * Row-major 4x4 cubic Bézier basis; multiplied by the control-point matrix it yields rows of
	 * t³, t², t and constant coefficients for x and y.
	 */
	private static final double BEZIER_BASIS[] = {
		-1.0d, 3.0d, -3.0d, 1.0d,
		3.0d, -6.0d, 3.0d, 0.0d,
		-3.0d, 3.0d, 0.0d, 0.0d,
		1.0d, 0.0d, 0.0d, 0.0d
	};

	private CurveRenderer()
	{
	}
	
	/**
	 * Draws the cubic Bézier whose control points are control[0] to control[3] by forward
	 * differencing, so each sample costs only additions. Each sample is rounded, and a line is
	 * drawn whenever the rounded point moves; the start pixel is plotted directly and the last
	 * line ends exactly at control[3].
	 */
	public static final void drawBezierCurve(ImageBuffer source, PaintSurface surface, Point control[], int subdivisions)
	{
		// coefficients1 receives the polynomial coefficients; coefficients2 receives the starting
		// value and the first three forward differences.
		final double[] coefficients1 = new double[16], coefficients2 = new double[16];
		// Scratch matrix: it first holds the control points as the geometry matrix, and is later
		// overwritten with the forward-difference matrix.
		final double[] differences = new double[16];
		for(int i = 0 ; i < 4 ; i++)
		{
			// Row i holds control point i as (x, y, 0, 0); the two zero columns keep the product
			// 4x4 and are not read afterwards.
			int offset = i << 2;
			differences[offset] = control[i].x;
			differences[offset+1] = control[i].y;
			differences[offset+2] = 0.0d;
			differences[offset+3] = 0.0d;
		}
		multiplyMatrix(BEZIER_BASIS, differences, coefficients1);
		// Example: subdivisions 4 gives step 0.25, stepSquared 0.0625 and stepCubed 0.015625.
		double step = 1.0d/subdivisions;
		double stepSquared = step * step;
		double stepCubed = step * step * step;
		// Safe to overwrite only because coefficients1 has already been computed. The new rows map
		// coefficients a, b, c, d to the value at t = 0 and to the first, second and third
		// differences for a step h: ah³+bh²+ch, then 6ah³+2bh², then 6ah³.
		differences[0] = 0.0d;
		differences[1] = 0.0d;
		differences[2] = 0.0d;
		differences[3] = 1.0d;
		differences[4] = stepCubed;
		differences[5] = stepSquared;
		differences[6] = step;
		differences[7] = 0.0d;
		differences[8] = 6.0d*stepCubed;
		differences[9] = 2.0d*stepSquared;
		differences[10] = 0.0d;
		differences[11] = 0.0d;
		differences[12] = 6.0d*stepCubed;
		differences[13] = 0.0d;
		differences[14] = 0.0d;
		differences[15] = 0.0d;
		multiplyMatrix(differences, coefficients1, coefficients2);
		// Column 0 of each row is the x component and column 1 the y component; row 0 is the start
		// point and rows 1 to 3 are the differences.
		double x = coefficients2[0];
		double dx = coefficients2[4];
		double dx2 = coefficients2[8];
		double dx3 = coefficients2[12];
		double y = coefficients2[1];
		double dy = coefficients2[5];
		double dy2 = coefficients2[9];
		double dy3 = coefficients2[13];
		int x0 = control[0].x;
		int y0 = control[0].y;
		int xi = x0;
		int yi = y0;
		// drawLine never plots its start, so the first point is plotted here.
		surface.startStroke(source, xi, yi);
		// Visits the subdivisions - 1 interior samples, each step adding every difference into the
		// next higher one. With subdivisions 1 the loop is empty and a single straight line joins
		// the ends.
		for(int i = 1; i < subdivisions; i++)
		{
			x += dx;
			dx += dx2;
			dx2 += dx3;
			y += dy;
			dy += dy2;
			dy2 += dy3;
			// Adding 0.5 before the int cast rounds to the nearest pixel for non-negative
			// coordinates.
			int x2 = (int)(x+0.5d);
			int y2 = (int)(y+0.5d);
			// Samples that round to the last drawn pixel are skipped, so no zero-length lines are
			// issued.
			if(xi != x2 || yi != y2)
			{
				drawLine(source, surface, xi, yi, x2, y2);
				xi = x2;
				yi = y2;
			}
		}
		// The last segment targets control[3] itself rather than an accumulated sample, so drift
		// in the additions cannot move the end pixel.
		if(xi != control[3].x || yi != control[3].y)
			drawLine(source, surface, xi, yi, control[3].x, control[3].y);
	}

	/**
	 * Multiplies two row-major 4x4 matrices into r, each cell being the dot product of a row of a
	 * with a column of b. r must be a different array from both a and b, because cells are written
	 * while later cells still read the inputs.
	 */
	private static final void multiplyMatrix(double a[], double b[], double r[])
	{
		// k walks the rows of a in steps of 4, while j counts the output cells 0 to 15 in order.
		for(int j = 0,k = 0; k < 16; k += 4)
		{
			for(int i = 0; i < 4; i++,j++)
			{
				double tmp = 0.0d;
				tmp += a[k]*b[i];
				tmp += a[k+1]*b[i+4];
				tmp += a[k+2]*b[i+8];
				tmp += a[k+3]*b[i+12];
				r[j] = tmp;
			}
		}
	}
	
	public static final void drawRectOutline(ImageBuffer source, PaintSurface surface, int x1, int y1, int x2, int y2)
	{
		// Both lines through (x1, y1) start there, and drawLine never plots its start pixel.
		surface.startStroke(source, x1, y1);
		// Top edge, then bottom edge; the bottom edge skips (x1, y2), which is where the left edge
		// below ends.
		drawLine(source, surface, x1, y1, x2, y1);
		drawLine(source, surface, x1, y2, x2, y2);
		drawLine(source, surface, x1, y1, x1, y2);
		// Right edge; its start (x2, y1) was plotted as the end of the top edge, and (x2, y2) is
		// plotted by both this edge and the bottom edge.
		drawLine(source, surface, x2, y1, x2, y2);
	}
	
	public static final void fillRect(ImageBuffer source, PaintSurface surface, int x1, int y1, int x2, int y2)
	{
		// Orders the corners so both loops count upward and each span starts one pixel before the
		// smaller coordinate.
		if (x1 > x2)
		{
			int tmp = x1;
			x1 = x2;
			x2 = tmp;
		}
		if (y1 > y2)
		{
			int tmp = y1;
			y1 = y2;
			y2 = tmp;
		}
		int w = x2-x1;
		int h = y2-y1;
		// Draws one line per row when wider than tall, otherwise one per column, so drawLine is
		// called min(w, h) + 1 times. Each line starts one pixel before the rectangle, because
		// drawLine never plots its start pixel.
		if (w > h)
		{
			// Example: (0,0)-(5,2) gives w 5 and h 2, so three rows are drawn, each from x -1 to
			// 5, plotting x 0 to 5.
			for (int y = y1; y <= y2 ; y++)
				drawLine(source, surface, x1 - 1, y, x2, y);
			return;
		}
		else
		{
			// Also taken when w equals h; a single-point rectangle draws one column from y1 - 1 to
			// y1, which plots only (x1, y1).
			for (int x = x1; x <= x2; x++)
				drawLine(source, surface, x, y1 - 1, x, y2);
		}
	}
	
	/**
	 * x2 and y2 are coordinate sums, so x2-x1 and y2-y1 mirror across the centre. Draws the span
	 * at row y1 and again at its mirrored row. Spans start one pixel early, because drawLine never
	 * plots its start pixel.
	 */
	private static final void drawMirroredPairH(ImageBuffer source, PaintSurface surface, int x1, int y1, int x2, int y2)
	{
		drawLine(source, surface, x1 - 1, y1, x2-x1, y1);
		drawLine(source, surface, x1 - 1, y2-y1, x2-x1, y2-y1);
	}
	
	/**
	 * Like drawMirroredPairH, but the mirrored span is skipped when it lands on row y1 itself (y2
	 * equal to 2*y1), so the centre row is not drawn twice.
	 */
	private static final void drawMirroredHalfH(ImageBuffer source, PaintSurface surface, int x1, int y1, int x2, int y2)
	{
		drawLine(source, surface, x1 - 1, y1, x2-x1, y1);
		if (y2 - y1 != y1)
			drawLine(source, surface, x1 - 1, y2-y1, x2-x1, y2-y1);
	}

	/**
	 * Callers pass (y, x, sumy, sumx), so here x1 and x2 carry row values and y1 and y2 column
	 * values. Each call draws the vertical span at column y1 and its mirror across the centre
	 * column, both running from row x1 to row x2-x1.
	 */
	private static final void drawMirroredPairV(ImageBuffer source, PaintSurface surface, int x1, int y1, int x2, int y2)
	{
		drawLine(source, surface, y1, x1 - 1, y1, x2-x1);
		drawLine(source, surface, y2-y1, x1 - 1, y2-y1, x2-x1);
	}
	
	/**
	 * Vertical counterpart of drawMirroredHalfH: the mirrored column is skipped when it coincides
	 * with column y1.
	 */
	private static final void drawMirroredHalfV(ImageBuffer source, PaintSurface surface, int x1, int y1, int x2, int y2)
	{
		drawLine(source, surface, y1, x1 - 1, y1, x2-x1);
		if (y2 - y1 != y1)
			drawLine(source, surface, y2-y1, x1 - 1, y2-y1, x2-x1);
	}

	/**
	 * Plots (x1, y1) and its reflections, using x2 - x1 and y2 - y1 because x2 and y2 are
	 * coordinate sums. On a centre line, two of the four calls hit the same pixel.
	 */
	private static final void plotSymmetric(ImageBuffer source, PaintSurface surface, int x1, int y1, int x2, int y2)
	{
		surface.startStroke(source, x1, y1);
		surface.startStroke(source, x1, y2-y1);
		surface.startStroke(source, x2-x1, y1);
		surface.startStroke(source, x2-x1, y2-y1);
	}
	
	/**
	 * Plots a Bresenham line from just after (x1, y1) to (x2, y2): max(|dx|, |dy|) pixels, never
	 * the start, and nothing when both ends coincide. Callers rely on the missing start pixel to
	 * chain lines without plotting a joint twice.
	 */
	public static final void drawLine(ImageBuffer source, PaintSurface surface, int x1, int y1, int x2, int y2)
	{
		int defdraws = 0;
		int dx = x2 - x1;
		int dy = y2 - y1;
		int stepx = 1;
		int stepy = 1;
		// The steps become signs and dx, dy become magnitudes, so the loops below handle every
		// octant with the same non-negative error arithmetic.
		if (dx < 0)
		{
			stepx = -1;
			dx = -dx;
		}
		if (dy < 0)
		{
			stepy = -1;
			dy = -dy;
		}
		// Horizontal and vertical lines need no error term and are walked directly.
		if (dy == 0)
		{
			for(int i = 1; i <= dx; i++)
			{
				x1 += stepx;
				surface.startStroke(source, x1, y1);
			}
		}
		else
		{
			if (dx == 0)
			{
				for (int i = 1; i <= dy; i++)
				{
					y1 += stepy;
					surface.startStroke(source, x1, y1);
				}
			}
			else
			{
				// When dx equals dy the else branch runs, and every step is diagonal.
				if(dx > dy)
				{
					// Slope < 1 ... we want to advance along the X axis
					int epsilon = -dx;
					int x = x1 + stepx;
					// The error is advanced once before the loop, so the row of the first plotted
					// pixel, x1 + stepx, is already chosen. Example: from (0,0) to (4,1), the
					// error is -2 and (1,0) is plotted; the error then reaches 0, so (2,1), (3,1)
					// and (4,1) follow.
					epsilon += 2 * dy;
					if (epsilon >= 0)
					{
						y1 += stepy;
						epsilon -= 2 * dx;
					}
					// Plots first, then advances x and decides whether the next pixel moves to the
					// next row.
					for(int i = 1; i <= dx; i++)
					{
						surface.startStroke(source, x, y1);
						x += stepx;
						epsilon += 2 * dy;
						if (epsilon >= 0)
						{
							y1 += stepy;
							epsilon -= 2 * dx;
						}
					}
				}
				else
				{
					// We want to advance along the Y axis.
					int epsilon = -dy;
					// Same scheme as the X-major case with the roles of x and y exchanged.
					int y = y1 + stepy;
					epsilon += 2 * dx;
					if (epsilon >= 0)
					{
						x1 += stepx;
						epsilon -= 2 * dy;
					}
					for(int i = 1; i <= dy; i++)
					{
						surface.startStroke(source, x1, y);
						y += stepy;
						epsilon += 2 * dx;
						if(epsilon >= 0)
						{
							x1 += stepx;
							epsilon -= 2 * dy;
						}
					}
				}
			}
		}
	}
	 
	// Traces the ellipse inscribed in the rectangle; one quadrant is computed and mirrored into the others.
	public static final void drawEllipse(ImageBuffer source, PaintSurface surface, int x1, int y1, int x2, int y2)
	{
		// A zero-width or zero-height rectangle is drawn as a line, which leaves out (x1, y1) just
		// as drawLine does.
		if (x2 == x1 || y2 == y1)
		{
			drawLine(source, surface, x1, y1, x2, y2);
			return;
		}
		// Orders the corners so that dx and dy are non-negative.
		if (x1 > x2)
		{
			int tmp = x2;
			x2 = x1;
			x1 = tmp;
		}
		if (y1 > y2)
		{
			int tmp = y2;
			y2 = y1;
			y1 = tmp;
		}
		int dy = (y2 - y1);
		int dx = (x2 - x1);
		// The sums let plotSymmetric reflect a coordinate p to sum - p with no division, which
		// stays exact when the centre falls between pixels.
		int sumx = x1+x2;
		int sumy = y1+y2;
		// Wider than tall: the walk starts at the left end of the centre row and heads for the
		// centre column.
		if (dx > dy)
		{
			int x = x1;
			// (sumy + 1) / 2 is the centre row, or the larger of the two middle rows when sumy is
			// odd; for example, rows 0..4 give 2 and rows 0..3 also give 2.
			int y = (sumy + 1) / 2;
			// xx takes the values dx², 3dx², 5dx² and so on as y advances (xxdx is its step),
			// while yyx starts at dy²(1 - dx) and grows by yydy = 2dy² per x step. These
			// increments keep the error e updated with additions alone.
			long xx = dx * dx, xxdx = (dx * dx) << 1, yyx = (long)dy * dy * (1 - dx), yydy = (dy * dy) << 1;
			long xxy, e, exx, eyy;
			// Example: (0,0)-(10,4) gives sumx 10, sumy 4 and start (0, 2), so this call plots
			// (0,2) and (10,2), each twice.
			plotSymmetric(source, surface, x, y, sumx, sumy);
			// The starting error terms depend on the parity of dy; for even dy they are offset by
			// half of xx.
			if ((dy & 1) == 1)
			{
				xxy = 0;
				e = yyx;
				exx = xx;
				eyy = yyx + xx;
			}
			else
			{
				long ee = xx / 2;
				e = ee + yyx;
				exx = ee + xx;
				eyy = ee + yyx + xx;
				xxy = -(xx % 1);
			}
			// Steep part near the left end: each pass increases y by one, with or without an x
			// step. The first time the error calls for an x step alone, that step is taken and
			// plotted, and the walk leaves for the flatter part.
			while (y < y2)
			{
				if (e <= xxy - exx || e <= xxy - eyy)
				{
					if (exx < xxy - eyy)
					{
						e += xx;
						y++;
						xx += xxdx;
						exx += xx;
						eyy += xx;
					}
					else
					{
						x++;
						yyx += yydy;
						y++;
						xx += xxdx;
						e = eyy + yyx;
						exx = eyy + xx;
						eyy = eyy + yyx + xx;
					}
					plotSymmetric(source, surface, x, y, sumx, sumy);
				}
				else
				{
					exx += yyx;
					x++;
					yyx += yydy;
					e += yyx;
					eyy += yyx;
					plotSymmetric(source, surface, x, y, sumx, sumy);
					break;
				}
			}
			// Flatter part: x advances on every pass and y only when the error allows, until x
			// reaches the centre column halfx.
			int halfx = sumx / 2;
			while (x < halfx)
			{
				if (e > xxy - eyy)
				{
					exx += yyx;
					x++;
					yyx += yydy;
					e += yyx;
					eyy += yyx;
				}
				else
				{
					x++;
					yyx += yydy;
					y++;
					xx += xxdx;
					e = eyy + yyx;
					exx = eyy + xx;
					eyy = eyy + yyx + xx;
				}
				plotSymmetric(source, surface, x, y, sumx, sumy);
			}
		}
		else
		{
			// Taller or square: the same walk with the axes exchanged, starting at the top of the
			// centre column and ending at the centre row halfy.
			int y = y1;
			int x = (sumx + 1) / 2;
			long yy = dy * dy, yydy = yy * 2, xxy = (long)dx * dx * (1 - dy), xxdx = (dx * dx) << 1;
			long yyx, e, eyy, exx;
			plotSymmetric(source, surface, x, y, sumx, sumy);
			if ((dx & 1) == 1)
			{
				yyx = 0;
				e = xxy;
				eyy = yy;
				exx = xxy + yy;
			}
			else
			{
				long ee = yy / 2;
				e = ee + xxy;
				eyy = ee + yy;
				exx = ee + xxy + yy;
				yyx = -(yy % 1);
			}
			// Flat part near the top: each pass increases x by one, with or without a y step,
			// until the error calls for a y step alone.
			while (x < x2)
			{
				if (e <= yyx - eyy || e <= yyx - exx)
				{
					if (eyy < yyx - exx)
					{
						e += yy;
						x++;
						yy += yydy;
						eyy += yy;
						exx += yy;
					}
					else
					{
						y++;
						xxy += xxdx;
						x++;
						yy += yydy;
						e = exx + xxy;
						eyy = exx + yy;
						exx = exx + xxy + yy;
					}
					plotSymmetric(source, surface, x, y, sumx, sumy);
				}
				else
				{
					eyy += xxy;
					y++;
					xxy += xxdx;
					e += xxy;
					exx += xxy;
					plotSymmetric(source, surface, x, y, sumx, sumy);
					break;
				}
			}
			int halfy = sumy / 2;
			// y advances on every pass and x only when the error allows, until y reaches the
			// centre row halfy.
			while (y < halfy)
			{
				if (e > yyx - exx)
				{
					eyy += xxy;
					y++;
					xxy += xxdx;
					e += xxy;
					exx += xxy;
				}
				else
				{
					y++;
					xxy += xxdx;
					x++;
					yy += yydy;
					e = exx + xxy;
					eyy = exx + yy;
					exx = exx + xxy + yy;
				}
				plotSymmetric(source, surface, x, y, sumx, sumy);
			}
		}
	}
	
	// Filled variant: draws spans between the mirrored points of the inscribed ellipse.
	public static final void fillEllipse(ImageBuffer source, PaintSurface surface, int x1, int y1, int x2, int y2)
	{
		// Degenerate rectangles become a line, as in drawEllipse.
		if (x2 == x1 || y2 == y1)
		{
			drawLine(source, surface, x1, y1, x2, y2);
			return;
		}
		if (x1 > x2)
		{
			int tmp = x2;
			x2 = x1;
			x1 = tmp;
		}
		if (y1 > y2)
		{
			int tmp = y2;
			y2 = y1;
			y1 = tmp;
		}
		int dy = (y2 - y1);
		int dx = (x2 - x1);
		int sumx = x1+x2;
		int sumy = y1+y2;
		if (dx > dy)
		{
			int x = x1;
			int y = (sumy + 1) / 2;
			long xx = dx * dx, xxdx = (dx * dx) << 1, yyx = (long)dy * dy * (1 - dx), yydy = (dy * dy) << 1;
			long xxy, e, exx, eyy;
			// The centre row is filled across its full span first (plus its mirror when sumy is
			// odd), because the loops below draw only when y changes.
			drawMirroredHalfH(source, surface, x, y, sumx, sumy);
			if ((dy & 1) == 1)
			{
				xxy = 0;
				e = yyx;
				exx = xx;
				eyy = yyx + xx;
			}
			else
			{
				long ee = xx / 2;
				e = ee + yyx;
				exx = ee + xx;
				eyy = ee + yyx + xx;
				xxy = -(xx % 1);
			}
			while (y < y2)
			{
				if (e <= xxy - exx || e <= xxy - eyy)
				{
					if (exx < xxy - eyy)
					{
						e += xx;
						y++;
						xx += xxdx;
						exx += xx;
						eyy += xx;
					}
					else
					{
						x++;
						yyx += yydy;
						y++;
						xx += xxdx;
						e = eyy + yyx;
						exx = eyy + xx;
						eyy = eyy + yyx + xx;
					}
					// Each pass of this loop reaches a new row, so a span pair is drawn every
					// time.
					drawMirroredPairH(source, surface, x, y, sumx, sumy);
				}
				else
				{
					exx += yyx;
					x++;
					yyx += yydy;
					e += yyx;
					eyy += yyx;
					// The x-only step stays on a row that already has its span, so nothing is
					// drawn before the break.
					break;
				}
			}
			int halfx = sumx / 2;
			while (x < halfx)
			{
				if (e > xxy - eyy)
				{
					exx += yyx;
					x++;
					yyx += yydy;
					e += yyx;
					eyy += yyx;
				}
				else
				{
					// Only steps that change y draw, so each row gets one span, taken at the first
					// x the walk reaches on that row.
					x++;
					yyx += yydy;
					y++;
					xx += xxdx;
					e = eyy + yyx;
					exx = eyy + xx;
					eyy = eyy + yyx + xx;
					drawMirroredPairH(source, surface, x, y, sumx, sumy);
				}
			}
		}
		else
		{
			int y = y1;
			int x = (sumx + 1) / 2;
			long yy = dy * dy, yydy = (dy * dy) << 1, xxy = (long)dx * dx * (1 - dy), xxdx = (dx * dx) << 1;
			long yyx, e, eyy, exx;
			// Arguments are passed as (y, x, sumy, sumx), which the V helpers read with swapped
			// parameter roles. This fills the centre column from y to sumy - y, plus its mirror
			// when sumx is odd.
			drawMirroredHalfV(source, surface, y, x, sumy, sumx);
			if ((dx & 1) == 1)
			{
				yyx = 0;
				e = xxy;
				eyy = yy;
				exx = xxy + yy;
			}
			else
			{
				long ee = yy / 2;
				e = ee + xxy;
				eyy = ee + yy;
				exx = ee + xxy + yy;
				yyx = -(yy % 1);
			}
			while (x < x2)
			{
				if (e <= yyx - eyy || e <= yyx - exx)
				{
					if (eyy < yyx - exx)
					{
						e += yy;
						x++;
						yy += yydy;
						eyy += yy;
						exx += yy;
					}
					else
					{
						y++;
						xxy += xxdx;
						x++;
						yy += yydy;
						e = exx + xxy;
						eyy = exx + yy;
						exx = exx + xxy + yy;
					}
					// One column pair per x step, each running from row y to its mirror row.
					drawMirroredPairV(source, surface, y, x, sumy, sumx);
				}
				else
				{
					eyy += xxy;
					y++;
					xxy += xxdx;
					e += xxy;
					exx += xxy;
					break;
				}
			}
			int halfy = sumy / 2;
			while (y < halfy)
			{
				if (e > yyx - exx)
				{
					eyy += xxy;
					y++;
					xxy += xxdx;
					e += xxy;
					exx += xxy;
				}
				else
				{
					y++;
					xxy += xxdx;
					x++;
					yy += yydy;
					e = exx + xxy;
					eyy = exx + yy;
					exx = exx + xxy + yy;
					// As in the wider case, only steps that change x draw, so each column is
					// filled once.
					drawMirroredPairV(source, surface, y, x, sumy, sumx);
				}
			}
		}
	}
	
	/**
	 * Draws the cubic Hermite curve from p1 to p2 with end tangents v1 and v2. It samples at
	 * intervals of 1/steps, where steps is the rounded straight distance between the ends, and
	 * scales the tangent terms by steps. The final line always ends at p2.
	 */
	public static final void drawHermiteCurve(ImageBuffer source, PaintSurface surface, Point p1, Point p2, Vector2D v1, Vector2D v2)
	{
		int dx = p1.x-p2.x, dy = p1.y-p2.y;
		// Example: p1 (0,0) and p2 (3,4) give steps 5, so samples are taken at u = 0.2, 0.4, 0.6
		// and 0.8. With steps 0 or 1 no sample is taken and a single line joins the ends.
		int steps = (int)(Math.sqrt(dx*dx+dy*dy)+0.5d);
		int x,y,x2,y2;
		x = p1.x;
		y = p1.y;
		x2 = 0;
		y2 = 0;
		for (int i = 1; i < steps; i++)
		{
			double u = (double)i / steps;
			double uu = u*u;
			double uuu = uu*u;
			// h0 to h3 are the Hermite basis functions: h0 and h1 weight the end points, h2 and h3
			// the tangents.
			double h0 = 1-3*uu+2*uuu;
			double h1 = 3*uu-2*uuu;
			double h2 = uuu-2*uu+u;
			double h3 = uuu-uu;
			x2 = (int)(h0*p1.x + h1*p2.x + ((h2*v1.dx+h3*v2.dx)*steps)+0.5d);
			y2 = (int)(h0*p1.y + h1*p2.y + ((h2*v1.dy+h3*v2.dy)*steps)+0.5d);
			// A sample exactly one pixel straight left, right, up or down from the current start
			// is not drawn and the start is kept, so the next line runs from the older point. Any
			// other move, including none, calls drawLine.
			if ((x != x2 || Math.abs(y-y2) != 1) && (y != y2 || Math.abs(x-x2) != 1))
			{
				drawLine(source, surface, x, y, x2, y2);
				x = x2;
				y = y2;
			}
		}
		drawLine(source, surface, x, y, p2.x, p2.y);
	}
}
