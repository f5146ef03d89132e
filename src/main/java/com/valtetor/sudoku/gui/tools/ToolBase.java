/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.valtetor.sudoku.gui.tools;

public abstract class ToolBase	{
}
