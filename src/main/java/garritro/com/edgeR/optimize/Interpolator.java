/*
 * Finds the x at which a sampled curve peaks. find_max picks the largest sample, fits a cubic
 * spline through all the points with fmm_spline, and on each interval beside that sample uses
 * quad_solver to find a stationary point of the spline piece. Such a point replaces the sampled
 * peak only if the spline value there is higher. The constructor fixes npts and allocates the
 * coefficient arrays, and each find_max call overwrites them.
 */
package garritro.com.edgeR.optimize;

import java.io.Serializable;

import garritro.com.edgeR.object.Solution;

import org.apache.commons.lang.ArrayUtils;

public class Interpolator implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Spline coefficients from the last find_max call, each of length npts after that call.
     */
    private double[] b;
    private double[] c;
    private double[] d;
    private int npts;

    public Interpolator(int npts){
        this.npts = npts;

        // Fewer than two points cannot form a spline interval, so construction throws.
        if (npts < 2)
            throw new RuntimeException("must have at least two points for interpolation");

        b = new double[npts];
        c = new double[npts];
        d = new double[npts];

    }

    public double find_max(double[] x, double[] y){
        int i;
        double maxed  = -1;
        int maxed_at = -1;
        for(i=0; i<npts; i++){
            // maxed_at < 0 makes the first sample the starting peak whatever its value; on ties
            // the earliest sample wins.
            if(maxed_at < 0 || y[i] > maxed){
                maxed = y[i];
                maxed_at = i;
            }
        }

        // Default answer: the sample x with the largest y, used when no interior stationary point
        // is higher.
        double x_max = x[maxed_at];
        // shift arrays to 1-based indexing for fmm_spline
        double[] tmp = new double[]{Double.NaN};
        x = ArrayUtils.addAll(tmp, x);
        y = ArrayUtils.addAll(tmp, y);
        b = ArrayUtils.addAll(tmp, b);
        c = ArrayUtils.addAll(tmp, c);
        d = ArrayUtils.addAll(tmp, d);
        // fmm_spline fills positions 1..npts; the NaN pad at 0 is stripped right after.
        fmm_spline(npts, x, y, b, c, d);

        // Dropping the pad restores the match between index k and sample k.
        x = ArrayUtils.subarray(x, 1, x.length);
        y = ArrayUtils.subarray(y, 1, y.length);
        b = ArrayUtils.subarray(b, 1, b.length);
        c = ArrayUtils.subarray(c, 1, c.length);
        d = ArrayUtils.subarray(d, 1, d.length);

        // The piece on [x[k-1], x[k]] is y[k-1] + b*s + c*s^2 + d*s^3 with s = x - x[k-1], so its
        // slope is zero where 3d*s^2 + 2c*s + b = 0.
        if (maxed_at > 0) {
            double ld = d[maxed_at-1];
            double lc = c[maxed_at-1];
            double lb = b[maxed_at-1];
            // Example: d=-1, c=0, b=3 give quad_solver(-3,0,3), with discriminant 36, front 0 and
            // back -1, so sol1 = 1. If the interval is wider than 1, the piece value there is
            // y[k-1] + 2.
            Solution sol_left = quad_solver(3*ld, 2*lc, lb);

            if (sol_left.isSolvable() == true) {
                double chosen_sol = sol_left.getSol1();
                double diff = x[maxed_at] - x[maxed_at-1];
                // Only sol1 is tried, and it must fall strictly inside the interval.
                if (chosen_sol > 0 && chosen_sol < diff) {
                    // Evaluates the cubic at chosen_sol by Horner's rule.
                    double temp = ld * chosen_sol;
                    temp = (temp + lc) * chosen_sol;
                    temp = (temp + lb) * chosen_sol;
                    temp = temp + y[maxed_at-1];
                    if (temp > maxed){
                        maxed = temp;
                        x_max = chosen_sol + x[maxed_at-1];
                    }
                }
            }
        }

        // The right interval exists only when the peak is not the last sample, and its value must
        // beat any peak the left side already accepted.
        if (maxed_at < npts -1){
            double rd = d[maxed_at];
            double rc = c[maxed_at];
            double rb = b[maxed_at];
            Solution sol_right = quad_solver(3*rd, 2*rc, rb);

            if (sol_right.isSolvable() == true) {
                double chosen_sol = sol_right.getSol1();
                double diff = x[maxed_at+1] - x[maxed_at];
                if (chosen_sol > 0.0 && chosen_sol < diff) {
                    double temp = rd * chosen_sol;
                    temp = (temp + rc) * chosen_sol;
                    temp = (temp + rb) * chosen_sol;
                    temp = temp + y[maxed_at];
                    if (temp > maxed) {
                        maxed = temp;
                        x_max = chosen_sol + x[maxed_at];
                    }
                }
            }
        }

        return(x_max);
    }


    /**---------------------------------------------------------------------------------
     * compute the roots of the quadratic equation a*x^2 + b*x + c.
     */
    public static Solution quad_solver(double a, double b, double c){
        // back holds the discriminant b^2 - 4ac, then sqrt(discriminant)/(2a).
        double back;// holds the discriminant, then the root offset
        back = b * b;
        back = back - 4 * a * c;
        Solution cur_sol = new Solution();

        // A negative discriminant means no real roots, and the roots stay unset.
        if (back < 0) {
            cur_sol.setSolvable(false);
            return cur_sol;
        }

        // compute results
        double front = -b / (2 * a);
        // When a is zero, these divisions give an infinite or NaN sol1, which the strict range
        // checks in find_max reject.
        back = Math.sqrt(back) / (2 * a);
        cur_sol.setSol1(front - back);
        cur_sol.setSol2(front + back);
        cur_sol.setSolvable(true);

        return cur_sol;
    }

    /** ---------------------------------------------------------------------------------
     * original function name: fmm.spline
     *
     * compute cubic spline parameters with "not-a-knot" end conditions.
     *
     * Description:
     * The values in the array x are the domain points,
     * and y are the range values.
     * The value of n is the number of points.
     *
     * The other arrays are computed parameters concerning the spline.
     *
     */
    public static void fmm_spline(int n, double[]  x, double[] y, double[] b, double[] c, double[] d){

        // Arrays are 1-based, with index 0 ignored. With fewer than 2 points they are left
        // untouched.
        if(n < 2){
            return;
        }

        // Two points: a straight line with slope b and zero c and d. Example: x=(1,3) and y=(2,6)
        // give b = 2.
        if(n < 3){
            double t = y[2] - y[1];
            b[1] = t / (x[2] - x[1]);
            b[2] = b[1];
            d[2] = 0d;
            d[1] = 0d;
            c[2] = 0d;
            c[1] = 0d;

            return;
        }

        // During setup, d[i] is the width of interval i, b holds the diagonal of the tridiagonal
        // system, and c its right-hand side.
        int nm1 = n -1;

        // set the d and c arrays to the Delta(x) and Delta(y) values.
        d[1] = x[2] - x[1];
        // c[2] starts as the first slope (y[2]-y[1])/d[1].
        c[2] = (y[2] - y[1]) / d[1];

        int i;
        // Each step makes c[i] the difference of neighbouring slopes, which uses the slope stored
        // into c[i+1] just before.
        for(i=2; i<n; i++){
            d[i] = x[i+1] - x[i];
            b[i] = 2d * (d[i-1] + d[i]);
            c[i+1] = (y[i+1] - y[i]) / d[i];
            c[i] = c[i+1] - c[i];
        }

        // not-a-knot end conditions;
        b[1] = -d[1];
        // With exactly three points the end right-hand sides stay zero; with more, they come from
        // third divided differences at each end.
        b[n] = -d[nm1];
        c[n] = 0;
        c[1] = 0;
        if(n > 3) {
            c[1] = c[3] / (x[4] - x[2]) - c[2] / (x[3] - x[1]);
            c[n] = c[nm1] / (x[n] - x[n - 2]) - c[n - 2] / (x[nm1] - x[n - 3]);
            c[1] = c[1] * d[1] * d[1] / (x[4] - x[1]);
            c[n] = -c[n] * d[nm1] * d[nm1] / (x[n] - x[n - 3]);
        }

        // Gauss elimination to solve for second derivatives.
        for(i=2; i<=n; i++){
            // Forward elimination down the tridiagonal system, with d as the off-diagonal.
            double t = d[i-1] / b[i-1];
            b[i] = b[i] - t * d[i-1];
            c[i] = c[i] - t * c[i-1];
        }
        c[n] = c[n] / b[n];
        // Back substitution leaves the scaled second derivatives in c.
        for (i=nm1; i>=1; i--) c[i] = (c[i] - d[i] * c[i+1]) / b[i];

        // c[i] is now the sigma[i-1] of the text
        b[n] = (y[n] - y[n-1]) / d[n-1] + d[n-1] * (c[n-1] + 2 * c[n]);
        // Converts each interval to polynomial form: b is the slope at x[i], c the quadratic
        // coefficient and d the cubic coefficient, so piece i is y[i] + b*s + c*s^2 + d*s^3.
        for (i=1; i<=nm1; i++) {
            b[i] = (y[i+1] - y[i]) / d[i] - d[i] * (c[i+1] + 2 * c[i]);
            d[i] = (c[i+1] - c[i]) / d[i];
            c[i] = 3 * c[i];
        }
        c[n] = 3 * c[n];
        // The last point has no interval of its own, so it takes the cubic coefficient of the one
        // before.
        d[n] = d[nm1];
    }


}
