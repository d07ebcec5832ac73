package unnamed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

/** Draws pieces of go on a board. */
public final class PieceShapes extends DigitFont
{
	// Pre-calculated shapes for pieces
	private final Shape   outerCircle, innerCircle, ringShape;
	// Pre-calculated shapes for board pieces
	private final Shape cellShapes[] = new Shape[10];


	/** Initialize to a given piece size. */
	public PieceShapes(double pieceSize) {
		super(pieceSize, false);

		// Fill in shape of a cell
		buildCellShapes(pieceSize, true, true);
		setCellSize(pieceSize);

		// Precalc shapes for a piece
		outerCircle  = new Ellipse2D.Double (0,0,pieceSize,pieceSize);

		// Ring thickness is 1/60 of the piece: 30 pixels gives 0.5.
		double  ringWidth = pieceSize/60.0;
		Area     a = new Area(outerCircle);
		a.subtract(new Area(new Ellipse2D.Double(ringWidth,ringWidth,pieceSize-2*ringWidth,pieceSize-2*ringWidth)));
		ringShape    = a;
		// The white disc reaches halfway into the ring; the ring is painted after it, so no gap
		// shows between them.
		innerCircle  = new Ellipse2D.Double (ringWidth*0.5,ringWidth*0.5,pieceSize-ringWidth,pieceSize-ringWidth);
	}


	/** Draw a single piece. */
	public final void drawPiece(Graphics2D g2, int type) {
		// Types 0 and 1 are filled in the caller's current colour; other types are drawn white
		// with a black ring.
		if (type == 0 || type == 1) {
			g2.fill(outerCircle);
		} else {
			g2.setColor (Color.white);
			g2.fill(innerCircle);
			g2.setColor(Color.black);
			g2.fill(ringShape);
		}
	}


	/** Empty grid points are not drawn. */
	public final void drawEmpty(Graphics2D g2, int x, int y) {
	}


	/** Draw a board grid cell. */
	public final void drawCell(Graphics2D g2, BoardPoint bp, int size) {
		// Star points are 2 and 6 on a 9x9 board, and 3 and size-4 on larger boards, plus the
		// middle line when the size is odd: 3, 9 and 15 on 19x19. Boards under 9 get none.
		int cellIndex;

		// See if on a star point
		if (   (size==9  && (bp.x == 2 || bp.x  == 6)
												 && (bp.y == 2 || bp.y  == 6))
		     || (size > 9  && (bp.x == 3 || bp.x  == size-4 ||
		                                          (size&1)==1 && bp.x==size/2)
		                   &&(bp.y == 3 || bp.y  == size-4 ||
		                                          (size&1)==1 && bp.y==size/2)))
		  cellIndex = 9;
		else {

			// See where we are on a board
			int column;
			// The index is row*3 + column, 0 to 8 from NW to SE; 9 is the star point.
			if (bp.x == 0) column = 0;
			else if (bp.x==size-1) column = 2;
			else column = 1;

			if (bp.y==0) cellIndex = 0+column;
			else if (bp.y == size-1) cellIndex = 6+column;
			else cellIndex = 3+column;
		}

		// Draw it
		g2.fill(cellShapes[cellIndex]);
	}


	/** Fill in the cell shapes. */
	private void buildCellShapes(
	           double pieceSize, boolean withEdges, boolean thickGrid) {

		// Basic dimensions
		double gridWidth = pieceSize/30.0;
		double centre;
		// The constructor always passes withEdges true. Otherwise thin lines are centred on a
		// pixel centre, so a size of 25 gives 12.5.
		if ((withEdges) || gridWidth >= 1.0)
		  centre = pieceSize * 0.5;
		else
		  centre = Math.floor(pieceSize*0.5) + 0.5;

		double lineDist = 0.0, lineHeight = pieceSize, lineThick, lineLeft;
		int w, h;

		// Shapes: NW, N, NE, W, C, E, SW, S, SE
		for (h = 0; h < 3; h++) {
			// h is the column and w steps 0, 3, 6 for the row, so h+w matches drawCell's row*3 +
			// column.
			for (w = 0; w < 9; w+=3) {
				lineDist   = 0;
				lineHeight = pieceSize;
				lineThick  = gridWidth;
				// Edge lines are doubled: horizontal lines on the top and bottom rows, and
				// vertical lines in the outer columns.
				if (thickGrid && (w == 0 || w == 6)) lineThick *= 2.0;
				lineLeft = centre - lineThick*0.5;

				// In an edge column the line starts or stops at the centre, so nothing is drawn
				// beyond the board.
				if (h == 0) {
					lineDist   = lineLeft;
					lineHeight = pieceSize-lineLeft;
				} else if (h == 2) {
					lineHeight = lineLeft+lineThick;
				}
				Area a = new Area(new Rectangle2D.Double
				    (lineDist,lineLeft,lineHeight,lineThick));

				lineDist   = 0;
				lineHeight = pieceSize;
				lineThick  = gridWidth;
				if (thickGrid && (h == 0 || h == 2)) lineThick *= 2.0;
				lineLeft = centre - lineThick*0.5;
				if (w == 0) {
					lineDist   = lineLeft;
					lineHeight = pieceSize-lineLeft;
				} else if (w == 6) {
					lineHeight = lineLeft + lineThick;
				}
				a.add(new Area(new Rectangle2D.Double
				    (lineLeft,lineDist,lineThick,lineHeight)));
				cellShapes[h+w] = a;
			}
		}

		// Star point: a dot over the centre cross.
		Area starShape;
		// With a 30-pixel piece the grid width is 1 and the dot is about 4.57 pixels wide.
		double starSize = 4.571428571428571*gridWidth;
		double starOrigin = centre - starSize*0.5;
		starShape = new Area(
		              new Ellipse2D.Double(starOrigin, starOrigin, starSize, starSize) );
		// The star shape includes the centre cross, so star points always draw as interior cells.
		starShape.add((Area)cellShapes[4]);
		cellShapes[9] = starShape;
	}
}
