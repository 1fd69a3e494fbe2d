/*
 * Carries a pseudo-count matrix and a common library size together, so both can be returned as one
 * value.
 */
package garritro.com.edgeR.object;

import org.apache.commons.math3.linear.RealMatrix;

public class Pair {
    private RealMatrix pseudoCounts;
    private Double commonLibSize;

    public Pair(RealMatrix pseudoCounts, double commonLibSize){
        this.pseudoCounts = pseudoCounts;
        this.commonLibSize = commonLibSize;
    }

    public RealMatrix getPseudoCounts(){
        return pseudoCounts;
    }

    public Double getCommonLibSize(){
        return commonLibSize;
    }


}
