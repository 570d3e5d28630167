package shape;

/**
 * An empty subclass of {@link ShapeAppearanceModel}.
 *
 * @deprecated Use {@link ShapeAppearanceModel}.
 */
@Deprecated
public class LegacyShapeAppearanceModel extends ShapeAppearanceModel {}
