/*
 * Names the conversion a BE10 request applies to its reply.
 */
package BIMG;

public enum MethodCVT_BE10 {
    PLAIN, IQ10, IQ21
}
