package unnamed;

/**
 * Thrown when a property may not stay on the node it was given to; it carries the property so the
 * reader can keep it on the root instead.
 */
public final class SgfPropertyException extends RuntimeException {
    public final NodeProperty property;

    public SgfPropertyException(NodeProperty property) {
        super(property.toString());
        this.property = property;
    }
}
