/*
 * Holds the result of a quadratic solve: two roots and whether real roots exist. When solvable is
 * false, the root fields keep their default of zero.
 */
package garritro.com.edgeR.object;

import java.io.Serializable;

public class Solution implements Serializable {

    private static final long serialVersionUID = 1L;
    private double sol1;
    private double sol2;
    private boolean solvable;

    public void setSol1(double sol1) {
        this.sol1 = sol1;
    }

    public void setSol2(double sol2) {
        this.sol2 = sol2;
    }

    public void setSolvable(boolean solvable) {
        this.solvable = solvable;
    }

    public double getSol1() {
        return sol1;
    }

    public double getSol2() {
        return sol2;
    }

    public boolean isSolvable() {
        return solvable;
    }



}
