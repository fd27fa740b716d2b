/*
 * Models a channel's message signature as an ordered list of parts, where each part is either the
 * chan keyword or the name of a data type. The two adders append one part each and return this so
 * calls can be chained. Two message types are equal when their parts have the same declarators in
 * the same order.
 */
package promela;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Data structure for a message type in PROMELA.
 * <pre>
 * MessageType = '(' Parts ')'
 * Parts       = Part
 *             | Part ',' Parts
 * Part        = 'chan'
 *             | Name
 * </pre>
 */
public final class PMessageType {

  /** The parts. */
  private List<Part> parts = new LinkedList<Part>() {

    // Renders the list in parentheses. For a chan part followed by a byte part, this gives "(Part
    // [declarator = chan], Part [declarator = byte])".
    @Override
    public String toString() {
      StringBuffer buf = new StringBuffer();
      buf.append("(");
      String delim = "";
      // The delimiter starts empty and becomes ", " after the first part, so no separator comes
      // before the first element or after the last.
      for (var i = iterator(); i.hasNext();) {
        buf.append(delim);
        buf.append(i.next().toString());
        delim = ", ";
      }
      buf.append(")");
      return buf.toString();
    }
  };

  //
  // PUBLIC METHODS
  //
  private PMessageType() {}

  public static PMessageType create() {
    return new PMessageType();
  }

  public @NonNull PMessageType addPartChannel() {
    this.parts.add(Part.chanPart());
    return this;
  }

  public @NonNull PMessageType addPartDataType(PDataType type) {
    this.parts.add(Part.part(type));
    return this;
  }

  /* package private */ List<Part> getParts() {
    return parts;
  }

  @Override
  public int hashCode() {
    return (this.parts == null) ? 0 : this.parts.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof PMessageType)) {
      return false;
    }
    PMessageType mtype = (PMessageType)obj;
    // LinkedList.equals compares element by element using Part.equals. So (chan, byte) differs
    // from (byte, chan), and lists of different lengths are never equal.
    return parts.equals(mtype.parts);
  }

  @Override
  public String toString() {
    StringBuffer builder = new StringBuffer();
    builder.append("MessageType");
    builder.append(" [parts = ");
    builder.append(getParts());
    builder.append("]");
    return builder.toString();
  }

  //
  // NESTED CLASSES
  //
  static class Part {

    /** The declarator of this part. */
    private String declarator = "";

    //
    // PRIVATE METHODS
    //
    private Part() {}

    private static Part part(PDataType type) {
      Part p = new Part();
      // Keeps only the type's name, so two parts built from distinct PDataType objects with the
      // same name compare equal.
      p.declarator = type.getName();
      return p;
    }

    private static Part chanPart() {
      Part p = new Part();
      p.declarator = PKeywords.CHAN;
      return p;
    }

    //
    // PACKAGE PRIVATE METHODS
    //
    /* package private */ String getDeclarator() {
      // Falls back to the empty string if the declarator is null.
      return declarator != null ? declarator : "";
    }

    @Override
    public int hashCode() {
      return (this.declarator == null) ? 0 : this.declarator.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof Part)) {
        return false;
      }
      Part p = (Part)obj;
      return this.declarator.equals(p.declarator);
    }

    @Override
    public String toString() {
      StringBuffer builder = new StringBuffer();
      builder.append("Part");
      builder.append(" [declarator = ");
      builder.append(getDeclarator());
      builder.append("]");
      return builder.toString();
    }

  }

}
