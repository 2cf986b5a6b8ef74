package umich.ms.ims.options;

/**
 * Possible formats of the output `*.isotopes` files
 */
public enum OutputTypeIsotopes {
    /**
     * Selects the writer returned by GroupperOptions.getOutputIsotopeWriter(). CLUSTERS is the
     * default.
     */
    CLUSTERS,
    PEAKS;
}
