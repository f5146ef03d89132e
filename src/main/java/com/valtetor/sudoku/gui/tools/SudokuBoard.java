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

import com.valtetor.library.SoodexTools;
import com.valtetor.sudoku.R;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.game.Cell;
import com.valtetor.sudoku.game.CellCollection;
import com.valtetor.sudoku.game.CellNote;
import com.valtetor.sudoku.game.SudokuGame;

/**
 * Widget that draws and handles the Sudoku board.
 */
public class SudokuBoard extends View {
    private Context context;

    private Paint lineColor;
    private Paint sectorLineColor;
    private Paint textPaint;
    private Paint linePaint;
    private Paint readOnlyTextPaint;
    private Paint highlightTextPaint;
    private Paint conflictTextPaint;
    private Paint selectedNoteTextPaint;
    private Paint wrongTextPaint;
    private Paint notePaint;
    private Paint wrongNotePaint;
    private Paint highlightNotePaint;
    private Paint cellBackgroundPaint;
    private Paint readOnlyBackgroundPaint;
    private Paint touchedBackgroundPaint;
    private Paint selectedBackgroundPaint;
    private Paint conflictBackgroundPaint;
    private Paint wrongBackgroundPaint;

    private CellCollection cells;
    /**
     * The cell under the finger, used for the row and column highlight; selectedCell is the
     * committed choice.
     */
    private Cell touchedCell;
    private Cell selectedCell;
    /**
     * The number chosen for single-number mode; zero or less means the mode is off.
     */
    private int singleNumber;

    private float cellWidth;
    private float cellHeight;
    private float textWidth;
    private float textHeight;

    private float insetX;
    private float insetY;

    private int paddingLeft;
    private int paddingTop;
    private int lineWidth;

    private int digitOffsetX;
    private int digitOffsetY;

    private float noteInset;

    private boolean readOnly = false;
    private boolean highlightWrongVals = true;
    private boolean highlightRowCol = true;
    private boolean highlightInvalidNotes = true;
    private boolean highlightSameNumber = true;

    // Listeners.
    private OnCellSelectedListener selectedListener;
    private OnCellTappedListener tappedListener;
    private SudokuGame game;
    int signColor = Color.BLACK;

    /**
     * Interface for the listener to listen to cell selections.
     */
    public interface OnCellSelectedListener {
        /**
         * Contains the selected cell.
         * @param cell is the selected cell.
         */
        public void onCellSelected(Cell cell);
    }

    /**
     * Interface for the listener to listen to cell taps.
     */
    public interface OnCellTappedListener {
        /**
         * Contains the tapped cell.
         * @param cell is the tapped cell.
         */
        public void onCellTapped(Cell cell);
    }

    /**
     * Sets up the various controls necessary to display the board.
     * @param context is the context where the board is initialized.
     * @param attributes defines various attributes for the board.
     */
    public SudokuBoard(Context context, AttributeSet attributes) {
        super(context, attributes);
        this.context = context;
        // Focus is needed for onKeyDown to receive arrow-pad and digit keys.
        setFocusable(true);
        setFocusableInTouchMode(true);

        lineColor = new Paint();
        sectorLineColor = new Paint();

        textPaint = new Paint();

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);

        readOnlyTextPaint = new Paint();
        highlightTextPaint = new Paint();
        conflictTextPaint = new Paint();
        selectedNoteTextPaint = new Paint();
        wrongTextPaint = new Paint();

        notePaint = new Paint();
        wrongNotePaint = new Paint();
        highlightNotePaint = new Paint();

        cellBackgroundPaint = new Paint();
        readOnlyBackgroundPaint = new Paint();
        touchedBackgroundPaint = new Paint();
        selectedBackgroundPaint = new Paint();
        conflictBackgroundPaint = new Paint();
        wrongBackgroundPaint = new Paint();

        // Set fonts and antialiasing on text.
        if (!isInEditMode()) {
            // Asset fonts are skipped in the layout editor preview; antialiasing is set either
            // way.
            Typeface font = Typeface.createFromAsset(
                    context.getAssets(), "fonts/board.ttf");
            textPaint.setTypeface(font);
            readOnlyTextPaint.setTypeface(font);
            highlightTextPaint.setTypeface(font);
            conflictTextPaint.setTypeface(font);
            selectedNoteTextPaint.setTypeface(font);
            wrongTextPaint.setTypeface(font);

            notePaint.setTypeface(font);
            wrongNotePaint.setTypeface(font);
            highlightNotePaint.setTypeface(font);
        }
        textPaint.setAntiAlias(true);
        readOnlyTextPaint.setAntiAlias(true);
        highlightTextPaint.setAntiAlias(true);
        conflictTextPaint.setAntiAlias(true);
        selectedNoteTextPaint.setAntiAlias(true);
        wrongTextPaint.setAntiAlias(true);

        notePaint.setAntiAlias(true);
        wrongNotePaint.setAntiAlias(true);
        highlightNotePaint.setAntiAlias(true);

        // Set the default colors.
        wrongNotePaint.setColor(Color.RED);
        wrongTextPaint.setColor(Color.RED);
        conflictTextPaint.setColor(Color.WHITE);
        selectedNoteTextPaint.setColor(Color.WHITE);
        conflictBackgroundPaint.setColor(Color.RED);

        // Each color falls back to the given default when the layout does not set that attribute.
        TypedArray a = context.obtainStyledAttributes(attributes, R.styleable.SudokuBoard);
        setTextColor(a.getColor(R.styleable.SudokuBoard_sudoku_textColor,
                Color.BLACK));
        setTextColorReadOnly(a.getColor(R.styleable.SudokuBoard_sudoku_textColorReadOnly,
                Color.BLACK));
        setTextColorHighlighted(a.getColor(R.styleable.SudokuBoard_sudoku_textColorHighlighted,
                Color.WHITE));
        setTextColorNote(a.getColor(R.styleable.SudokuBoard_sudoku_textColorNote,
                Color.BLACK));

        setCellBackgroundColor(a.getColor(R.styleable.SudokuBoard_sudoku_bgColor,
                Color.TRANSPARENT));
        setCellBackgroundColorReadOnly(a.getColor(R.styleable.SudokuBoard_sudoku_bgColorReadOnly,
                Color.TRANSPARENT));
        setCellBackgroundColorTouched(a.getColor(R.styleable.SudokuBoard_sudoku_bgColorHighlighted,
                Color.rgb(50, 50, 255)));
        setCellBackgroundColorSelected(a.getColor(R.styleable.SudokuBoard_sudoku_bgColorSelected,
                Color.YELLOW));
        setCellBackgroundColorInvalid(a.getColor(R.styleable.SudokuBoard_sudoku_bgColorInvalid,
                Color.WHITE));

        setGreaterThanSignColor(a.getColor(R.styleable.SudokuBoard_sudoku_greaterThanSignColor, Color.BLACK));

        // The TypedArray is recycled once all colors are read and is not touched afterwards.
        a.recycle();

        // Sample game for the layout editor.
        if (isInEditMode()) {
            // Only the layout editor preview builds this sample game, so the board has cells and
            // rules to draw there.
            game = new SudokuGame(context);
            game.setRules("0302222112222131");
            game.setCells(CellCollection.deserialize(
                    "4\\n//0|-|1|0|-|1|1|-|0|2|-|0|2|-|0|0|-|1|4|-|0|1|-|0|0|-|1|0|-|1|0|-|1|4|-|0|4|-|0|0|-|1|0|-|1|0|-|1|"));
            game.setSolutionCells(CellCollection.deserialize("3412234112344123"));
            this.setCells(game.getCells());
        }
    }

    /**
     * Recalculates stroke width using current size.
     * @param w is the width.
     * @param h is the height.
     */
    private void updateStrokeWidth(int w, int h) {
        // Use the smaller size to recalculate stroke width (to mimic text).
        if (w >= h) {
            w = h;
        }
        // The stroke is 3 dp when the shorter side exceeds 150 dp and 2 dp otherwise, converted to
        // whole pixels. Example: 400x600 px at density 2 gives 200 dp, so lineWidth is 6 px.
        float density = getContext().getResources().getDisplayMetrics().density;
        float widthDp = w / density;
        float width = (widthDp > 150) ? 3 : 2;
        lineWidth = (int) (width * density);
    }

    /**
     * Draw a cell background.
     * @param canvas is the canvas to draw on.
     * @param row is the row.
     * @param col is the column.
     * @param paint is the paint.
     */
    private void drawCellBackground(Canvas canvas, int row, int col, Paint paint) {
        // The cell origin is rounded to whole pixels. The inset on each side leaves a gap between
        // neighbouring cells.
        int left = Math.round(col * cellWidth + paddingLeft);
        int top = Math.round(row * cellHeight + paddingTop);
        // The float-coordinate drawRoundRect exists only from Lollipop, so older versions get
        // square corners. The corner radius is 8% of the cell width, e.g. 67 px cells give 5 px.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int corner = Math.round(cellWidth * 0.08f);
            canvas.drawRoundRect(left + insetX, top + insetY, left + cellWidth - insetX,
                    top + cellHeight - insetY, corner, corner, paint);
        } else {
            canvas.drawRect(left + insetX, top + insetY, left + cellWidth - insetX,
                    top + cellHeight - insetY, paint);
        }
    }

    /**
     * Draw a note background.
     * @param canvas is the canvas to draw on.
     * @param row is the row.
     * @param col is the column.
     * @param rowOffset is the row offset.
     * @param colOffset is the column offset.
     * @param noteSize is the note size.
     * @param paint is the paint.
     */
    private void drawNoteBackground(Canvas canvas, int row, int col, int rowOffset, int colOffset, int[] noteSize, Paint paint) {
        // noteSize[3] is the slot width and noteSize[2] the slot height, so the offsets count
        // slots from the cell's inset corner. Example: with 31 px slots, rowOffset 1 and colOffset
        // 2 put the box 31 px down and 62 px across.
        float left = paddingLeft + (col * cellWidth) + insetX + noteSize[3] * colOffset;
        float top = paddingTop + (row * cellHeight) + insetY + noteSize[2] * rowOffset;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int corner = Math.round(cellWidth * 0.08f);
            canvas.drawRoundRect(left, top, left + noteSize[3], top + noteSize[2], corner, corner, paint);
        } else {
            canvas.drawRect(left, top, left + noteSize[3], top + noteSize[2], paint);
        }
    }

    /**
     * Draw cell text.
     * @param canvas is the canvas to draw on.
     * @param text is the text.
     * @param row is the row.
     * @param col is the column.
     * @param paint is the paint.
     */
    private void drawCellText(Canvas canvas, String text, int row, int col, Paint paint) {
        // Center text.
        int left = Math.round(paddingLeft + (col * cellWidth) + insetX);
        int top = Math.round(paddingTop + (row * cellHeight) + insetY);
        // Blank text is not drawn. The digit is centred across textWidth; the baseline sits
        // textHeight minus half the text size below the inset top, plus the descent.
        if ((text != "") && (text != " ")) {
            left = left + (int) ((textWidth - paint.measureText(text)) / 2);
            top = top + (int) (textHeight - paint.getTextSize() / 2);
            canvas.drawText(text, left, top + paint.descent(), paint);
        }
    }

    /**
     * Enumeration for the arrow directions.
     */
    private enum ArrowDirection {
        UP,
        DOWN,
        LEFT,
        RIGHT
    }

    /**
     * Draws an arrow head (greater than sign) with the specified arguments.
     * @param canvas is the canvas to draw on.
     * @param x is the X coordinate of the arrow.
     * @param y is the Y coordinate of the arrow.
     * @param baseWidth is the base width of the arrow.
     * @param height is the height of the arrow.
     * @param isVertical true if the base is vertical (arrow points left or right).
     * @param isPointingInCorrectDirection true if the tip points towards increasing coordinates.
     * @param paint is the paint.
     */
    private void drawTriangle(Canvas canvas, int x, int y, int baseWidth, int height, boolean isVertical, boolean isPointingInCorrectDirection, Paint paint) {
        // Calculate the tip of the arrow.
        Point point1 = null;
        // The shape is a chevron: two base corners, the tip at full height and a notch at half
        // height on the base midline, so the back is cut in. Example: x=10, y=50, base 30, height
        // 8, horizontal and pointing down gives corners (10,50) and (40,50), tip (25,58) and notch
        // (25,54).
        if (isVertical) {
            int x2 = (isPointingInCorrectDirection ? x + height : x - height);
            int y2 = y + (baseWidth / 2);
            point1 = new Point(x2, y2);
        } else {
            int x2 = x + (baseWidth / 2);
            int y2 = isPointingInCorrectDirection ? y + height : y - height;
            point1 = new Point(x2, y2);
        }

        // Calculate first point (same as shape position).
        Point point2 = new Point(x, y);

        // Calculate second point.
        if (!isVertical) {
            // The second base corner lies baseWidth along the base: across for a horizontal base,
            // down for a vertical one.
            x = x + baseWidth;
        }
        y = isVertical ? y + baseWidth : y;
        Point point3 = new Point(x, y);

        // Calculate the inner point of the arrow.
        Point point4 = null;
        if (isVertical) {
            int x2 = isPointingInCorrectDirection ? point2.x + (height / 2) : point2.x - (height / 2);
            int y2 = point2.y + (baseWidth / 2);
            point4 = new Point(x2, y2);
        } else {
            int x2 = point2.x + (baseWidth / 2);
            int y2 = isPointingInCorrectDirection ? point2.y + (height / 2) : point2.y - (height / 2);
            point4 = new Point(x2, y2);
        }

        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        // Points go corner, tip, corner, notch, so the outline never crosses itself.
        path.moveTo(point2.x, point2.y);
        path.lineTo(point1.x, point1.y);
        path.lineTo(point3.x, point3.y);
        path.lineTo(point4.x, point4.y);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Find the cell at the specific location.
     * @param x is the cell X coordinate.
     * @param y is the cell Y coordinate.
     * @return the selected cell; null if cell not at specific location.
     */
    private Cell cellAt(int x, int y) {
        // Subtract paddings.
        x = x - getPaddingLeft();
        y = y - getPaddingTop();
        // Float division followed by truncation maps a pixel to its cell index; points past the
        // last row or column give null.
        int row = (int) (y / cellHeight);
        int col = (int) (x / cellWidth);
        if ((col >= 0) && (col < cells.getSize()) && (row >= 0) && (row < cells.getSize())) {
            return cells.getCell(row, col);
        } else {
            return null;
        }
    }

    /**
     * Get the size of the note in (rows, cols, height, width).
     * @return the note size.
     */
    private int[] getNoteSize() {
        // Slots per cell are 2x2 for size 4, 2x3 for size 6 and 3x3 otherwise. Slot sizes divide
        // the text area, e.g. a 62 px textHeight over 3 rows gives 21 px slots.
        int[] noteSize = new int[4];
        switch (cells.getSize()) {
            case 4:
                noteSize[0] = 2;
                noteSize[1] = 2;
                break;
            case 6:
                noteSize[0] = 2;
                noteSize[1] = 3;
                break;
            default:
                noteSize[0] = 3;
                noteSize[1] = 3;
        }
        noteSize[2] = Math.round(textHeight / noteSize[0]);
        noteSize[3] = Math.round(textWidth / noteSize[1]);

        return noteSize;
    }

    /**
     * Get the position of a note in a Sudoku cell.
     * @param note is the note.
     * @param noteSize is the size.
     * @return the position of the specific note: [row, col].
     */
    private int[] getNotePosition(int note, int[] noteSize) {
        int[] position = new int[2];
        switch (cells.getSize()) {
            // Size 5 uses the 3x3 slots in an X pattern: the four corners and the centre. A note
            // outside 1 to 5 stays in slot (0,0).
            case 5:
                switch (note) {
                    case 1:
                        position[0] = 0;
                        position[1] = 0;
                        break;
                    case 2:
                        position[0] = 0;
                        position[1] = 2;
                        break;
                    case 3:
                        position[0] = 1;
                        position[1] = 1;
                        break;
                    case 4:
                        position[0] = 2;
                        position[1] = 0;
                        break;
                    case 5:
                        position[0] = 2;
                        position[1] = 2;
                        break;
                }
                break;

            case 6:
                // Size 6 puts notes 1 to 3 on the top row and 4 to 6 on the second, matching the
                // 2x3 slots.
                if ((note >= 1) && (note <= 3)) {
                    position[0] = 0;
                    position[1] = note - 1;
                } else {
                    position[0] = 1;
                    position[1] = (note) - 4;
                }
                break;

            default:
                // Row-major order. Example: note 5 in a 3x3 grid is row 1, col 1; note 3 in a 2x2
                // grid is row 1, col 0.
                position[0] = (note - 1) / noteSize[0];
                position[1] = (note - 1) % noteSize[1];
                break;
        }

        return position;
    }

    /**
     * Test if note is allowed in given cell.
     * @param row is the row.
     * @param col is the column.
     * @param note is the note.
     * @return true if allowed.
     */
    private boolean isNoteAllowed(int row, int col, int note) {
        // Search for numbers in the same row/col
        for (int i = 0; i < cells.getSize(); i++) {
            // Only the row and the column are checked, not the box. Notes are drawn only in cells
            // holding 0, so the note's own cell never blocks it.
            if (cells.getCell(row, i).getValue() == note) {
                return false;
            }
            if (cells.getCell(i, col).getValue() == note) {
                return false;
            }
        }

        // Validate according to greater than signs
        String rules = game.getRules();
        // Rules shorter than 4 characters mean no greater-than constraints. Each rule is 4
        // single-digit characters, so row and column indexes above 9 cannot be written, and a
        // non-digit makes parseInt throw.
        if ((rules != null) && (rules.length() >= 4)) {
            // A length that is not a multiple of 4 is logged, and every note is then allowed.
            if (SoodexTools.mod(rules.length(), 4) != 0) {
                SoodexApp.logError("Game", "Invalid rules length");
                return true;
            }

            int[] position = new int[4];
            for (int index = 0; index < rules.length(); index += 4) {
                // Each rule holds the row and column of the greater cell,
                // followed by the row and column of the smaller cell.
                position[0] = Integer.parseInt(rules.substring(index, index + 1));
                position[1] = Integer.parseInt(rules.substring(index + 1, index + 2));
                position[2] = Integer.parseInt(rules.substring(index + 2, index + 3));
                position[3] = Integer.parseInt(rules.substring(index + 3, index + 4));

                if ((row == position[0]) &&
                        (col == position[1])) {
                    // In the greater cell a note must exceed the smaller cell's value; an empty
                    // neighbour imposes nothing. Example: rule "0102" with 3 in (0,2) rules out
                    // notes 1 to 3 in (0,1).
                    Cell cell = cells.getCell(position[2], position[3]);
                    if (cell.getValue() > 0) {
                        if (note <= cell.getValue()) {
                            return false;
                        }
                    }
                }

                if ((row == position[2]) &&
                        (col == position[3])) {
                    // In the smaller cell a note must be below the greater cell's value. Example:
                    // with 3 in (0,1), rule "0102" rules out notes 3 and up in (0,2).
                    Cell cell = cells.getCell(position[0], position[1]);
                    if (cell.getValue() > 0) {
                        if (note >= cell.getValue()) {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Move the selection.
     * @param dx is the X increment.
     * @param dy is the Y increment.
     * @return true if the new cell was selected.
     */
    private boolean moveSelection(int dx, int dy) {
        // With no selection, any move lands on the top-left cell. A move off the board returns
        // false and leaves the selection unchanged.
        int newRow = 0;
        int newCol = 0;
        if (selectedCell != null) {
            newRow = selectedCell.getRowIndex() + dy;
            newCol = selectedCell.getColumnIndex() + dx;
        }
        return selectCell(newRow, newCol);
    }

    /**
     * Load the current typeface.
     */
    private void loadTypeface() {
        // The font setup matches the constructor and runs again when a game is set; it is skipped
        // in the layout editor.
        if (!isInEditMode() && (context != null)) {
            Typeface font = Typeface.createFromAsset(
                    context.getAssets(), "fonts/board.ttf");
            textPaint.setTypeface(font);
            readOnlyTextPaint.setTypeface(font);
            highlightTextPaint.setTypeface(font);
            conflictTextPaint.setTypeface(font);
            selectedNoteTextPaint.setTypeface(font);
            wrongTextPaint.setTypeface(font);
            notePaint.setTypeface(font);
            wrongNotePaint.setTypeface(font);
            highlightNotePaint.setTypeface(font);
        }
    }

    /**
     * Apply a note.
     * @param cell is the cell to apply the note.
     * @param note is the note to apply.
     */
    private void applyNote(Cell cell, CellNote note) {
        // Only editable cells change. The change goes through the game when one is set, otherwise
        // straight to the cell.
        if (cell != null) {
            if (cell.isEditable()) {
                if (game != null) {
                    game.setCellNote(cell, note);
                } else {
                    cell.setNote(note);
                }
            }
        }
    }

    /**
     * Apply a value.
     * @param cell is the cell to apply the value.
     * @param value is the value to apply.
     */
    private void applyValue(Cell cell, int value) {
        // Only editable cells change, through the game when one is set, otherwise directly on the
        // cell.
        if (cell != null) {
            if (cell.isEditable()) {
                if (game != null) {
                    game.setCellValue(cell, value);
                } else {
                    cell.setValue(value);
                }
            }
        }
    }

    /**
     * Clear the selection.
     */
    public void clearSelection() {
        // Both the selection and the touch highlight are cleared; listeners are not told.
        this.selectedCell = null;
        this.touchedCell = null;
        invalidate();
    }

    /**
     * Move the selection to the next cell.
     * If the next cell does not exist, select the one in the top-left corner.
     */
    public void moveToNextCell() {
        // The selection moves right along the row, then to the first column of the next row, then
        // back to (0,0) after the last cell. The second step runs only with a cell selected, since
        // moveSelection with none always selects (0,0).
        if (!moveSelection(1, 0)) {
            if (!selectCell(selectedCell.getRowIndex() + 1, 0)) {
                selectCell(0, 0);
            }
        }
        postInvalidate();
    }

    /**
     * Select the cell and let listeners know.
     * @param row is the row of the cell to select.
     * @param col is the column of the cell to select.
     * @return true if successful.
     */
    public boolean selectCell(int row, int col) {
        // Out-of-range indexes are rejected without notifying listeners.
        if (col >= 0 && col < cells.getSize() && row >= 0 && row < cells.getSize()) {
            this.selectedCell = cells.getCell(row, col);
            notifyCellSelected(selectedCell);
            postInvalidate();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Notifies listeners when cell was selected.
     * @param cell is the selected cell.
     */
    protected void notifyCellSelected(Cell cell) {
        if (selectedListener != null) {
            selectedListener.onCellSelected(cell);
        }
    }

    /**
     * Notifies listeners when cell is tapped.
     * @param cell is the tapped cell.
     */
    protected void notifyCellTapped(Cell cell) {
        if (tappedListener != null) {
            tappedListener.onCellTapped(cell);
        }
    }

    /**
     * Draw the board.
     * @param canvas is the canvas to draw on.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until cells are set. The greater-than section reads game, so a game
        // must be set whenever cells are.
        if (cells != null) {
            paddingLeft = this.getPaddingLeft();
            paddingTop = this.getPaddingTop();
            int left;
            int top;
            // Read-only backgrounds are painted only when their color is not transparent.
            boolean highlightReadOnly = (readOnlyBackgroundPaint.getColor() != Color.TRANSPARENT);

            // Calculate text metrics.
            float textTop = textPaint.ascent();
            float textBottom = textPaint.descent();
            float noteTop = notePaint.ascent();
            float noteBottom = notePaint.descent();

            int[] noteSize = getNoteSize();

            // Draw basic cell background.
            for (int row = 0; row < cells.getSize(); row++) {
                for (int col = 0; col < cells.getSize(); col++) {
                    // Fill first, then outline; linePaint is a stroke, so each cell gets its own
                    // border.
                    drawCellBackground(canvas, row, col, cellBackgroundPaint);
                    drawCellBackground(canvas, row, col, linePaint);
                }
            }

            // Draw highlights.
            if (highlightRowCol) {
                // Row and column get the touch highlight only when the touched cell is empty or
                // same-number highlighting is off; otherwise matching numbers are highlighted
                // instead.
                if ((touchedCell != null) &&
                        ((touchedCell.getValue() == 0) || (!highlightSameNumber))) {
                    for (int row = 0; row < cells.getSize(); row++) {
                        drawCellBackground(canvas, row, touchedCell.getColumnIndex(), touchedBackgroundPaint);
                        drawCellBackground(canvas, touchedCell.getRowIndex(), row, touchedBackgroundPaint);
                    }
                }
            }
            // A read-only board never shows the selected background.
            if (!readOnly) {
                if (selectedCell != null) {
                    drawCellBackground(canvas, selectedCell.getRowIndex(), selectedCell.getColumnIndex(), selectedBackgroundPaint);
                }
            }

            // Draw cell content.
            for (int row = 0; row < cells.getSize(); row++) {
                for (int col = 0; col < cells.getSize(); col++) {
                    Cell cell = cells.getCell(row, col);
                    left = Math.round(paddingLeft + (col * cellWidth));
                    top = Math.round(paddingTop + (row * cellHeight));

                    // Drawn after the highlights, so a read-only background covers any row, column
                    // or selection highlight on that cell.
                    if (!cell.isEditable()) {
                        if ((highlightReadOnly) && (readOnlyBackgroundPaint.getColor() != Color.TRANSPARENT)) {
                            drawCellBackground(canvas, row, col, readOnlyBackgroundPaint);
                        }
                    }

                    Paint cellPaint;
                    int number = cell.getValue();
                    if (number != 0) {
                        cellPaint = (!cell.isEditable()) ? readOnlyTextPaint : textPaint;
                        // A value is highlighted when its cell is selected, when it matches the
                        // selected cell's value, or when it equals the single number; that last
                        // case applies even with nothing selected. Matching by number needs
                        // highlightSameNumber.
                        if ((selectedCell != null) &&
                                (((highlightSameNumber) && (selectedCell.getValue() == number)) ||
                                        (selectedCell.equals(cell))) ||
                                ((highlightSameNumber) && (singleNumber > 0) && (singleNumber == number))) {
                            // A wrong value keeps its highlight but switches to the conflict
                            // colors, unless wrong-value marking is off.
                            if ((!highlightWrongVals) || (cell.isValid())) {
                                drawCellBackground(canvas, row, col, selectedBackgroundPaint);
                                cellPaint = highlightTextPaint;
                            } else {
                                drawCellBackground(canvas, row, col, conflictBackgroundPaint);
                                cellPaint = conflictTextPaint;
                            }
                        } else {
                            if ((highlightWrongVals) && (!cell.isValid())) {
                                cellPaint = this.wrongTextPaint;
                                drawCellBackground(canvas, row, col, wrongBackgroundPaint);
                            }
                        }
                        drawCellText(canvas, String.valueOf(number), row, col, cellPaint);
                    } else {
                        // Notes show only in empty cells.
                        if (!cell.getNote().isEmpty()) {
                            for (Integer note : cell.getNote().getNotedNumbers()) {
                                int[] position = getNotePosition(note, noteSize);
                                cellPaint = (selectedCell != null && selectedCell.equals(cell)) ? highlightNotePaint : notePaint;
                                boolean isInvalid = false;

                                // The wrong background goes down first, so a same-number highlight
                                // below paints over it with the conflict color.
                                if (highlightInvalidNotes) {
                                    if (!isNoteAllowed(row, col, note)) {
                                        cellPaint = wrongNotePaint;
                                        isInvalid = true;
                                        drawNoteBackground(canvas, row, col,
                                                position[0], position[1], noteSize,
                                                wrongBackgroundPaint);
                                    }
                                }

                                if (((selectedCell != null) && (highlightSameNumber) && (selectedCell.getValue() == note)) ||
                                        ((highlightSameNumber) && (singleNumber > 0) && (singleNumber == note))) {
                                    if (!isInvalid) {
                                        drawNoteBackground(canvas, row, col,
                                                position[0], position[1], noteSize, selectedBackgroundPaint);
                                    } else {
                                        drawNoteBackground(canvas, row, col,
                                                position[0], position[1], noteSize, conflictBackgroundPaint);
                                    }

                                    // Highlighted invalid notes use selectedNoteTextPaint, which
                                    // is white by default to stand out on the red conflict
                                    // background.
                                    cellPaint = (!isInvalid) ? highlightNotePaint : selectedNoteTextPaint;
                                }

                                // The digit is centred in its slot. Subtracting the negative
                                // ascent lowers the baseline so the glyph starts half the spare
                                // slot height below the slot top, plus noteInset.
                                float noteLeft = left + insetX + (position[1] * noteSize[3])
                                        + ((noteSize[3] - cellPaint.measureText(java.lang.Integer.toString(note))) / 2);
                                float noteBaseline = top + insetY + noteInset
                                        + (position[0] * noteSize[2])
                                        + (noteSize[2] - cellPaint.getTextSize()) / 2 - cellPaint.ascent();
                                canvas.drawText(java.lang.Integer.toString(note), noteLeft, noteBaseline, cellPaint);
                            }
                        }
                    }
                }
            }

            // Draw greater than signs.
            String rules = game.getRules();
            if ((rules != null) && (rules.length() >= 4)) {
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setColor(this.signColor);
                // Sizes scale with the cell. Example: 100 px cells give a base of 75, an offset of
                // 13 to centre it, a height of 20 and an OVERLAP of 10, so the chevron straddles
                // the shared border.
                final int ARROW_SIZE = Math.round(cellWidth * 0.75f);
                final int ARROW_OFFSET = Math.round((cellWidth - ARROW_SIZE) / 2.0f);
                final int ARROW_HEIGHT = Math.round(cellWidth * 0.2f);
                final int OVERLAP = Math.round(ARROW_HEIGHT / 2);

                // Draw the symbol differently depending on orientation.
                int[] position = new int[4];
                // Rule strings must be a multiple of 4 characters long; they are read in the same
                // layout as in isNoteAllowed.
                for (int index = 0; index < rules.length(); index += 4) {
                    // Each rule holds the row and column of the greater cell,
                    // followed by the row and column of the smaller cell.
                    position[0] = Integer.parseInt(rules.substring(index, index + 1));
                    position[1] = Integer.parseInt(rules.substring(index + 1, index + 2));
                    position[2] = Integer.parseInt(rules.substring(index + 2, index + 3));
                    position[3] = Integer.parseInt(rules.substring(index + 3, index + 4));

                    // Different rows mean a vertical pair, drawn with a horizontal base; otherwise
                    // the columns decide. A rule naming the same cell twice draws nothing. The
                    // base starts OVERLAP inside the greater cell and the tip points toward the
                    // smaller one.
                    if (position[0] < position[2]) {
                        // Smaller cell below.
                        int x = Math.round((position[1] * cellWidth) + paddingLeft + ARROW_OFFSET);
                        int y = Math.round((position[0] * cellHeight) + cellHeight + paddingTop - OVERLAP);
                        drawTriangle(canvas, x, y, ARROW_SIZE, ARROW_HEIGHT, false, true, paint);
                    } else if (position[0] > position[2]) {
                        // Smaller cell above.
                        int x = Math.round((position[1] * cellWidth) + paddingLeft + ARROW_OFFSET);
                        int y = Math.round((position[0] * cellHeight) + paddingTop) + OVERLAP;
                        drawTriangle(canvas, x, y, ARROW_SIZE, ARROW_HEIGHT, false, false, paint);
                    } else if (position[1] < position[3]) {
                        // Smaller cell to the right.
                        int x = Math.round((position[1] * cellWidth) + cellWidth + paddingLeft - OVERLAP);
                        int y = Math.round((position[0] * cellHeight) + paddingTop + ARROW_OFFSET);
                        drawTriangle(canvas, x, y, ARROW_SIZE, ARROW_HEIGHT, true, true, paint);
                    } else if (position[1] > position[3]) {
                        // Smaller cell to the left.
                        int x = Math.round((position[1] * cellWidth) + paddingLeft + OVERLAP);
                        int y = Math.round((position[0] * cellHeight) + paddingTop + ARROW_OFFSET);
                        drawTriangle(canvas, x, y, ARROW_SIZE, ARROW_HEIGHT, true, false, paint);
                    }
                }
            }
        }
    }

    /**
     * Handles key actions.
     * @param keyCode is the key code.
     * @param event is the key event.
     * @return true if handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Read-only boards ignore keys and return false, so the event passes on.
        if (!readOnly) {
            // 0, space and delete clear the selected cell and move on; with shift or alt they
            // clear only its notes. The key counts as handled even with nothing selected.
            if ((keyCode == KeyEvent.KEYCODE_0) || (keyCode == KeyEvent.KEYCODE_SPACE)
                    || (keyCode == KeyEvent.KEYCODE_DEL)) {
                if (selectedCell != null) {
                    // Clear the cell, or its notes with shift/alt.
                    if ((event.isShiftPressed()) || (event.isAltPressed())) {
                        this.applyNote(selectedCell, CellNote.EMPTY);
                    } else {
                        this.applyValue(selectedCell, 0);
                        moveToNextCell();
                    }
                }
                return true;
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    // At the board edge this returns false, leaving the key unhandled.
                    return moveSelection(0, -1);
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    return moveSelection(0, 1);
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    return moveSelection(-1, 0);
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return moveSelection(1, 0);
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if (selectedCell != null) {
                        notifyCellTapped(selectedCell);
                    }
                    return true;
                default:
                    // Key codes 1 to 9 directly follow KEYCODE_0, so subtracting it gives the
                    // digit.
                    if ((keyCode >= KeyEvent.KEYCODE_1) && (keyCode <= KeyEvent.KEYCODE_9)) {
                        int value = keyCode - KeyEvent.KEYCODE_0;
                        Cell cell = selectedCell;
                        // Shift or alt toggles the note; otherwise the value is set and the
                        // selection advances.
                        if ((event.isShiftPressed()) || (event.isAltPressed())) {
                            if (cell != null) {
                                this.applyNote(cell, cell.getNote().toggleNumber(value));
                            }
                        } else {
                            this.applyValue(cell, value);
                            moveToNextCell();
                        }
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * Adjusts the size of the board.
     * @param widthMeasureSpec is the width value.
     * @param heightMeasureSpec is the height value.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Board is a square.
        int width = 100;
        int height = 100;
        if (widthMode == MeasureSpec.EXACTLY
                || (widthMode == MeasureSpec.AT_MOST && width > widthSize)) {
            width = widthSize;
        }
        if (heightMode == MeasureSpec.EXACTLY
                || (heightMode == MeasureSpec.AT_MOST && height > heightSize)) {
            height = heightSize;
        }
        if (widthMode != MeasureSpec.EXACTLY) {
            width = height;
        }
        if (heightMode != MeasureSpec.EXACTLY) {
            height = width;
        }
        if (widthMode == MeasureSpec.AT_MOST && width > widthSize) {
            width = widthSize;
        }
        if (heightMode == MeasureSpec.AT_MOST && height > heightSize) {
            height = heightSize;
        }

        // Calculate cell and text sizes.
        cellHeight = (float) (height - this.getPaddingTop() - this.getPaddingBottom()) / cells.getSize();
        cellWidth = (float) (width - this.getPaddingLeft() - this.getPaddingRight()) / cells.getSize();
        textWidth = cellWidth * 0.93f;
        textHeight = cellHeight * 0.93f;
        insetX = cellWidth * 0.035f;
        insetY = cellHeight * 0.035f;

        setMeasuredDimension(width, height);

        // Update paint objects.
        float textSize = textHeight * 0.75f;
        textPaint.setTextSize(textSize);
        readOnlyTextPaint.setTextSize(textSize);
        highlightTextPaint.setTextSize(textSize);
        conflictTextPaint.setTextSize(textSize);
        selectedNoteTextPaint.setTextSize(textHeight / 3);
        wrongTextPaint.setTextSize(textSize);
        notePaint.setTextSize(textHeight / 3);
        wrongNotePaint.setTextSize(textHeight / 3);
        highlightNotePaint.setTextSize(textHeight / 3);

        digitOffsetX = (int) ((textWidth - textPaint.measureText("8")) / 2);
        digitOffsetY = (int) ((textHeight - textPaint.getTextSize()) / 2);
        // noteInset is 2% of the text height, e.g. 1.24 px for a 62 px text area.
        noteInset = textHeight / 50;

        updateStrokeWidth(width, height);
    }

    /**
     * Handles touch actions.
     * @param event is the touch event.
     * @return true if handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Read-only boards return false, so they get no further events of the gesture; returning
        // true keeps move and up events coming.
        if (!readOnly) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            Cell touchedCell = cellAt(x, y);
            switch (event.getAction()) {
                // Down and move only update the touch highlight; dragging off the board keeps the
                // last cell touched.
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // With a single number selected, only editable cells can be touched;
                    // in game mode 1 cells holding a valid value are excluded too.
                    if ((touchedCell != null) && ((singleNumber <= 0)
                            || ((touchedCell.isEditable()) && ((game.getMode() != 1)
                            || (touchedCell.getValue() == 0) || (!touchedCell.isValid()))))) {
                        this.touchedCell = touchedCell;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if ((touchedCell != null) && ((singleNumber <= 0) || (cellAt(x, y) == null)
                            || ((touchedCell.isEditable()) && ((game.getMode() != 1)
                            || (touchedCell.getValue() == 0) || (!touchedCell.isValid()))))) {
                        // Only the up event commits the touched cell as the selection; tapped is
                        // notified before selected.
                        this.selectedCell = touchedCell;
                        this.invalidate();

                        // Notify listeners only at the end.
                        if (this.selectedCell != null) {
                            notifyCellTapped(this.selectedCell);
                            notifyCellSelected(this.selectedCell);
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture drops the highlight but keeps the selection.
                    this.touchedCell = null;
                    break;
            }
            postInvalidate();
        }
        return !readOnly;
    }

    /**
     * Sets the cells to be displayed on the board.
     * @param cells are the cells to display.
     */
    public void setCells(CellCollection cells) {
        // Every change in the collection triggers a redraw.
        this.cells = cells;
        if (cells != null) {
            cells.addOnChangeListener(new CellCollection.OnChangeListener() {
                @Override
                public void onChange() {
                    postInvalidate();
                }
            });
        }
        postInvalidate();
    }

    /**
     * Set the game.
     * @param newGame is the current game.
     */
    public void setGame(SudokuGame newGame) {
        // The font is reloaded and the highlight flags are reset from the game's level settings.
        this.game = newGame;
        this.loadTypeface();
        setCells(game.getCells());
        setLevelHighlight(game.getLevelHighlights());
    }

    /**
     * Sets whether wrong values are highlighted.
     * @param highlightWrongVals indicates whether to mark wrong values.
     */
    public void setHighlightWrongVals(boolean highlightWrongVals) {
        this.highlightWrongVals = highlightWrongVals;
        postInvalidate();
    }

    /**
     * Set what to highlight according to the game level.
     * @param levelSettings are the game settings.
     */
    public void setLevelHighlight(boolean[] levelSettings) {
        // levelSettings needs at least three entries: invalid notes, same number, then row and
        // column.
        this.highlightInvalidNotes = levelSettings[0];
        this.highlightSameNumber = levelSettings[1];
        this.highlightRowCol = levelSettings[2];

        postInvalidate();
    }

    /**
     * Sets whether the board is read-only.
     * @param readOnly true if this is a read-only board.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        postInvalidate();
    }

    /**
     * Set the selected cell.
     * @param cell is the cell to select.
     */
    public void setSelectedCell(Cell cell) {
        // The touched cell follows the selection so its row and column highlight too. Listeners
        // are notified even when the cell is null.
        this.selectedCell = cell;
        this.touchedCell = cell;
        invalidate();
        notifyCellTapped(selectedCell);
        notifyCellSelected(selectedCell);
        postInvalidate();
    }

    /**
     * Setter for the selection.
     * @param value is the value.
     */
    public void setSingleNumberSelected(int value) {
        // A changed single number clears the selection and touch highlight; setting the same value
        // leaves them.
        if (singleNumber != value) {
            singleNumber = value;
            clearSelection();
        }
    }

    /**
     * Sets the text color of highlighted values and notes.
     * @param color is the highlighted text color.
     */
    public void setTextColorHighlighted(int color) {
        // One color serves both highlighted values and highlighted notes.
        highlightTextPaint.setColor(color);
        highlightNotePaint.setColor(color);
    }

    /**
     * Gets the cells background color.
     * @return the background color.
     */
    public int getCellBackgroundColor() {
        return cellBackgroundPaint.getColor();
    }

    /**
     * Gets the read-only cells background color.
     * @return the read-only background color.
     */
    public int getCellBackgroundColorReadOnly() {
        return readOnlyBackgroundPaint.getColor();
    }

    /**
     * Gets the background color of the touched row and column.
     * @return the background color.
     */
    public int getCellBackgroundColorTouched() {
        return touchedBackgroundPaint.getColor();
    }

    /**
     * Gets the assigned cells.
     * @return the cells.
     */
    public CellCollection getCells() {
        return this.cells;
    }

    /**
     * Gets whether wrong values are highlighted.
     * @return the flag indicating whether to mark wrong values.
     */
    public boolean getHighlightWrongVals() {
        return this.highlightWrongVals;
    }

    /**
     * Gets the board color of the solid cell borders (lines).
     * @return the cell line color.
     */
    public int getLineColor() {
        return this.lineColor.getColor();
    }

    /**
     * Gets the board color of the solid sector borders (lines).
     * @return the sector line color.
     */
    public int getSectorLineColor() {
        return this.sectorLineColor.getColor();
    }

    /**
     * Get the selected cell; null if none.
     * @return the selected cell.
     */
    public Cell getSelectedCell() {
        return this.selectedCell;
    }

    /**
     * Gets the text paint/color used in writable cells.
     * @return the text color.
     */
    public int getTextColor() {
        return textPaint.getColor();
    }

    /**
     * Gets the text color used for highlighting a cell.
     * @return the text color.
     */
    public int getTextColorHighlighted() {
        return highlightTextPaint.getColor();
    }

    /**
     * Gets the note text color.
     * @return the note text color.
     */
    public int getTextColorNote() {
        return this.notePaint.getColor();
    }

    /**
     * Gets the text paint/color used for read-only cells.
     * @return the read-only text color.
     */
    public int getTextColorReadOnly() {
        return this.readOnlyTextPaint.getColor();
    }

    /**
     * Sets the default cell background color.
     * @param color is the default background color.
     */
    public void setCellBackgroundColor(int color) {
        cellBackgroundPaint.setColor(color);
    }

    /**
     * Sets the background color of invalid cells and notes.
     * @param color is the invalid background color.
     */
    public void setCellBackgroundColorInvalid(int color) {
        wrongBackgroundPaint.setColor(color);
    }

    /**
     * Sets the background color of all the read-only cells on the board.
     * @param color is the read-only background color.
     */
    public void setCellBackgroundColorReadOnly(int color) {
        readOnlyBackgroundPaint.setColor(color);
    }

    /**
     * Sets the background color of the selected cell.
     * @param color is the selected background color.
     */
    public void setCellBackgroundColorSelected(int color) {
        selectedBackgroundPaint.setColor(color);
    }

    /**
     * Sets the background color of the touched row and column.
     * @param color is the touched background color.
     */
    public void setCellBackgroundColorTouched(int color) {
        touchedBackgroundPaint.setColor(color);
    }

    /**
     * Sets the greater than sign color.
     * @param color is the color.
     */
    public void setGreaterThanSignColor(int color) {
        this.signColor = color;
    }

    /**
     * Sets the color of the cell lines.
     * @param color is the color to set.
     */
    public void setLineColor(int color) {
        lineColor.setColor(color);
    }

    /**
     * Sets the on cell selected listener.
     * @param listener is the listener to set.
     */
    public void setOnCellSelectedListener(OnCellSelectedListener listener) {
        selectedListener = listener;
    }

    /**
     * Sets the on cell tapped listener.
     * @param listener is the listener to set.
     */
    public void setOnCellTappedListener(OnCellTappedListener listener) {
        tappedListener = listener;
    }

    /**
     * Sets the board color of the solid borders (lines) for a section of cells.
     * @param color is the color to set.
     */
    public void setSectorLineColor(int color) {
        sectorLineColor.setColor(color);
    }

    /**
     * Sets the text color for writable cells.
     * @param color is the color to set.
     */
    public void setTextColor(int color) {
        textPaint.setColor(color);
    }

    /**
     * Set the note text color.
     * @param color is the color to set.
     */
    public void setTextColorNote(int color) {
        notePaint.setColor(color);
    }

    /**
     * Sets the text color for read-only cells.
     * @param color is the read-only color.
     */
    public void setTextColorReadOnly(int color) {
        readOnlyTextPaint.setColor(color);
    }
}
