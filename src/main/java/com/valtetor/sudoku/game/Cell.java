/*
 * Holds one board cell's value, note, given flag and validity, plus its position once a
 * CellCollection adopts it. The public setters change the value or note and fire the collection's
 * change listeners. The package-private assign methods and setValid change state silently, so the
 * game can notify once after several updates.
 */
package com.valtetor.sudoku.game;

/**
 * One cell of the board. Its collection is told of every value or note change, and its valid
 * flag is worked out by the SudokuGame that owns the collection.
 */
public class Cell {
    /**
     * The collection stays null until the collection's constructor calls initCollection; until
     * then the setters notify no one.
     */
    private CellCollection collection;
    private int rowIndex;
    private int columnIndex;

    private int value;
    private CellNote note;
    /**
     * False for the puzzle's given numbers.
     */
    private boolean editable;
    private boolean valid = true;

    /**
     * The row and column stay 0 until initCollection is called.
     */
    Cell(int value, CellNote note, boolean editable) {
        this.value = value;
        this.note = note;
        this.editable = editable;
    }

    void initCollection(CellCollection collection, int rowIndex, int columnIndex) {
        this.collection = collection;
        this.rowIndex = rowIndex;
        this.columnIndex = columnIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public int getValue() {
        return value;
    }

    /**
     * Sets the value (0 clears it) and tells the collection's listeners.
     */
    public void setValue(int value) {
        this.value = value;
        if (collection != null) {
            collection.notifyChanged();
        }
    }

    public CellNote getNote() {
        return note;
    }

    /**
     * Sets the note (never null: CellNote.EMPTY for none) and tells the collection's listeners.
     */
    public void setNote(CellNote note) {
        this.note = note;
        if (collection != null) {
            collection.notifyChanged();
        }
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Whether the value is right under the game's help mode; an empty cell is always valid.
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Raises no listener event; the game sets this flag while checking the board.
     */
    void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * Set without telling the listeners; the game tells them once its bookkeeping is done.
     */
    void assignValue(int value) {
        this.value = value;
    }

    void assignNote(CellNote note) {
        this.note = note;
    }
}
