/*
 * Builds a square board of Cell objects from a string, writes it back in the full form, and passes
 * cell changes on to listeners. deserialize chooses the form by whether the text contains '|' and
 * parses the cells. The private constructor then links each cell back to the collection and its
 * position, so that a cell's setters can call notifyChanged. serialize always writes the full
 * form, which deserialize reads back to the same values, notes and editable flags.
 */
package com.valtetor.sudoku.game;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The size x size cells of a board, in rows and columns counted from 0.
 * <br><br>
 * String forms read by {@link #deserialize(String)}:
 * <ul>
 *     <li>full: the size, a newline, then every cell in row order as "value|note|editable|",
 *     where value 0 is empty, note is "-" or the noted digits (e.g. "134") and editable is 1 for
 *     a player cell and 0 for a given. Example (4x4, first row): "4\n0|-|1|0|13|1|1|-|0|2|-|0|...".
 *     Anything between the size and the first cell that is not a digit (a literal "\n", "//") is
 *     skipped.</li>
 *     <li>simple: size x size digits in row order, e.g. "3412234112344123"; non-zero digits are
 *     givens.</li>
 * </ul>
 */
public class CellCollection {

    /**
     * Told after any value or note change of a cell of the collection.
     */
    public interface OnChangeListener {
        void onChange();
    }

    private final Cell[][] cells;
    /**
     * Listeners are called in the order in which they were added.
     */
    private final List<OnChangeListener> changeListeners = new ArrayList<OnChangeListener>();

    private CellCollection(Cell[][] cells) {
        this.cells = cells;
        // Every cell receives this collection and its indices before any caller can reach it.
        for (int row = 0; row < cells.length; row++) {
            for (int col = 0; col < cells.length; col++) {
                cells[row][col].initCollection(this, row, col);
            }
        }
    }

    /**
     * Reads either string form (see the class comment).
     * @throws IllegalArgumentException (or NumberFormatException) when the string is malformed.
     */
    public static CellCollection deserialize(String data) {
        // The full form always contains '|', and the simple form never does.
        if (data.indexOf('|') < 0) {
            return fromDigits(data.trim());
        }

        int index = 0;
        // The leading digits are the size, such as 4 in "4\n0|-|1|...". With no leading digit,
        // parseInt throws NumberFormatException.
        while (index < data.length() && Character.isDigit(data.charAt(index))) {
            index++;
        }
        int size = Integer.parseInt(data.substring(0, index));
        while (index < data.length() && !Character.isDigit(data.charAt(index))) {
            index++;
        }

        // String.split drops trailing empty strings, so the final '|' adds no token and each cell
        // yields exactly three tokens; a 4x4 board gives 48.
        String[] tokens = data.substring(index).split("\\|");
        if (size < 1 || tokens.length != size * size * 3) {
            throw new IllegalArgumentException("Invalid cells data for size " + size);
        }

        Cell[][] cells = new Cell[size][size];
        int token = 0;
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                int value = Integer.parseInt(tokens[token]);
                CellNote note = CellNote.deserialize(tokens[token + 1]);
                // Any nonzero number counts as editable.
                boolean editable = Integer.parseInt(tokens[token + 2]) != 0;
                cells[row][col] = new Cell(value, note, editable);
                token += 3;
            }
        }
        return new CellCollection(cells);
    }

    private static CellCollection fromDigits(String data) {
        // Takes the rounded square root and checks it back. 16 digits give 4; 15 digits also give
        // 4, but 4 x 4 is not 15, so the method throws.
        int size = (int) Math.round(Math.sqrt(data.length()));
        if (size < 1 || size * size != data.length()) {
            throw new IllegalArgumentException("Invalid cells data length " + data.length());
        }

        Cell[][] cells = new Cell[size][size];
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                char c = data.charAt(row * size + col);
                if (!Character.isDigit(c)) {
                    throw new IllegalArgumentException("Invalid cell value " + c);
                }
                int value = c - '0';
                // Nonzero digits become givens, which are not editable, and zeros become empty
                // player cells; all notes start empty.
                cells[row][col] = new Cell(value, CellNote.EMPTY, value == 0);
            }
        }
        return new CellCollection(cells);
    }

    /**
     * The full string form (see the class comment), with values and notes as they are now.
     */
    public String serialize() {
        StringBuilder sb = new StringBuilder();
        // Writes the size and a newline first, which the leading-digit scan in deserialize reads
        // back.
        sb.append(getSize()).append('\n');
        for (Cell[] row : cells) {
            for (Cell cell : row) {
                sb.append(cell.getValue()).append('|')
                        .append(cell.getNote().serialize()).append('|')
                        .append(cell.isEditable() ? 1 : 0).append('|');
            }
        }
        return sb.toString();
    }

    public int getSize() {
        return cells.length;
    }

    public Cell getCell(int row, int col) {
        return cells[row][col];
    }

    /**
     * Adding a listener that is already registered changes nothing.
     */
    public void addOnChangeListener(OnChangeListener listener) {
        // contains uses equals, so a listener equal to a registered one counts as already present.
        if (!changeListeners.contains(listener)) {
            changeListeners.add(listener);
        }
    }

    /**
     * How many cells hold each number, for every number from 1 to the size (0 where none does).
     */
    public Map<Integer, Integer> getValueCounts() {
        // LinkedHashMap keeps the keys in 1..size order, each starting at 0.
        Map<Integer, Integer> counts = new LinkedHashMap<Integer, Integer>();
        for (int number = 1; number <= getSize(); number++) {
            counts.put(number, 0);
        }
        for (Cell[] row : cells) {
            for (Cell cell : row) {
                // Values outside 1..size, including 0 for an empty cell, have no key and are not
                // counted.
                Integer count = counts.get(cell.getValue());
                if (count != null) {
                    counts.put(cell.getValue(), count + 1);
                }
            }
        }
        return counts;
    }

    void notifyChanged() {
        // Iterating over a copy lets a listener add listeners during the call without a
        // ConcurrentModificationException; any listener added this way is first called on the next
        // change.
        for (OnChangeListener listener : new ArrayList<OnChangeListener>(changeListeners)) {
            listener.onChange();
        }
    }
}
