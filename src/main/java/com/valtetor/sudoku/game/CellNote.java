/*
 * Holds the digits a player has pencilled into one cell. They are kept sorted in a TreeSet behind
 * an unmodifiable view, so a note never changes after it is built. Notes are read from and written
 * to the saved cell string through deserialize and serialize. Every edit goes through
 * toggleNumber, which copies the set and hands back a new note. An empty result is always the
 * shared EMPTY instance.
 */
package com.valtetor.sudoku.game;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * The numbers noted in a cell. Immutable: toggleNumber returns a new note, so callers store the
 * result (through SudokuGame.setCellNote or Cell.setNote).
 */
public class CellNote {
    public static final CellNote EMPTY = new CellNote(new TreeSet<Integer>());

    private final Set<Integer> notedNumbers;

    private CellNote(Set<Integer> notedNumbers) {
        this.notedNumbers = Collections.unmodifiableSet(notedNumbers);
    }

    /**
     * Reads a note token of the cell string: "-" (or nothing) for no notes, otherwise the noted
     * digits, e.g. "134".
     */
    static CellNote deserialize(String note) {
        Set<Integer> numbers = new TreeSet<Integer>();
        for (int i = 0; i < note.length(); i++) {
            char c = note.charAt(i);
            // Any other character, including '0' and '-', is skipped, so "1x3" reads as {1, 3} and
            // "-" reads as EMPTY.
            if (c >= '1' && c <= '9') {
                numbers.add(c - '0');
            }
        }
        return numbers.isEmpty() ? EMPTY : new CellNote(numbers);
    }

    /**
     * The note token: "-" when empty, otherwise the noted digits in ascending order, e.g. "134".
     */
    String serialize() {
        if (notedNumbers.isEmpty()) {
            return "-";
        }
        StringBuilder sb = new StringBuilder();
        for (Integer number : notedNumbers) {
            sb.append(number);
        }
        return sb.toString();
    }

    /**
     * The noted numbers in ascending order; the set cannot be changed.
     */
    public Set<Integer> getNotedNumbers() {
        return notedNumbers;
    }

    /**
     * Returns a new note with the number added, or removed when it was already noted.
     */
    public CellNote toggleNumber(int number) {
        // A fresh TreeSet copy keeps the ascending order and leaves this note's own set untouched.
        Set<Integer> numbers = new TreeSet<Integer>(notedNumbers);
        if (!numbers.remove(number)) {
            numbers.add(number);
        }
        return numbers.isEmpty() ? EMPTY : new CellNote(numbers);
    }

    public boolean isEmpty() {
        return notedNumbers.isEmpty();
    }
}
