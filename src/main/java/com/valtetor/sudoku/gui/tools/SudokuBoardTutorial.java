/*
 * Custom Android view that draws a small Sudoku board whose cells and highlights change with a
 * tutorial step number, plus fixed chevron signs between chosen neighbouring cells. The
 * constructor builds all paints, applies styled colors and loads the step 1 board, so cells is set
 * before onMeasure divides the view into cell-sized units. onMeasure fixes the cell, text and
 * padding sizes that every draw helper reads, and onDraw layers backgrounds, step highlights,
 * values, notes and chevrons in that order. Touch and key handlers share selectedCell and
 * pressedCell with onDraw, and report selections and taps through two listener interfaces.
 */
package com.valtetor.sudoku.gui.tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.valtetor.sudoku.R;
import com.valtetor.sudoku.game.Cell;
import com.valtetor.sudoku.game.CellCollection;
import com.valtetor.sudoku.game.CellNote;
import com.valtetor.sudoku.game.SudokuGame;

public class SudokuBoardTutorial extends View {
    /**
     * Color of the chevron signs drawn between cells; the constructor fills it from the styled
     * attribute with black as fallback, and setGreaterThanSignColor changes it for the next draw.
     */
    int greaterThanSignColor = Color.BLACK;
    /**
     * Board being drawn; loadTutorialBoard or setCells replace it, and onMeasure, getCellAt,
     * selectCell and the note helpers all read its size, so it has to be non-null before the view
     * is measured.
     */
    private CellCollection cells;
    /**
     * Cell that receives key input and whose value drives same-number highlighting; null means no
     * selection, and moveSelection then starts from row 0, column 0.
     */
    private Cell selectedCell;
    /**
     * Cell under a finger or set by setSelectedCell; when it is empty and touch lines are on,
     * onDraw tints its whole row and column. ACTION_CANCEL and clearSelection reset it.
     */
    private Cell pressedCell;
    /**
     * Kept so reloadTypeface can load the board font again after construction.
     */
    private Context context;

    private Paint lineColor;
    private Paint sectorLineColor;

    private Paint textColor; // paint that draws the number of editable cells
    private Paint textColorNote; // paint that draws the notes
    private Paint textColorReadOnly; // paint that draws the number belongs to the board
    private Paint textColorHighlighted;// paint that draws the text when it matches the selected number
    private Paint backgroundColorSecondary; // paint to draw the cells background
    private Paint backgroundColorReadOnly; // paint that paints the background of read-only cells
    private Paint backgroundColorTouched; // paint which paints the background of touched cell
    private Paint backgroundColorSelected; // paint that paints the background of the occurrence of selected number
    private Paint wrongText; // paint that draws number if it's not valid
    private Paint wrongBackground; // paint that draw the background of a highlighted value that is not valid
    private Paint wrongNoteText; // paint that draw the note number if it already occurs in the row or column
    private Paint highlightedNoteText; // paint that draw the highlighted note same as the selected number
    private Paint highlightedWrongNoteText; // paint that draw the highlighted note same as the selected number
    // if it already occurs in the row or column
    private Paint highlightedWrongText; // paint that draws a highlighted number that is not valid
    private Paint gridPaint; // outline of each cell
    /**
     * Zero or less means none; a positive value also limits which cells a touch may press or
     * select.
     */
    private int highlightedNumber; // the selected single number whose occurrences are highlighted
    private OnCellSelectedListener cellSelectedListener;
    private OnCellTappedListener cellTappedListener;
    /**
     * Top-left corner of the grid in view pixels; onDraw sets both to the padding each frame
     * before the draw helpers read them.
     */
    private int originX;
    private int originY;
    private float cellWidth; // cells width
    private float cellHeight;// cells height
    private float verticalPadding; // draw space on top or bottom the number (crop space)
    private float horizontalPadding;// draw space on left or right side of the number (crop space)
    private float textWidth; // text width
    private float textHeight; // text height
    private float noteOffset; // offset of the Note from top
    private boolean readOnly = false;
    /**
     * Set in pixels by updateLineWidth during onMeasure; only the step 13 guide lines use it.
     */
    private int lineWidth; // width of the guide lines drawn in the tutorial
    private int textCenterX;
    private int textCenterY;
    /**
     * Starts at 1 so the constructor loads a board; loadTutorialBoard and drawTutorialHighlights
     * both switch on it.
     */
    private int tutorialStep = 1;
    /**
     * Display switches; setHighlightWrongVals sets the first and setLevelHighlight the other
     * three, each followed by a redraw.
     */
    private boolean highlightWrongVals = true;
    private boolean showTouchLines = true;
    private boolean highlightConflictingNotes = true;
    private boolean highlightSameNumber = true;
    /**
     * Optional; when set, value and note edits go through it instead of straight to the cell, and
     * touch handling reads its mode.
     */
    private SudokuGame game;

    /**
     * Builds every paint first because the color setters below write into them, then reads colors
     * from the SudokuBoard styleable set, and finally loads the step 1 board so the view can be
     * measured.
     */
    public SudokuBoardTutorial(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Guarantees that we get key events
        setFocusable(true);
        setFocusableInTouchMode(true);

        // Initialize paints
        lineColor = new Paint();
        sectorLineColor = new Paint();
        textColor = new Paint();
        gridPaint = new Paint();

        // Cell borders are drawn as outlines
        gridPaint.setStyle(Paint.Style.STROKE);

        textColorReadOnly = new Paint();
        textColorHighlighted = new Paint();
        highlightedWrongText = new Paint();
        highlightedWrongNoteText = new Paint();
        wrongText = new Paint();
        textColorNote = new Paint();
        wrongNoteText = new Paint();
        highlightedNoteText = new Paint();
        backgroundColorSecondary = new Paint();
        backgroundColorReadOnly = new Paint();
        backgroundColorTouched = new Paint();
        backgroundColorSelected = new Paint();
        wrongBackground = new Paint();

        // In layout-editor edit mode the font asset is skipped and text draws in the default
        // typeface.
        if (!isInEditMode()) {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), getFontAsset());

            textColor.setTypeface(typeface);
            textColorReadOnly.setTypeface(typeface);
            textColorHighlighted.setTypeface(typeface);
            highlightedWrongText.setTypeface(typeface);
            highlightedWrongNoteText.setTypeface(typeface);
            wrongText.setTypeface(typeface);
            textColorNote.setTypeface(typeface);
            wrongNoteText.setTypeface(typeface);
            highlightedNoteText.setTypeface(typeface);
        }

        // Anti-aliasing is set only on the text paints; fill paints keep the default.
        textColor.setAntiAlias(true);
        textColorReadOnly.setAntiAlias(true);
        textColorHighlighted.setAntiAlias(true);
        highlightedWrongText.setAntiAlias(true);
        highlightedWrongNoteText.setAntiAlias(true);
        wrongText.setAntiAlias(true);
        textColorNote.setAntiAlias(true);
        wrongNoteText.setAntiAlias(true);
        highlightedNoteText.setAntiAlias(true);

        // Error colors are fixed in code; no styled attribute overrides them.
        wrongNoteText.setColor(Color.RED);
        wrongText.setColor(Color.RED);
        highlightedWrongText.setColor(Color.WHITE);
        wrongBackground.setColor(Color.parseColor("#803232"));
        highlightedWrongNoteText.setColor(Color.WHITE);
        wrongBackground.setColor(Color.RED);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SudokuBoard);

        // Each getColor falls back to the given color when the attribute is absent from the layout
        // or style.
        setTextColor(a.getColor(R.styleable.SudokuBoard_sudoku_textColor, Color.BLACK));
        setTextColorReadOnly(a.getColor(R.styleable.SudokuBoard_sudoku_textColorReadOnly, Color.BLACK));
        setTextColorHighlighted(a.getColor(R.styleable.SudokuBoard_sudoku_textColorHighlighted, Color.WHITE));
        setTextColorNote(a.getColor(R.styleable.SudokuBoard_sudoku_textColorNote, Color.BLACK));
        setBackgroundColorSecondary(a.getColor(R.styleable.SudokuBoard_sudoku_bgColor, Color.TRANSPARENT));
        setBackgroundColorReadOnly(a.getColor(R.styleable.SudokuBoard_sudoku_bgColorReadOnly, Color.TRANSPARENT));
        setBackgroundColorTouched(a.getColor(R.styleable.SudokuBoard_sudoku_bgColorHighlighted, Color.rgb(50, 50, 255)));
        setBackgroundColorSelected(a.getColor(R.styleable.SudokuBoard_sudoku_bgColorSelected, Color.YELLOW));
        setGreaterThanSignColor(a.getColor(R.styleable.SudokuBoard_sudoku_greaterThanSignColor, Color.BLACK));

        // Returns the TypedArray to the framework, so nothing may be read from a after this line.
        a.recycle();

        // Set default Tutorial cells collection
        this.loadTutorialBoard();
    }

    private enum ArrowDirection {
        UP, DOWN, LEFT, RIGHT
    }

    /**
     * Path shared by the constructor and reloadTypeface, so both load the same font.
     */
    private String getFontAsset() {
        return "fonts/board.ttf";
    }

    /*
     * Update line width depends on the size of the view
     */
    private void updateLineWidth(int width, int height) {

        // The smaller dimension sets the width, and converting to dp keeps the threshold
        // device-independent. Example: 400 px at density 2 is 200 dp, above 150, so 3 dp gives 6
        // px; 250 px at density 2 is 125 dp, so 2 dp gives 4 px.
        int boardSize = Math.min(width, height);
        float density = getContext().getResources().getDisplayMetrics().density;
        float boardDp = boardSize / density;
        float lineWidthDp = boardDp > 150 ? 3 : 2;

        // The cast truncates, so 3 dp at density 1.5 gives 4 px rather than 4.5.
        lineWidth = (int) (lineWidthDp * density);
    }

    /*
     * Responsible for drawing the background fill color of a cell on the board
     */
    private void drawCellRect(Canvas canvas, int row, int column, Paint paint) {
        // Only the cell corner is rounded to whole pixels; the insets then shrink the rectangle on
        // each side. With 100 px cells and origin 0, row 1, column 2 starts at 200,100 and fills
        // from 203.5,103.5 to 296.5,196.5.
        float left = Math.round(originX + column * cellWidth);
        float top = Math.round(originY + row * cellHeight);
        // If we are running on Lollipop, don't draw square corners
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Radius is 8% of the cell width, 8 px for a 100 px cell.
            float radius = Math.round(cellWidth * 0.08f);

            canvas.drawRoundRect(left + horizontalPadding, top + verticalPadding,
                    left + cellWidth - horizontalPadding, top + cellHeight - verticalPadding, radius, radius, paint);
            // Compatibility : Draw square corner
        } else {
            canvas.drawRect(left + horizontalPadding, top + verticalPadding, left + cellWidth - horizontalPadding,
                    top + cellHeight - verticalPadding, paint);
        }
    }

    /*
     * Responsible for drawing the background fill color of a note cell on the
     * board
     */
    private void drawNoteRect(Canvas canvas, int row, int column, int noteRow, int noteBlockColumn, int[] noteSize,
                              Paint paint) {
        // noteSize holds grid rows, grid columns, slot height and slot width at indexes 0 to 3, as
        // getNoteSize builds it. The slot is offset from the padded cell corner by whole slot
        // widths and heights: with 47 px slots, noteRow 1 and noteBlockColumn 0 in cell 0,0 start
        // at 3.5,50.5.
        float left = originX + column * cellWidth + horizontalPadding + noteBlockColumn * noteSize[3];

        float top = originY + row * cellHeight + verticalPadding + noteRow * noteSize[2];

        // If we are running on Lollipop, don't draw square corners
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Same radius as a full cell, so a note slot's corners match its cell's.
            float radius = Math.round(cellWidth * 0.08f);

            canvas.drawRoundRect(left, top, left + noteSize[3], top + noteSize[2], radius, radius, paint);
            // Compatibility : Draw square corner
        } else {
            canvas.drawRect(left, top, left + noteSize[3], top + noteSize[2], paint);
        }
    }

    /*
     * Responsible for drawing the cell value/text on the board
     */
    private void drawCellText(Canvas canvas, String text, int row, int column, Paint paint) {
        // Corner of the padded text box inside the cell, rounded to whole pixels.
        float left = Math.round(originX + column * cellWidth + horizontalPadding);
        float top = Math.round(originY + row * cellHeight + verticalPadding);

        if ((text != "") && (text != " ")) {

            // Centers the text inside textWidth: a glyph measuring 40 px in a 93 px box gets an
            // offset of 26 after truncation.
            int center = (int) ((textWidth - paint.measureText(text)) / 2.0f);
            float x = left + center;

            // The baseline sits half the text size above the bottom of textHeight, then moves down
            // by the descent; with textHeight 93 and text size 69.75 the first part truncates to
            // 58 before the descent is added.
            float baseline = (int) (textHeight - paint.getTextSize() / 2.0f) + paint.descent();
            float y = top + baseline;
            canvas.drawText(text, x, y, paint);
        }
    }

    /*
     * Draws a chevron (greater-than sign) starting at x/y; rotate makes it point
     * horizontally, flip makes it point right or down
     */
    private void drawCorner(Canvas canvas, int x, int y, int cellSize, int arrowLength, boolean rotate,
                            boolean flip, Paint paint) {
        // The four points form a notched chevron: start, out to the tip, back to the end, in to a
        // middle point half the arrow length out, then closed. Unrotated with flip, x 10, y 95,
        // cellSize 75 and arrowLength 20 give start 10,95, tip 47,115, end 85,95 and middle
        // 47,105, a downward chevron 10 px thick at its center.
        int tipX;
        int tipY;
        int middleX;
        int middleY;
        // Rotated chevrons span cellSize vertically and point left or right; unrotated ones span
        // it horizontally and point up or down. Without flip the tip lies toward smaller
        // coordinates.
        if (rotate) {
            tipX = flip ? x + arrowLength : x - arrowLength;
            middleX = flip ? x + arrowLength / 2 : x - arrowLength / 2;
            tipY = y + cellSize / 2;
            middleY = tipY;
        } else {
            middleX = x + cellSize / 2;
            tipY = flip ? y + arrowLength : y - arrowLength;
            middleY = flip ? y + arrowLength / 2 : y - arrowLength / 2;
            tipX = middleX;
        }

        Point startPoint = new Point(x, y);
        Point tipPoint = new Point(tipX, tipY);
        Point endPoint = rotate ? new Point(x, y + cellSize) : new Point(x + cellSize, y);
        Point middlePoint = new Point(middleX, middleY);

        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(startPoint.x, startPoint.y);
        path.lineTo(tipPoint.x, tipPoint.y);
        path.lineTo(endPoint.x, endPoint.y);
        path.lineTo(middlePoint.x, middlePoint.y);
        path.close();

        canvas.drawPath(path, paint);
    }

    /*
     * Tutorial step visual highlights
     */
    private void drawTutorialHighlights(Canvas canvas) {
        // Each step fills fixed cells with indexes up to 3: the touched color marks the cell in
        // focus and the selected color marks related cells. Steps below 5 and above 16 draw
        // nothing. onDraw calls this after the base fills and before the values, so digits stay on
        // top.
        switch (this.tutorialStep) {
            case 5:
                this.drawCellRect(canvas, 0, 2, this.backgroundColorTouched);
                this.drawCellRect(canvas, 0, 3, this.backgroundColorSelected);

                break;
            case 6:
                this.drawCellRect(canvas, 0, 0, this.backgroundColorTouched);
                this.drawCellRect(canvas, 0, 1, this.backgroundColorSelected);
                this.drawCellRect(canvas, 0, 2, this.backgroundColorSelected);
                this.drawCellRect(canvas, 0, 3, this.backgroundColorSelected);

                this.drawCellRect(canvas, 1, 0, this.backgroundColorSelected);
                this.drawCellRect(canvas, 2, 0, this.backgroundColorSelected);
                this.drawCellRect(canvas, 3, 0, this.backgroundColorSelected);

                break;
            case 7:
                this.drawCellRect(canvas, 0, 0, this.backgroundColorSelected);
                this.drawCellRect(canvas, 0, 1, this.backgroundColorTouched);
                this.drawCellRect(canvas, 0, 2, this.backgroundColorSelected);
                this.drawCellRect(canvas, 0, 3, this.backgroundColorSelected);

                break;
            case 8:
                this.drawCellRect(canvas, 2, 0, this.backgroundColorTouched);
                this.drawCellRect(canvas, 0, 0, this.backgroundColorSelected);
                this.drawCellRect(canvas, 1, 0, this.backgroundColorSelected);
                this.drawCellRect(canvas, 3, 0, this.backgroundColorSelected);

                break;
            case 9:
                this.drawCellRect(canvas, 3, 1, this.backgroundColorTouched);

                break;
            case 10:
                this.drawCellRect(canvas, 2, 1, this.backgroundColorTouched);

                break;
            case 11:
                this.drawCellRect(canvas, 2, 2, this.backgroundColorTouched);

                break;
            case 12:
                this.drawCellRect(canvas, 1, 2, this.backgroundColorTouched);

                break;
            case 13:
                this.drawCellRect(canvas, 3, 1, this.backgroundColorSelected);
                this.drawCellRect(canvas, 1, 3, this.backgroundColorTouched);
                // Guides run through the middle of row 3 and of column 1, crossing at the cell
                // this step fills with the selected color. An odd width puts its extra pixel below
                // or right of the center: width 5 gives 2 on one side and 3 on the other.
                int halfLineWidth = lineWidth / 2;
                int remainingLineWidth = halfLineWidth + lineWidth % 2;

                // Draw horizontal line from left to right
                int horizontalLineLeft = Math.round(cellWidth * 0) + originX;
                int horizontalLineRight = Math.round(cellWidth * 4) - halfLineWidth;
                // Three rows plus half a cell puts the center in the middle of row 3; with 100 px
                // cells and origin 0 that is y 350, so a 6 px line covers 347 to 353.
                int horizontalLineY = Math.round(cellHeight * 3) + originY + Math.round((int) (cellHeight * 0.5));

                canvas.drawRect(horizontalLineLeft, horizontalLineY - halfLineWidth, horizontalLineRight,
                        horizontalLineY + remainingLineWidth, this.backgroundColorSelected);

                // Draw vertical line from top to bottom
                int verticalLineTop = Math.round(cellHeight * 0) + originY;
                int verticalLineBottom = Math.round(cellHeight * 4) - halfLineWidth;
                // Same rule for the vertical guide: with 100 px cells and origin 0 its center is x
                // 150, the middle of column 1.
                int verticalLineX = Math.round(cellWidth * 1) + originX + Math.round((int) (cellWidth * 0.5));

                canvas.drawRect(verticalLineX - halfLineWidth, verticalLineTop, verticalLineX + remainingLineWidth,
                        verticalLineBottom, this.backgroundColorSelected);

                break;
            case 14:
                this.drawCellRect(canvas, 1, 1, this.backgroundColorTouched);
                this.drawCellRect(canvas, 1, 0, this.backgroundColorSelected);
                this.drawCellRect(canvas, 1, 2, this.backgroundColorSelected);
                this.drawCellRect(canvas, 1, 3, this.backgroundColorSelected);

                this.drawCellRect(canvas, 0, 1, this.backgroundColorSelected);
                this.drawCellRect(canvas, 2, 1, this.backgroundColorSelected);
                this.drawCellRect(canvas, 3, 1, this.backgroundColorSelected);

                break;
            case 15:
                this.drawCellRect(canvas, 3, 2, this.backgroundColorTouched);
                this.drawCellRect(canvas, 0, 2, this.backgroundColorSelected);
                this.drawCellRect(canvas, 1, 2, this.backgroundColorSelected);
                this.drawCellRect(canvas, 2, 2, this.backgroundColorSelected);

                break;
            case 16:
                this.drawCellRect(canvas, 3, 3, this.backgroundColorTouched);
                this.drawCellRect(canvas, 3, 0, this.backgroundColorSelected);
                this.drawCellRect(canvas, 3, 1, this.backgroundColorSelected);
                this.drawCellRect(canvas, 3, 2, this.backgroundColorSelected);

                this.drawCellRect(canvas, 0, 3, this.backgroundColorSelected);
                this.drawCellRect(canvas, 1, 3, this.backgroundColorSelected);
                this.drawCellRect(canvas, 2, 3, this.backgroundColorSelected);

                break;
            default:
                break;
        }
    }

    /*
     * Return the note grid (rows, columns) and the size of a single note
     * (height, width)
     */
    private int[] getNoteSize() {
        // Indexes 0 and 1 are the note grid's rows and columns chosen by board size; indexes 2 and
        // 3 divide the text box by them. With a 93 px text box on a size 4 board, the 2 by 2 grid
        // gives 47 px slots, since 46.5 rounds up.
        int[] result = new int[4];
        switch (cells.getSize()) {
            case 4:
                result[0] = 2;
                result[1] = 2;
                break;
            case 6:
                result[0] = 2;
                result[1] = 3;
                break;
            // Any other size, including 5 and 9, uses a 3 by 3 grid.
            default:
                result[0] = 3;
                result[1] = 3;
        }
        // calculate width and height of note-selection button
        result[2] = Math.round(textHeight / (float) result[0]);
        result[3] = Math.round(textWidth / (float) result[1]);
        return result;
    }

    /*
     * Return the cell object that is placed on x that is = to actual x pixel
     * and y is = to actual y pixel
     */
    private Cell getCellAt(int x, int y) {
        // Removes the padding and divides by the cell size: with no padding and 100 px cells, a
        // touch at 250,130 becomes column 2, row 1, and the lookup takes row first.
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int cellX = (int) ((x - paddingLeft) / cellWidth);
        int cellY = (int) ((y - paddingTop) / cellHeight);

        // Validation
        if (cellX < 0 || cellX >= cells.getSize() ||
                cellY < 0 || cellY >= cells.getSize()) {
            return null; // outside of grid.
        }

        // Get target cell position object
        return cells.getCell(cellY, cellX);
    }

    /*
     * Return row/column location of a note number inside the cell
     */
    private int[] getNotePosition(int number, int[] noteSize) {
        // Result is row then column within the grid getNoteSize builds. In the size 5 case a
        // number outside 1 to 5 leaves both at 0.
        int[] result = new int[2];
        switch (this.cells.getSize()) {
            case 5:
                // Size 5 puts its five notes on the corners and center of the 3 by 3 grid, like
                // dice pips.
                if (number == 1) {
                    result[0] = 0;
                    result[1] = 0;
                } else if (number == 2) {
                    result[0] = 0;
                    result[1] = 2;
                } else if (number == 3) {
                    result[0] = 1;
                    result[1] = 1;
                } else if (number == 4) {
                    result[0] = 2;
                    result[1] = 0;
                } else if (number == 5) {
                    result[0] = 2;
                    result[1] = 2;
                }
                break;
            case 6:
                // Size 6 fills two rows of three: number 5 lands at row 1, column 1.
                if (number >= 1 && number <= 3) {
                    result[0] = 0;
                    result[1] = number - 1;
                } else {
                    result[0] = 1;
                    result[1] = number - 4;
                }
                break;
            default:
                // Row-major fill: on a 2 by 2 grid number 3 gives row 1, column 0; on a 3 by 3
                // grid number 7 gives row 2, column 0.
                result[0] = (number - 1) / noteSize[0];
                result[1] = (number - 1) % noteSize[1];
        }

        return result;
    }

    /*
     * Check the availability of number in the row and column
     * Returns TRUE if this number does not occur in them
     */
    private boolean isValueUnique(int rowIndex, int columnIndex, int number) {
        // One loop walks the row and the column together and returns at the first match. The cell
        // itself is checked too, which does not matter for notes, since onDraw only calls this for
        // a cell whose value is 0 and with a nonzero note number.
        for (int index = 0; index < this.cells.getSize(); index++) {
            Cell checkCell = this.cells.getCell(rowIndex, index);
            if (checkCell.getValue() == number) {
                return false; // number occurs on the current row (rowIndex) exit
            }
            checkCell = this.cells.getCell(index, columnIndex);
            if (checkCell.getValue() == number) {
                return false; // same for column
            }
        }

        return true;
    }

    /**
     * Replaces cells with a fixed serialized board for the current step; steps 1 and 5 share one
     * board. Steps 2 to 4 and any step outside 1 to 17 keep whatever board is loaded. The
     * collection is assigned directly, without the change listener setCells attaches, so callers
     * redraw on their own, as setTutorialStep does.
     */
    private void loadTutorialBoard() {
        switch (this.tutorialStep) {
            case 1:
            case 5:
                this.cells = CellCollection.deserialize("4\n" +
                        "0|-|1|0|-|1|0|-|1|2|-|0|" +
                        "2|-|0|0|-|1|0|-|1|0|-|1|" +
                        "0|-|1|0|-|1|0|-|1|4|-|0|" +
                        "4|-|0|0|-|1|0|-|1|0|-|1|");
                break;
            case 6:
                this.cells = CellCollection.deserialize("4\n" +
                        "0|-|1|0|-|1|1|-|1|2|-|0|" +
                        "2|-|0|0|-|1|0|-|1|0|-|1|" +
                        "0|-|1|0|-|1|0|-|1|4|-|0|" +
                        "4|-|0|0|-|1|0|-|1|0|-|1|");
                break;
            case 7:
                this.cells = CellCollection.deserialize("4\n" +
                        "3|-|1|0|-|1|1|-|1|2|-|0|" +
                        "2|-|0|0|-|1|0|-|1|0|-|1|" +
                        "0|-|1|0|-|1|0|-|1|4|-|0|" +
                        "4|-|0|0|-|1|0|-|1|0|-|1|");
                break;
            case 8:
                this.cells = CellCollection.deserialize("4\n" +
                        "3|-|1|4|-|1|1|-|1|2|-|0|" +
                        "2|-|0|0|-|1|0|-|1|0|-|1|" +
                        "0|-|1|0|-|1|0|-|1|4|-|0|" +
                        "4|-|0|0|-|1|0|-|1|0|-|1|");
                break;
            case 9:
                this.cells = CellCollection.deserialize("4\n" +
                        "3|-|1|4|-|1|1|-|1|2|-|0|" +
                        "2|-|0|0|-|1|0|-|1|0|-|1|" +
                        "1|-|1|0|-|1|0|-|1|4|-|0|" +
                        "4|-|0|0|-|1|0|-|1|0|-|1|");
                break;
            case 10:
                this.cells = CellCollection.deserialize("4\n" +
                        "3|-|1|4|-|1|1|-|1|2|-|0|" +
                        "2|-|0|0|-|1|0|-|1|0|-|1|" +
                        "1|-|1|0|-|1|0|-|1|4|-|0|" +
                        "4|-|0|1|-|1|0|-|1|0|-|1|");
                break;
            case 11:
                this.cells = CellCollection.deserialize("4\n" +
                        "3|-|1|4|-|1|1|-|1|2|-|0|" +
                        "2|-|0|0|-|1|0|-|1|0|-|1|" +
                        "1|-|1|2|-|1|0|-|1|4|-|0|" +
                        "4|-|0|1|-|1|0|-|1|0|-|1|");
                break;
            case 12:
                this.cells = CellCollection.deserialize("4\n" +
                        "3|-|1|4|-|1|1|-|1|2|-|0|" +
                        "2|-|0|0|-|1|0|-|1|0|-|1|" +
                        "1|-|1|2|-|1|3|-|1|4|-|0|" +
                        "4|-|0|1|-|1|0|-|1|0|-|1|");
                break;
            case 13:
                this.cells = CellCollection.deserialize("4\n" +
                        "3|-|1|4|-|1|1|-|1|2|-|0|" +
                        "2|-|0|0|-|1|4|-|1|0|-|1|" +
                        "1|-|1|2|-|1|3|-|1|4|-|0|" +
                        "4|-|0|1|-|1|0|-|1|0|-|1|");
                break;
            case 14:
                this.cells = CellCollection.deserialize("4\n" +
                        "3|-|1|4|-|1|1|-|1|2|-|0|" +
                        "2|-|0|0|-|1|4|-|1|1|-|1|" +
                        "1|-|1|2|-|1|3|-|1|4|-|0|" +
                        "4|-|0|1|-|1|0|-|1|0|-|1|");
                break;
            case 15:
                this.cells = CellCollection.deserialize("4\n" +
                        "3|-|1|4|-|1|1|-|1|2|-|0|" +
                        "2|-|0|3|-|1|4|-|1|1|-|1|" +
                        "1|-|1|2|-|1|3|-|1|4|-|0|" +
                        "4|-|0|1|-|1|0|-|1|0|-|1|");
                break;
            case 16:
                this.cells = CellCollection.deserialize("4\n" +
                        "3|-|1|4|-|1|1|-|1|2|-|0|" +
                        "2|-|0|3|-|1|4|-|1|1|-|1|" +
                        "1|-|1|2|-|1|3|-|1|4|-|0|" +
                        "4|-|0|1|-|1|2|-|1|0|-|1|");
                break;
            case 17:
                this.cells = CellCollection.deserialize("4\n" +
                        "3|-|1|4|-|1|1|-|1|2|-|0|" +
                        "2|-|0|3|-|1|4|-|1|1|-|1|" +
                        "1|-|1|2|-|1|3|-|1|4|-|0|" +
                        "4|-|0|1|-|1|2|-|1|3|-|1|");
                break;
            default:
                break;
        }
    }

    /*
     * Move the selection using arrow buttons
     */
    private boolean moveSelection(int columnOffset, int rowOffset) {
        // Offsets apply to the selected cell; with no selection both indexes stay 0, so any arrow
        // press selects the top-left cell. An off-grid target makes selectCell return false and
        // keeps the old selection, which moveToNextCell uses to detect a row end.
        int rowIndex = 0;
        int columnIndex = 0;
        // validation
        if (this.selectedCell != null) {
            rowIndex = this.selectedCell.getRowIndex() + rowOffset;
            columnIndex = this.selectedCell.getColumnIndex() + columnOffset;
        }

        // Select final cell location via row/column
        return selectCell(rowIndex, columnIndex);

    }

    /**
     * Repeats the constructor's font loading for the same nine text paints, also skipped in edit
     * mode; setGame calls it.
     */
    private void reloadTypeface() {
        if (!isInEditMode()) {
            if (context != null) {
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), getFontAsset());

                textColor.setTypeface(typeface);
                textColorReadOnly.setTypeface(typeface);
                textColorHighlighted.setTypeface(typeface);
                highlightedWrongText.setTypeface(typeface);
                highlightedWrongNoteText.setTypeface(typeface);
                wrongText.setTypeface(typeface);
                textColorNote.setTypeface(typeface);
                wrongNoteText.setTypeface(typeface);
                highlightedNoteText.setTypeface(typeface);
            }
        }
    }

    /*
     * Sets the note of an editable cell, through the game when there is one
     */
    private void addNote(Cell selectedCell, CellNote note) {
        // A null or non-editable cell leaves everything unchanged, so key presses on given cells
        // do nothing.
        if (selectedCell != null && selectedCell.isEditable()) {
            if (this.game != null) {
                this.game.setCellNote(selectedCell, note);
            } else {
                selectedCell.setNote(note);
            }
        }
    }

    /*
     * Sets the value of an editable cell, through the game when there is one
     */
    private void setCellValue(Cell selectedCell, int cellValue) {
        // A null or non-editable cell is ignored; a value of 0 clears the cell, which onKeyDown
        // sends for the 0, space and delete keys.
        if (selectedCell != null && selectedCell.isEditable()) {
            if (this.game != null) {
                this.game.setCellValue(selectedCell, cellValue);
            } else {
                selectedCell.setValue(cellValue);
            }
        }
    }

    /**
     * Drops both the keyboard selection and the touch highlight without notifying listeners;
     * invalidate has to run on the UI thread, so this does too.
     */
    public void clearSelection() {
        this.selectedCell = null;
        this.pressedCell = null;
        this.invalidate();
    }

    /**
     * Advances in reading order and wraps: on a 4 by 4 board, row 1, column 3 goes to row 2,
     * column 0, and row 3, column 3 goes back to row 0, column 0. The fallback runs only when
     * moveSelection failed, which needs an existing selection, so selectedCell is non-null there.
     */
    public void moveToNextCell() {
        // first try to move horizontally
        if (!moveSelection(1, 0)) {
            // if we reached a line end then try a line lower
            if (!selectCell(this.selectedCell.getRowIndex() + 1, 0)) {
                // if we reached end then select the first cell
                selectCell(0, 0);
            }

        }
        this.postInvalidate();
    }

    /*
     * Select the cell in this position
     */
    public boolean selectCell(int rowIndex, int columnIndex) {
        // Out-of-range indexes return false with no change and no notification.
        if (columnIndex < 0 || columnIndex >= this.cells.getSize() || rowIndex < 0 || rowIndex >= this.cells.getSize()) {
            return false;
        }

        // select defined cell
        this.selectedCell = this.cells.getCell(rowIndex, columnIndex);
        // Listeners hear the new selection before the redraw is queued; unlike a touch, no tap is
        // reported.
        this.notifyCellSelected(this.selectedCell);
        this.postInvalidate();
        return true;
    }

    /**
     * Does nothing until setOnCellSelectedListener supplies a listener; setSelectedCell can pass
     * null here.
     */
    protected void notifyCellSelected(Cell activeCell) {
        if (this.cellSelectedListener != null) {
            this.cellSelectedListener.onCellSelected(activeCell);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until a board exists.
        if (this.cells != null) {
            int paddingLeft = this.getPaddingLeft();
            int paddingTop = this.getPaddingTop();
            // Cell fills, notes and guides are drawn from the padded origin.
            originX = paddingLeft;
            originY = paddingTop;

            // Read-only background is drawn only when it has a color
            boolean bgColorReadOnly = backgroundColorReadOnly.getColor() != Color.TRANSPARENT;
            float textBottom = textColor.ascent() + textColor.descent();
            float noteTextBottom = textColorNote.ascent() + textColorNote.descent();
            // Note grid and slot size are computed once per frame and shared by every cell's
            // notes.
            int[] noteSize = this.getNoteSize();

            // Draw cells background
            for (int row = 0; row < this.cells.getSize(); row++) {

                for (int column = 0; column < this.cells.getSize(); column++) {
                    // Draw the background and border for the current cell...
                    this.drawCellRect(canvas, row, column, this.backgroundColorSecondary);
                    // Same rectangle drawn again with gridPaint, whose STROKE style turns it into
                    // the cell outline over the fill.
                    this.drawCellRect(canvas, row, column, this.gridPaint);
                }
            }

            // Touch lines show only while the pressed cell is empty; each pass tints one cell of
            // its column and one of its row, so the pressed cell itself is painted twice.
            if (this.showTouchLines && this.pressedCell != null &&
                    this.pressedCell.getValue() == 0) {
                for (int i = 0; i < this.cells.getSize(); i++) {
                    // Draw highlight background...
                    this.drawCellRect(canvas, i, this.pressedCell.getColumnIndex(), this.backgroundColorTouched);
                    this.drawCellRect(canvas, this.pressedCell.getRowIndex(), i, this.backgroundColorTouched);
                }
            }

            // Draw the highlights of the current tutorial step
            this.drawTutorialHighlights(canvas);

            // Draw the cell values...
            for (int row = 0; row < this.cells.getSize(); row++) {

                for (int column = 0; column < this.cells.getSize(); column++) {
                    // cellLeft and cellTop repeat drawCellRect's rounded cell corner and are used
                    // below to place notes.
                    Cell currentCell = this.cells.getCell(row, column);
                    int cellLeft = Math.round(paddingLeft + column * this.cellWidth);
                    int cellTop = Math.round(paddingTop + row * this.cellHeight);

                    // Draw background for read only cells
                    if (!currentCell.isEditable() && bgColorReadOnly && this.backgroundColorReadOnly.getColor() != Color.TRANSPARENT) {
                        // Given cells get this fill after the step highlights, so a
                        // non-transparent read-only color covers a tutorial highlight under a
                        // given cell.
                        this.drawCellRect(canvas, row, column, this.backgroundColorReadOnly);
                    }

                    // Draw cell value/text
                    int cellValue = currentCell.getValue();

                    if (cellValue != 0) {
                        // Copies of the base paints, so the shared ones are not changed here; a
                        // highlight or error branch may swap in a shared paint instead.
                        Paint usePaint = currentCell.isEditable() ? new Paint(this.textColor) :
                                new Paint(this.textColorReadOnly);

                        // Check Highlight same value
                        if ((this.selectedCell != null && this.highlightSameNumber &&
                                this.selectedCell.getValue() == cellValue) || (this.highlightSameNumber &&
                                this.highlightedNumber > 0 && this.highlightedNumber ==
                                cellValue)) {
                            // Reached when the value matches the selected cell's value or the
                            // single highlighted number; an empty selected cell matches nothing
                            // because cellValue is nonzero here. Invalid values get the error
                            // background and text when wrong values are highlighted, others the
                            // selected pair.
                            if (this.highlightWrongVals && !currentCell.isValid()) {
                                this.drawCellRect(canvas, row, column, this.wrongBackground);
                                usePaint = this.highlightedWrongText;
                            } else {
                                this.drawCellRect(canvas, row, column, this.backgroundColorSelected);
                                usePaint = this.textColorHighlighted;
                            }

                        } else if (this.highlightWrongVals && !currentCell.isValid()) {
                            // Unhighlighted invalid values change only the text color, not the
                            // background.
                            usePaint = this.wrongText;
                        }

                        this.drawCellText(canvas, String.valueOf(cellValue), row, column, usePaint);
                        // draw notes
                    } else if (!currentCell.getNote().isEmpty()) {
                        CellNote draftNotes = currentCell.getNote();

                        // Each noted number is drawn in its own slot from getNotePosition, with
                        // the paint chosen per number.
                        for (Integer noteValue : draftNotes.getNotedNumbers()) {
                            int[] position = this.getNotePosition(noteValue, noteSize);
                            Paint usePaint = this.textColorNote;
                            boolean noteConflicts = false;

                            // noteConflicts becomes true here when the note already occurs in its
                            // row or column. The branches below use it to choose the wrong-note
                            // paints.
                            if (this.highlightConflictingNotes && !this.isValueUnique(row, column, noteValue)) {
                                usePaint = this.wrongNoteText;
                                noteConflicts = true;
                            }

                            // Same matching rule as for values; the slot background is drawn
                            // before the digit, so the digit stays visible on it.
                            if ((this.selectedCell != null && this.highlightSameNumber && this.selectedCell.getValue() == noteValue) || (this.highlightSameNumber && this.highlightedNumber > 0 && this.highlightedNumber == noteValue)) {
                                if (!noteConflicts) {
                                    this.drawNoteRect(canvas, row, column, position[0], position[1], noteSize, this.backgroundColorSelected);
                                } else {
                                    this.drawNoteRect(canvas, row, column, position[0], position[1], noteSize, this.wrongBackground);
                                }
                                if (!noteConflicts) {
                                    usePaint = this.highlightedNoteText;
                                } else {
                                    usePaint = this.highlightedWrongNoteText;
                                }
                            }

                            // Horizontal position: padded cell left, plus whole slots, plus half
                            // of the slot width left over after the digit's measured width.
                            float left = (((float) cellLeft + this.horizontalPadding) + ((float) (position[1] * noteSize[3]))) + (((float) noteSize[3] - usePaint.measureText(Integer.toString(noteValue))) / 2.0f);
                            // Vertical position: padded cell top plus noteOffset plus whole slots,
                            // plus half the spare height above the text size, minus ascent, which
                            // is negative and so moves the baseline down. With 47 px slots and 31
                            // px text the spare half is 8 px.
                            float top = ((((float) cellTop + this.verticalPadding) + this.noteOffset) + ((float) (position[0] * noteSize[2]))) + ((((float) noteSize[2] - usePaint.getTextSize()) / 2.0f) - usePaint.ascent());

                            canvas.drawText(Integer.toString(noteValue), left, top, usePaint);

                        }

                    }
                }
            }

            // Built every frame from greaterThanSignColor, so a color change shows on the next
            // draw.
            Paint greaterThanSignPaint = new Paint();
            greaterThanSignPaint.setAntiAlias(true);
            greaterThanSignPaint.setColor(greaterThanSignColor);

            // Draw greater than signs between cells
            // Each group of four digits is row1, column1, row2, column2 of two adjacent cells
            String hintPositions = "0302222112222131";
            // With 100 px cells this gives a 75 px wide chevron, a 13 px margin on each side (12.5
            // rounds up), a 20 px arrow depth and a 10 px offset that centers the chevron on the
            // shared edge.
            int hintTriangleLength = Math.round(this.cellWidth * 0.75f);
            int hintPadding = Math.round((this.cellWidth - hintTriangleLength) / 2.0f);
            int hintArrowLength = Math.round(this.cellWidth * 0.2f);
            int hintOffset = Math.round(hintArrowLength / 2);

            // The bound of 16 covers four groups of four digits; a group such as 1020 would name
            // row 1, column 0 and row 2, column 0.
            for (int index = 0; index < 16; index += 4) {
                int row1 = Integer.parseInt(hintPositions.substring(index, index + 1));
                int column1 = Integer.parseInt(hintPositions.substring(index + 1, index + 2));
                int row2 = Integer.parseInt(hintPositions.substring(index + 2, index + 3));
                int column2 = Integer.parseInt(hintPositions.substring(index + 3, index + 4));

                // Vertical pairs: the chevron spans the first cell's width on the edge between the
                // two rows, pointing down when the first cell is above and up otherwise, so the
                // tip always faces the second cell.
                if (row1 < row2) {
                    int left = paddingLeft + Math.round(column1 * this.cellWidth) + hintPadding;
                    int top = paddingTop + Math.round(row1 * this.cellHeight + this.cellHeight) - hintOffset;

                    this.drawCorner(canvas, left, top, hintTriangleLength, hintArrowLength, false, true, greaterThanSignPaint);
                } else if (row1 > row2) {
                    int left = paddingLeft + Math.round(column1 * this.cellWidth) + hintPadding;
                    int top = paddingTop + Math.round(row1 * this.cellHeight) + hintOffset;

                    this.drawCorner(canvas, left, top, hintTriangleLength, hintArrowLength, false, false, greaterThanSignPaint);
                } else if (column1 < column2) {
                    // Horizontal pairs use the rotated chevron on the edge between the columns,
                    // tip facing the second cell. A group naming the same cell twice draws
                    // nothing.
                    int left = paddingLeft + Math.round(column1 * this.cellWidth + 1 * this.cellWidth) - hintOffset;
                    int top = paddingTop + Math.round(row1 * this.cellHeight) + hintPadding;

                    this.drawCorner(canvas, left, top, hintTriangleLength, hintArrowLength, true, true, greaterThanSignPaint);
                } else if (column1 > column2) {
                    int left = paddingLeft + Math.round(column1 * this.cellWidth) + hintOffset;
                    int top = paddingTop + Math.round(row1 * this.cellHeight) + hintPadding;

                    this.drawCorner(canvas, left, top, hintTriangleLength, hintArrowLength, true, false, greaterThanSignPaint);
                }
            }

        } // end non-null cells
    }

    /*
     * Filter the arrow keys for player (Allow players to move between cells
     * using arrow keys)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A read-only board leaves every key to the default handling by returning false.
        if (this.readOnly) {
            return false;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // Offsets are column first, then row, matching moveSelection; returning its result
                // leaves an off-board move unconsumed.
                return moveSelection(0, -1);
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return moveSelection(0, 1);
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return moveSelection(-1, 0);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return moveSelection(1, 0);
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Center reports a tap on the current cell but does not change the selection.
                if (this.selectedCell != null) {
                    this.notifyCellTapped(this.selectedCell);
                }

                return true;
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_DEL:
                if (this.selectedCell != null) {
                    // Delete all notes when shift or ALT are pressed
                    if (event.isShiftPressed() || event.isAltPressed()) {
                        // With Shift or Alt the value is kept and all notes are cleared; otherwise
                        // the value is cleared and the selection advances.
                        this.addNote(this.selectedCell, CellNote.EMPTY);
                    } else {
                        this.setCellValue(this.selectedCell, 0);
                        this.moveToNextCell();
                    }
                }

                return true;
            default:
                break;
        }

        // Only the digit keys 1 to 9 remain; any other key is left unconsumed.
        if (!(keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_9)) {
            return false;
        }

        // Numeric keys
        Cell activeCell = this.selectedCell;
        // Android's digit keycodes are consecutive, so KEYCODE_5 maps to 5.
        int newNumber = keyCode - KeyEvent.KEYCODE_1 + 1;

        // Notes (hold Shift or ALt from keyboard)
        if (event.isShiftPressed() || event.isAltPressed()) {
            if (activeCell != null) {
                CellNote notes = activeCell.getNote();
                // The toggled note is taken from the return value and written back through
                // addNote.
                notes = notes.toggleNumber(newNumber);

                this.addNote(activeCell, notes);
            }
        } else {
            // With no selection setCellValue ignores the number, and moveToNextCell then selects
            // the top-left cell.
            this.setCellValue(activeCell, newNumber);
            this.moveToNextCell();
        }

        return true; // key pressed
    }

    /*
     * Sets the view size
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Starts from 100 px and takes the offered size when it is exact or when an AT_MOST limit
        // is under 100; a side that is not exact then copies the other, and AT_MOST limits are
        // applied last. Example: exact width 400 and AT_MOST height 800 give width 400 and height
        // 100, then height copies 400, which fits under 800, so the view is 400 by 400.
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        int minimumSize = 100; // 100 pixels wide/high, will be overwritten
        // probably
        int retWidth = minimumSize;
        int retHeight = minimumSize;

        if (modeWidth == View.MeasureSpec.EXACTLY ||
                (modeWidth == View.MeasureSpec.AT_MOST && minimumSize > sizeWidth)) {
            retWidth = sizeWidth;
        }

        if (modeHeight == View.MeasureSpec.EXACTLY ||
                (modeHeight == View.MeasureSpec.AT_MOST && minimumSize > sizeHeight)) {
            retHeight = sizeHeight;
        }

        if (modeWidth != View.MeasureSpec.EXACTLY)
            retWidth = retHeight;

        if (modeHeight != View.MeasureSpec.EXACTLY)
            retHeight = retWidth;

        if (modeWidth == View.MeasureSpec.AT_MOST && retWidth > sizeWidth)
            retWidth = sizeWidth;

        if (modeHeight == View.MeasureSpec.AT_MOST && retHeight > sizeHeight)
            retHeight = sizeHeight;

        // compensate the padding to keep our cells squares
        this.cellHeight = (retHeight - this.getPaddingTop() - this.getPaddingBottom()) /
                (float) this.cells.getSize();
        // Padding is removed before dividing by the board size, so cells are square only when the
        // remaining width and height match.
        this.cellWidth = (retWidth - this.getPaddingLeft() - this.getPaddingRight()) /
                (float) this.cells.getSize();
        // The 93% text box plus a 3.5% inset on each side fills the cell exactly: 100 px cells
        // give a 93 px box and 3.5 px insets.
        this.textWidth = this.cellWidth * 0.93f; // 93%
        this.textHeight = this.cellHeight * 0.93f; // 93%
        this.horizontalPadding = this.cellWidth * 0.035f; // 3.5%
        this.verticalPadding = this.cellHeight * 0.035f; // 3.5%
        // Android requires setMeasuredDimension before onMeasure returns.
        this.setMeasuredDimension(retWidth, retHeight);

        // calculation of cell size and text size
        float textSize = this.textHeight * 0.75f;
        this.textColor.setTextSize(textSize);
        this.textColorReadOnly.setTextSize(textSize);
        this.textColorHighlighted.setTextSize(textSize);
        this.highlightedWrongText.setTextSize(textSize);
        this.highlightedWrongNoteText.setTextSize(this.textHeight / 3.0f);
        this.wrongText.setTextSize(textSize);
        this.textColorNote.setTextSize(this.textHeight / 3.0f);
        this.wrongNoteText.setTextSize(this.textHeight / 3.0f);
        this.highlightedNoteText.setTextSize(this.textHeight / 3.0f);
        this.textCenterX = (int) ((this.textWidth - this.textColor.measureText("8")) / 2.0f);
        this.textCenterY = (int) ((this.textHeight - this.textColor.getTextSize()) / 2.0f);
        // Moves notes down by 2% of the text height, 1.86 px for a 93 px box.
        this.noteOffset = this.textHeight / 50.0f;

        // Line width follows each new measurement, so a resize also resizes the step 13 guides.
        this.updateLineWidth(retWidth, retHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A read-only board returns false, so Android sends no further events of that gesture.
        if (this.readOnly) {
            return false;
        }

        int touchX = (int) event.getX();
        int touchY = (int) event.getY();
        // Looked up once per event; null means the touch is outside the grid.
        Cell touchedCell = this.getCellAt(touchX, touchY);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (touchedCell != null) {
                    // While a single number is highlighted, only editable cells respond, and in
                    // game mode 1 only those that are empty or invalid; with no highlighted number
                    // any cell can be pressed. The mode is read only in that case, so a game has
                    // to be attached before a number is highlighted.
                    if (this.highlightedNumber <= 0 || (touchedCell.isEditable() && (this.game.getMode() != 1
                            || touchedCell.getValue() == 0 || !touchedCell.isValid()))) {
                        this.pressedCell = touchedCell;
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
                if (touchedCell != null) {
                    if (this.highlightedNumber <= 0 || getCellAt(touchX, touchY) == null || (touchedCell.isEditable()
                            && (this.game.getMode() != 1 || touchedCell.getValue() == 0 || !touchedCell.isValid()))) {
                        // Selection changes on lift, not on press; listeners get the tap first,
                        // then the selection.
                        this.selectedCell = touchedCell;
                        this.invalidate();

                        if (this.selectedCell != null) {
                            this.notifyCellTapped(this.selectedCell);

                            // Select the tapped cell
                            this.notifyCellSelected(this.selectedCell);
                        }
                    }
                }

                break;
            case MotionEvent.ACTION_CANCEL:
                // Falls through to default, which only breaks.
                this.pressedCell = null;
            default:
                break;

        }

        // redraw the board with any info that needs updating
        this.postInvalidate();
        // True here because read-only returned earlier, which keeps the rest of the gesture
        // coming.
        return !this.readOnly;
    }

    protected void notifyCellTapped(Cell activeCell) {
        // Skipped until setOnCellTappedListener supplies a listener.
        if (this.cellTappedListener != null) {
            this.cellTappedListener.onCellTapped(activeCell);
        }
    }

    public void setCells(CellCollection newCells) {
        // The listener queues a redraw on any change to the collection, so edits made through the
        // game repaint the board; null clears the board and onDraw then draws nothing.
        this.cells = newCells;

        if (this.cells != null) {
            this.cells.addOnChangeListener(new CellCollection.OnChangeListener() {
                @Override
                public void onChange() {
                    SudokuBoardTutorial.this.postInvalidate();
                }
            });
        }

        this.postInvalidate();
    }

    public void setGame(SudokuGame newGame) {
        // Loads the font, then the game's board, then its three level flags; newGame has to be
        // non-null since its cells and highlights are read.
        this.game = newGame;
        this.reloadTypeface();
        this.setCells(newGame.getCells());
        this.setLevelHighlight(newGame.getLevelHighlights());
    }

    public void setHighlightWrongVals(boolean highlightWrongVals) {
        this.highlightWrongVals = highlightWrongVals;
        this.postInvalidate();
    }

    public void setLevelHighlight(boolean[] levelSettings) {
        // Needs at least three entries: conflicting notes, same-number highlight and touch lines,
        // in that order.
        this.highlightConflictingNotes = levelSettings[0];
        this.highlightSameNumber = levelSettings[1];
        this.showTouchLines = levelSettings[2];

        this.postInvalidate();
    }

    public void setReadOnly(boolean readOnly) {
        // Blocks key and touch input only; drawing is unchanged.
        this.readOnly = readOnly;
        this.postInvalidate();
    }

    public void setSelectedCell(Cell selectedCell) {
        // Sets the pressed cell too, so an empty cell shows its touch lines; listeners hear a tap
        // and a selection just as after a touch lift.
        this.selectedCell = selectedCell;
        this.pressedCell = selectedCell;
        this.invalidate();
        this.notifyCellTapped(this.selectedCell);
        this.notifyCellSelected(this.selectedCell);
        this.postInvalidate();
    }

    public void setSingleNumberSelected(int newHighlightedNumber) {
        // Setting the same number again keeps the selection, while a new number clears it. Zero or
        // less turns the highlight off and lifts the touch restriction.
        if (this.highlightedNumber != newHighlightedNumber) {
            this.highlightedNumber = newHighlightedNumber;
            this.clearSelection();
        }
    }

    public void setTextColorHighlighted(int color) {
        // One color serves both highlighted values and highlighted notes.
        this.textColorHighlighted.setColor(color);
        this.highlightedNoteText.setColor(color);
    }

    public void setTutorialStep(int step) {
        // Loads the step's board before queuing the redraw that also draws the step's highlights;
        // a step with no board case keeps the current board.
        this.tutorialStep = step;
        this.loadTutorialBoard();
        this.postInvalidate();
    }

    /*
     * Get Color Method
     */
    public int getBackgroundColorReadOnly() {
        // Returns the paint's current color, whether it came from the styled attributes or a
        // setter.
        return backgroundColorReadOnly.getColor();
    }

    public int getBackgroundColorSecondary() {
        return backgroundColorSecondary.getColor();
    }

    public int getBackgroundColorSelected() {
        return backgroundColorSelected.getColor();
    }

    public int getBackgroundColorTouched() {
        return backgroundColorTouched.getColor();
    }

    /**
     * Returns the collection held by the view; edits to it redraw on their own only if it was
     * given through setCells.
     */
    public CellCollection getCells() {
        return this.cells;
    }

    public boolean getHighlightWrongVals() {
        return this.highlightWrongVals;
    }

    public int getLineColor() {
        return this.lineColor.getColor();
    }

    public int getSectorLineColor() {
        return this.sectorLineColor.getColor();
    }

    /**
     * Null when nothing is selected.
     */
    public Cell getSelectedCell() {
        return this.selectedCell;
    }

    public int getTextColor() {
        return textColor.getColor();
    }

    public int getTextColorHighlighted() {
        return textColorHighlighted.getColor();
    }

    public int getTextColorNote() {
        return textColorNote.getColor();
    }

    public int getTextColorReadOnly() {
        return textColorReadOnly.getColor();
    }

    /*
     * Setting the properties of the paints object
     */
    public void setBackgroundColorReadOnly(int color) {
        // Color setters change the paint only and request no redraw; the new color shows on the
        // next draw.
        backgroundColorReadOnly.setColor(color);
    }

    public void setBackgroundColorSecondary(int color) {
        backgroundColorSecondary.setColor(color);
    }

    public void setBackgroundColorSelected(int color) {
        backgroundColorSelected.setColor(color);
    }

    public void setBackgroundColorTouched(int color) {
        backgroundColorTouched.setColor(color);
    }

    public void setGreaterThanSignColor(int color) {
        // Read by onDraw on every frame.
        greaterThanSignColor = color;
    }

    public void setLineColor(int color) {
        lineColor.setColor(color);
    }

    public void setOnCellSelectedListener(OnCellSelectedListener onCellSelectedListener) {
        // Replaces any earlier listener; null stops selection notifications.
        this.cellSelectedListener = onCellSelectedListener;
    }

    public void setOnCellTappedListener(OnCellTappedListener onCellTappedListener) {
        // Replaces any earlier listener; null stops tap notifications.
        this.cellTappedListener = onCellTappedListener;
    }

    public void setSectorLineColor(int color) {
        sectorLineColor.setColor(color);
    }

    public void setTextColor(int color) {
        textColor.setColor(color);
    }

    public void setTextColorNote(int color) {
        textColorNote.setColor(color);
    }

    public void setTextColorReadOnly(int color) {
        textColorReadOnly.setColor(color);
    }

    /*
     * Listener notified when a cell gets selected
     */
    public interface OnCellSelectedListener {
        /**
         * Called by selectCell, after a touch lift and by setSelectedCell, each time with the cell
         * just selected.
         */
        public void onCellSelected(Cell cell);
    }

    /*
     * Cell tap listener, allow the CLASS to post events when cell is tapped
     */
    public interface OnCellTappedListener {
        /**
         * Called after a touch lift, on the DPAD center key and by setSelectedCell.
         */
        public void onCellTapped(Cell trackedCell);
    }

}
