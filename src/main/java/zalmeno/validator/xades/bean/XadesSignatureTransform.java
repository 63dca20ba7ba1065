package zalmeno.validator.xades.bean;

/**
 * Bean for storing XADES signature reference 'Transform' element.
 */
public class XadesSignatureTransform {

    private String algorithm;

    /**
     * Algorithm identifier of the transform, kept exactly as set.
     */
    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }
}
