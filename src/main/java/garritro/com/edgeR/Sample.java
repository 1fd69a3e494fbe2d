/*
 * Keeps per-sample library sizes read from a count model and the normalization factors that scale
 * them, returning both as fresh vectors built from its arrays.
 */
package garritro.com.edgeR;

import java.io.Serializable;

import garritro.com.edgeR.model.CountDataModel;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealVector;

public class Sample implements Serializable{

	private static final long serialVersionUID = 1L;
	
	private double[] libSize;
	private double[] normFactors;
	private CountDataModel model;
	
	public Sample(CountDataModel model){
		this.model = model;
		this.libSize = model.getLibSize();
		// Every normalization factor starts at 1, one per library, until calcNormFactors-style
		// code overwrites them.
		this.normFactors = MatrixUtils.createRealVector(new double[libSize.length]).mapAdd(1).toArray();
	}
	
	public void setNormFactor(double[] factors){
		// Copies element-wise into the existing array: a longer input throws an index exception
		// and a shorter one leaves the remaining factors unchanged.
		for(int i = 0; i < factors.length; i++) this.normFactors[i] = factors[i];
	}
	
	public void setNormFactor(RealVector factorVector){
		setNormFactor(factorVector.toArray());
	}

	public RealVector getLibSize(){
		return MatrixUtils.createRealVector(this.libSize);
	}
	
	public RealVector getNormFactors(){
		return MatrixUtils.createRealVector(this.normFactors);
	}
	
	/**
	 * Library sizes are read again from the model only when this is called.
	 */
	public void updateLibSize(){
		this.libSize = model.getLibSize();
	}
}
