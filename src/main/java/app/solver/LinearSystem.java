package app.solver;

/** The solver a row update runs in; rows and variables are handed in by the caller. */
public class LinearSystem {
}
