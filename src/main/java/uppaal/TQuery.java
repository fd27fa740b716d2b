/*
 * Pairs a path quantifier with a formula to form a verification query. It is rendered as the
 * quantifier symbol, a space and the formula text. Queries are built only through the four
 * factories and compare by modality and formula.
 */
package uppaal;

import java.util.Objects;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import uppaal.query.TFormula;

// TQuery

@NonNullByDefault
public class TQuery {

  private Modality modality;
  private TFormula formula;

  private TQuery( Modality modality, TFormula formula ) {
    this.modality = modality;
    this.formula = formula;
  }

  // Initialisers

  public static TQuery ag( TFormula formula ) {
    return new TQuery( Modality.AG, formula );
  }

  public static TQuery af( TFormula formula ) {
    return new TQuery( Modality.AF, formula );
  }

  public static TQuery eg( TFormula formula ) {
    return new TQuery( Modality.EG, formula );
  }

  public static TQuery ef( TFormula formula ) {
    return new TQuery( Modality.EF, formula );
  }

  // Declaration

  public String declaration() {
    StringBuilder builder = new StringBuilder();
    builder.append( modality.getName() );
    builder.append( " " );
    builder.append( formula.declaration() );
    return builder.toString();
  }

  // Object

  @Override
  public int hashCode() {
    // Uses the same two fields as equals, so equal queries hash equally.
    return Objects.hash( modality, formula );
  }

  @Override
  public boolean equals( @Nullable Object object ) {
    if ( object == null ) {
      return false;
    }
    try {
      // Any object that is not a TQuery makes the cast fail and compares as unequal.
      TQuery argument = (TQuery)object;
      return
          modality == argument.modality &&
          Objects.equals( formula, argument.formula );
    } catch ( ClassCastException exception ) {
      return false;
    }
  }

  @Override
  public String toString() {
    return "Query " + declaration();
  }

  // Modality

  enum Modality {
    AG, AF, EG, EF;

    public String getName() {
      switch ( this ) {
        case AG: return "A[]";
        case AF: return "A<>";
        case EG: return "E[]";
        case EF: return "E<>";
      }
      // Reached only if a constant has no case above; without it the method would have no return
      // after the switch.
      return "[unknown]";
    }

  }

}
