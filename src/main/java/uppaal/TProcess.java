/*
 * Instantiates a template under a process name with an ordered argument list, and renders this as
 * a declaration for the system section. TSystem uses the name for the system line and this
 * declaration for the instantiation line.
 */
package uppaal;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;

import util.Formatter;

// TProcess

@NonNullByDefault
public class TProcess {

  private String name;
  private TTemplate tTemplate;
  private List<TArgument> tArguments = new ArrayList<>();

  public TProcess( String name, TTemplate tTemplate ) {
    this.name = name;
    this.tTemplate = tTemplate;
  }

  // Name

  public String getName() {
    return name;
  }

  // Template

  public TTemplate getTemplate() {
    return tTemplate;
  }

  // Arguments

  public void addArgument( TArgument tArgument ) {
    tArguments.add( tArgument );
  }

  public void addArguments( List<TArgument> tArguments ) {
    for ( TArgument tArgument : tArguments ) {
      addArgument( tArgument);
    }
  }

  public boolean hasArguments() {
    return tArguments.size() > 0;
  }

  /**
   * Returns the backing list, so additions made through it also appear in the declaration.
   */
  public List<TArgument> getArguments() {
    return tArguments;
  }

  // Declaration

  public String declaration() {
    StringBuilder builder = new StringBuilder();
    builder.append( name );
    builder.append( " := " );
    builder.append( tTemplate.getName() );
    // The arguments are rendered with argument() and formatted by Formatter.tuple. The result
    // reads: name := template name, that tuple, and a semicolon.
    builder.append( Formatter.tuple( tArguments, tArgument -> tArgument.argument() ) );
    builder.append( ";" );
    return builder.toString();
  }

  // Object

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append( "Process" );
    builder.append( " [" );
    builder.append( "name = " );
    builder.append( name );
    builder.append( "]" );
    return builder.toString();
  }

}
