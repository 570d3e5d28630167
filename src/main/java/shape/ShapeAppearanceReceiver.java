package shape;

/**
 * Receives a {@link ShapeAppearanceModel} instance that defines its shape appearance.
 */
public interface ShapeAppearanceReceiver {

  /**
   * Sets the {@link ShapeAppearanceModel} that defines the shape.
   *
   * @param shapeAppearanceModel the model that defines the shape
   */
  void setShapeAppearanceModel(ShapeAppearanceModel shapeAppearanceModel);
}
