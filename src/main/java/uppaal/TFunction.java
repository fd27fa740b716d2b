/*
 * Models a function as return type, name, parameter list and body block, and renders it as source
 * text. Call is an invocation of such a function that can serve as an update, rendered as the name
 * plus an argument list. Return is a return statement for use inside a body. Functions and returns
 * are created only through the static factories, and calls only through the call overloads.
 */
package uppaal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import util.Formatter;

@NonNullByDefault
public class TFunction {

  private TDataType returnType;
  private String name;
  private List<@NonNull TVariable> parameters = new ArrayList<>();
  private TBlock block;

  private TFunction( TDataType returnType, String name, List<@NonNull TVariable> parameters, TBlock block ) {
    this.returnType = returnType;
    this.name = name;
    // Copies the elements, so later changes to the caller's list do not alter this function's
    // parameters.
    this.parameters.addAll( parameters );
    this.block = block;
  }

  // Initialisers

  public static TFunction decl( String name, List<TVariable> parameters, TBlock block ) {
    // Without an explicit return type the function is declared with TDataType.voidType().
    return new TFunction( TDataType.voidType(), name, parameters, block );
  }

  public static TFunction decl( TDataType returnType, String name, List<TVariable> parameters, TBlock block ) {
    return new TFunction( returnType, name, parameters, block );
  }

  // Method

  public String getName() {
    return name;
  }

  // Call

  public Call call() {
    return new Call( this );
  }

  /**
   * The separate first argument means these overloads always produce at least one argument; a call
   * with no arguments goes through call().
   */
  public Call call( TExpression parameter, @NonNull TExpression... parameters ) {
    return new Call( this, parameter, Arrays.asList( parameters ) );
  }

  public Call call( int parameter, @NonNull Integer... parameters ) {
    // Each int is wrapped by TExpression.intConst, so call(1, 2) yields a Call with two integer
    // constant arguments.
    return new Call( this, TExpression.intConst( parameter ), Arrays.asList( parameters ).stream()
        .map( value -> TExpression.intConst( value ) ).
        collect( Collectors.toList() ) );
  }

  public static class Call implements TUpdate {

    private TFunction function;
    private List<@NonNull TExpression> parameters = new ArrayList<>();

    Call( TFunction function ) {
      this.function = function;
    }

    Call( TFunction function, TExpression parameter, List<TExpression> parameters ) {
      this.function = function;
      this.parameters.add( parameter );
      this.parameters.addAll( parameters );
    }

    @Override
    public boolean affects( Collection<TVariable> variables ) {
      // Reports true for every collection, including an empty one, without looking at the function
      // body.
      return true;
    }

    @Override
    public void accept( TAnnotation.Visitor visitor ) {
      visitor.onUpdate( this );
    }

    @Override
    public String annotation() {
      StringBuilder builder = new StringBuilder();
      builder.append( function.getName() );
      builder.append( "(" );
      // Each argument is rendered with expression() and joined with the separator ", ". For a
      // function f with arguments a and b this gives f(a, b).
      builder.append( Formatter.separated( parameters, parameter -> parameter.expression(), ", " ) );
      builder.append( ")" );
      return builder.toString();
    }

    @Override
    public String statement( String indent ) {
      StringBuilder builder = new StringBuilder();
      builder.append( annotation() );
      builder.append( ";" );
      return builder.toString();
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append( "Call [" );
      builder.append( annotation() );
      builder.append( "]" );
      return builder.toString();
    }

  }

  // Statement

  public String declaration( String indent ) {
    StringBuilder builder = new StringBuilder();
    builder.append( returnType.getName() );
    builder.append( " " );
    builder.append( name );
    builder.append( "(" );
    builder.append( Formatter.separated( parameters, parameter -> parameter.parameter(), ", " ) );
    builder.append( ") " );
    // Only the body block receives the indent. The signature carries none of its own, and
    // TFrame.declaration prepends it.
    builder.append( block.statement( indent ) );
    return builder.toString();
  }

  public String declaration() {
    return declaration( "" );
  }

  // Return

  public static Return ret() {
    return new Return();
  }

  public static Return ret( TExpression returnValue ) {
    return new Return( returnValue );
  }

  public static class Return implements TStatement {

    /**
     * Null means a bare return with no value.
     */
    private @Nullable TExpression returnValue;

    Return() {}

    Return( TExpression returnValue ) {
      this.returnValue = returnValue;
    }

    @Override
    public String statement( String indent ) {
      StringBuilder builder = new StringBuilder();
      builder.append( "return" );
      // Read into a local so the null check and the later use refer to the same value under the
      // null annotations.
      TExpression returnValue = this.returnValue;
      if ( returnValue != null ) {
        builder.append( " " );
        builder.append( returnValue.expression() );
      }
      builder.append( ";" );
      return builder.toString();
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append( "Return [" );
      builder.append( statement( "" ) );
      builder.append( "]" );
      return builder.toString();
    }

  }

}
