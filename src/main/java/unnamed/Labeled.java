/*
 * A form control that submits one name and value pair (TextField, Select).
 */
package unnamed;

public interface Labeled {
  public abstract String getLabel();

  public abstract String getValue();
}
