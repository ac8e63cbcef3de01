/*
 * Holds one linear row and substitutes known values or other rows' definitions into it, folding
 * them into the constant and the coefficients.
 */
package app.solver;

import java.util.LinkedHashMap;
import java.util.Map;

/** A solver row: variable = constantValue + sum(coefficient * variable). */
public class SolverRow {
    public SolverVariable variable;
    public float constantValue;
    public final LinkedHashMap<SolverVariable, Float> variables = new LinkedHashMap<>();

    /** Replaces a variable with its final value. */
    public void updateFromVariable(LinearSystem system, SolverVariable v, boolean removeFromDefinition) {
        Float coefficient = variables.remove(v);
        // A variable absent from this row leaves the row unchanged; with coefficient 2 and value
        // 5, constantValue grows by 10.
        if (coefficient == null) return;
        constantValue += v.value * coefficient;
    }

    /** Replaces the variable a row defines with that row's terms. */
    public void updateFromRow(LinearSystem system, SolverRow definition, boolean removeFromDefinition) {
        Float coefficient = variables.remove(definition.variable);
        if (coefficient == null) return;
        constantValue += definition.constantValue * coefficient;
        // Example: this row x = 2 + 3y and the definition y = 1 + 4z give x = 5 + 12z; merge adds
        // to an existing coefficient instead of replacing it.
        for (Map.Entry<SolverVariable, Float> term : definition.variables.entrySet()) {
            variables.merge(term.getKey(), term.getValue() * coefficient, Float::sum);
            // Each variable brought into this row is told about it through addRow.
            term.getKey().addRow(this);
        }
    }
}
