/*
 * Contract for a scalar function of dispersion and derivative order.
 */
package garritro.com.edgeR.optimize;

public interface Function {
    double commonCondLogLikDerDelta(Double delta, Long der) throws Exception;
}
