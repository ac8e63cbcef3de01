/*
 * A variable in a linear-system solver that tracks the rows referring to it, holds its solved
 * value and can be reused after reset. A row is added only if it is not already tracked. When the
 * value is fixed through applyValue, or the variable is removed through removeFrom, every tracked
 * row is told to update and the list is then emptied.
 */
package app.solver;

import java.util.Arrays;

public final class SolverVariable implements Comparable {
    public int id = -1;
    public int index = -1;
    public boolean active;
    public float value;
    public int type;
    public int mark = 0;
    public boolean dirty = false;
    public final float[] weights = new float[9];
    public final float[] scratch = new float[9];
    /**
     * Starts with room for 16 rows and doubles when full; the 17th distinct addRow grows the array
     * to 32.
     */
    public SolverRow[] rows = new SolverRow[16];
    public int rowCount = 0;
    public int refCount = 0;

    public SolverVariable(int type) {
        this.type = type;
    }

    /**
     * The identity check means addRow never adds a row that is already in the list.
     */
    public final void addRow(SolverRow solverRow) {
        for (int i = 0; i < this.rowCount; i++) {
            if (this.rows[i] == solverRow) {
                return;
            }
        }
        if (this.rowCount >= this.rows.length) {
            this.rows = Arrays.copyOf(this.rows, this.rows.length * 2);
        }
        this.rows[this.rowCount] = solverRow;
        this.rowCount++;
    }

    /**
     * Removes the first match and shifts the later rows left to keep their order; a row that is
     * not in the list leaves it unchanged.
     */
    public final void removeRow(SolverRow solverRow) {
        for (int i = 0; i < this.rowCount; i++) {
            if (this.rows[i] == solverRow) {
                while (i < this.rowCount - 1) {
                    this.rows[i] = this.rows[i + 1];
                    i++;
                }
                this.rowCount--;
                return;
            }
        }
    }

    /**
     * Returns the variable to type 5 with no id, index, value or rows, nulling the used slots so
     * the array no longer references the rows.
     */
    public void reset() {
        this.type = 5;
        this.mark = 0;
        this.id = -1;
        this.index = -1;
        this.value = 0.0F;
        this.dirty = false;
        for (int i = 0; i < this.rowCount; i++) {
            this.rows[i] = null;
        }
        this.rowCount = 0;
        this.refCount = 0;
        this.active = false;
        Arrays.fill(this.scratch, 0.0F);
    }

    /**
     * Orders variables by ascending id.
     */
    public int compareTo(Object o) {
        return this.id - ((SolverVariable) o).id;
    }

    public void applyValue(LinearSystem system, float v) {
        this.value = v;
        this.dirty = true;
        // The count is captured first so the loop covers exactly the rows present on entry. The
        // list is emptied afterwards because every row has been updated.
        int savedCount = this.rowCount;
        this.index = -1;
        for (int i = 0; i < savedCount; i++) {
            this.rows[i].updateFromVariable(system, this, false);
        }
        this.rowCount = 0;
    }

    /**
     * Asks each tracked row to update itself against the given row, then forgets them all.
     */
    public void removeFrom(LinearSystem system, SolverRow exclude) {
        int savedCount = this.rowCount;
        for (int i = 0; i < savedCount; i++) {
            this.rows[i].updateFromRow(system, exclude, false);
        }
        this.rowCount = 0;
    }

    public String toString() {
        return this.id + "";
    }
}
