/*
 * Scores a dispersion value delta, or its first or second derivative, against a list of count
 * matrices. For each matrix, condLogLikDerDelta turns delta into r = 1/delta - 1 and
 * condLogLikDerSize computes per-row gamma-function sums in r. commonCondLogLikDerDelta adds the
 * per-row vectors across matrices and sums them into one number. Every matrix in the list must
 * have the same row count, because the vectors are added entry by entry.
 */
package garritro.com.edgeR.optimize;

import java.util.List;

import garritro.com.edgeR.BasicFunctions;

import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.special.Gamma;
import org.apache.commons.math3.stat.StatUtils;

/**
 * Computes the common conditional log-likelihood for a dispersion value.
 * If der != 0, evaluates the "der"-th derivative of the log-likelihood.
 *
 * param y is list of matrix
 */
public class CommonCondLogLikDerDelta implements Function{

    private List<RealMatrix> y;

    public CommonCondLogLikDerDelta(List<RealMatrix> y) {
        this.y = y;
    }


    @Override
    public double commonCondLogLikDerDelta(Double delta, Long der) throws Exception {
        // A null der selects the likelihood value itself, order 0.
        if(der == null)
            der = 0l;

        RealVector l0 = null;
        for(int i=0; i<y.size(); i++){
            RealVector vec = condLogLikDerDelta(y.get(i), delta, der);
            for(int j=0; j<vec.getDimension(); j++){
                // Positions of NaN or infinite entries are printed, but those entries are still
                // added in.
                if(Double.isNaN(vec.getEntry(j)) || Double.isInfinite(vec.getEntry(j)))
                    System.out.println(j);
            }

            // mapAdd(0d) starts the running total from a new vector, not the one returned for the
            // first matrix.
            if(l0 == null)
                l0 = vec.mapAdd(0d);
            else
                l0 = vec.add(l0);
        }

        double sum = StatUtils.sum(l0.toArray());
        return sum;
    }

    public static RealVector condLogLikDerDelta(RealMatrix y, Double delta, Long der) throws Exception{
        // Here a null der defaults to 1, not to the 0 used by commonCondLogLikDerDelta.
        if(der == null)
            der = 1l;

        // Example: delta 0.2 gives r = 4.
        Double r = 1 / delta - 1;
        long condition = der + 1;
        if(condition == 1){
            RealVector vec = condLogLikDerSize(y, r, 0l);
            return vec;
        } else if(condition == 2) {
            // Chain rule: dr/ddelta = -delta^-2, so the first derivative scales the
            // size-derivative by -delta^-2.
            return condLogLikDerSize(y, r, 1l).mapMultiply(-Math.pow(delta, -2d));
        } else {
            // Any der of 2 or more gives the second derivative, 2*delta^-3*l'(r) +
            // delta^-4*l''(r).
            RealVector a = condLogLikDerSize(y, r, 1l).mapMultiply(2d).mapMultiply(Math.pow(delta, -3));
            RealVector b = condLogLikDerSize(y, r, 2l).mapMultiply(Math.pow(delta, -4));
            return BasicFunctions.sumBetweenVectors(a,b);
        }
    }

    public static RealVector condLogLikDerSize(RealMatrix y, Double r, Long der) throws Exception{
        // t holds the row totals.
        RealVector t = BasicFunctions.rowSums(y);
        RealVector n = BasicFunctions.rowSums(BasicFunctions.isNotNA(y));// number of non-NA counts per row
        long condition = der + 1;



        // Order 0: for each row, sum_j lgamma(y_j + r) + lgamma(n*r) - lgamma(n*r + t) -
        // n*lgamma(r).
        if(condition == 1) {

            RealMatrix addedMat = y.scalarAdd(r);

            RealMatrix lGammaMat = BasicFunctions.lgamma(addedMat);

            RealVector a = BasicFunctions.rowSums(lGammaMat); //vector
            RealVector b = BasicFunctions.lgamma(n.mapMultiply(r)); //vector
            RealVector c = BasicFunctions.lgamma(BasicFunctions.sumBetweenVectors(n.mapMultiply(r), t)).mapMultiply(-1d); //vector
            RealVector d = n.mapMultiply(Gamma.logGamma(r)).mapMultiply(-1d);

            return BasicFunctions.sumBetweenVectors(BasicFunctions.sumBetweenVectors(BasicFunctions.sumBetweenVectors(a,b), c), d);
        } else if(condition == 2){
            RealVector a = BasicFunctions.rowSums(BasicFunctions.digamma(y.scalarAdd(r)));
            RealVector b = BasicFunctions.multiplicityBetweenVectors(n, BasicFunctions.digamma(n.mapMultiply(r)));
            RealVector c = BasicFunctions.multiplicityBetweenVectors(BasicFunctions.digamma(BasicFunctions.sumBetweenVectors(n.mapMultiply(r), t)), n).mapMultiply(-1d);
            RealVector d = n.mapMultiply(Gamma.digamma(r)).mapMultiply(-1d);

            return BasicFunctions.sumBetweenVectors(BasicFunctions.sumBetweenVectors(BasicFunctions.sumBetweenVectors(a,b), c), d);
        } else {
            RealVector a = BasicFunctions.rowSums(BasicFunctions.trigamma(y.scalarAdd(r)));
            RealVector b = BasicFunctions.multiplicityBetweenVectors(BasicFunctions.pow(n, 2), BasicFunctions.trigamma(n.mapMultiply(r)));
            RealVector c = BasicFunctions.multiplicityBetweenVectors(BasicFunctions.trigamma(BasicFunctions.sumBetweenVectors(n.mapMultiply(r), t)), BasicFunctions.pow(n, 2)).mapMultiply(-1d);
            RealVector d = n.mapMultiply(Gamma.trigamma(r)).mapMultiply(-1d);

            return BasicFunctions.sumBetweenVectors(BasicFunctions.sumBetweenVectors(BasicFunctions.sumBetweenVectors(a,b), c), d);
        }
    }


}
