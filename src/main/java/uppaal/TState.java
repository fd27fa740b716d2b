/*
 * Models a template location: its name, initial, committed and urgent flags, its invariants and an
 * optional owning process. It renders as text, with the invariants in braces after the name. It
 * also renders as an XML location element with an invariant label and committed and urgent
 * markers. Several invariants are joined with the AND operator, and those lacking AND precedence
 * are wrapped in parentheses. Neither rendering writes the initial flag.
 */
package uppaal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import util.Formatter;

@NonNullByDefault
public class TState {

  private String name = "";
  private boolean initial = false;
  private boolean committed = false;
  private boolean urgent = false;
  private List<TInvariant> invariants = new ArrayList<>();

  /**
   * Stays null until setProcess is called.
   */
  private @Nullable TProcess process = null;

  public TState( String name ) {
    this.name = name;
  }

  public TState( String name, boolean committed ) {
    this.name = name;
    this.committed = committed;
  }

  // Process

  public void setProcess( TProcess process ) {
    this.process = process;
  }

  public @Nullable TProcess getProcess() {
    return process;
  }

  // Name

  public String getName() {
    return name;
  }

  // Initial

  public boolean isInitial() {
    return initial;
  }

  public void setInitial( boolean initial ) {
    this.initial = initial;
  }

  // Committed

  public boolean isCommitted() {
    return committed;
  }

  public void setCommitted( boolean committed ) {
    this.committed = committed;
  }

  public boolean isUrgent() {
    return urgent;
  }

  public void setUrgent( boolean urgent ) {
    this.urgent = urgent;
  }

  // Invariants

  public boolean hasInvariants() {
    return !invariants.isEmpty();
  }

  public void addInvariant( TInvariant invariant ) {
    invariants.add( invariant );
  }

  public void addInvariants( Collection<@NonNull TInvariant> invariants ) {
    for ( TInvariant invariant : invariants ) {
      addInvariant( invariant );
    }
  }

  // Accept

  public void accept( TSystem.Visitor visitor ) {
    // Only the name is passed to the visitor.
    visitor.onState( getName() );
  }

  // Declaration

  public String declaration( String indent ) {
    StringBuilder builder = new StringBuilder();
    builder.append( indent );
    builder.append( getName() );
    if ( hasInvariants() ) {
      String invariantIndent = indent;
      // Adds one space per character of the name plus " { ", so continuation lines line up under
      // the first invariant. For the name Idle with an empty indent, that is 7 spaces.
      for ( int index = 0; index < ( getName() + " { " ).length(); index++ ) {
        invariantIndent += " ";
      }
      builder.append( " { " );
      // A single invariant never needs parentheses, whatever its precedence.
      boolean onlyInvariant = invariants.size() == 1;
      {
        String separator = "";
        for ( TInvariant invariant : invariants ) {
          builder.append( separator );
          // With several invariants, one lacking AND precedence is wrapped so that it groups as a
          // single operand of the surrounding AND.
          if ( !onlyInvariant && !invariant.hasAndPrecedence() ) {
            builder.append( "(" );
            builder.append( invariant.annotation() );
            builder.append( ")" );
          } else {
            builder.append( invariant.annotation() );
          }
          // The separator is set after its use, so it appears only between invariants. It ends the
          // line and indents by invariantIndent.
          separator = TOperator.AND.getOpName() + "\n" + invariantIndent;
        }
      }
      builder.append( " }" );
    }
    return builder.toString();
  }

  public String declaration() {
    return declaration( "" );
  }

  // Declaration (XML)

  public String declarationXML() {
    StringBuilder builder = new StringBuilder();
    builder.append( "<location" );
    {
      // The name serves both as the id attribute and as the name element.
      builder.append( " id=\"" );
      builder.append( getName() );
      builder.append( "\"" );
    }
    builder.append( ">" );
    builder.append( "\n" );
    {
      builder.append( "<name>" );
      builder.append( getName() );
      builder.append( "</name>" );
      builder.append( "\n" );
    }
    // Mirrors the text form, but each annotation is escaped with Formatter.toXML. The invariants
    // are joined on one line with the XML form of the AND operator.
    if ( hasInvariants() ) {
      builder.append( "<label" );
      {
        builder.append( " kind=\"invariant\"" );
      }
      builder.append( ">" );
      {
        String separator = "";
        boolean onlyInvariant = invariants.size() == 1;
        for ( TInvariant invariant : invariants ) {
          builder.append( separator );
          if ( !onlyInvariant && !invariant.hasAndPrecedence() ) {
            builder.append( "(" );
            builder.append( Formatter.toXML( invariant.annotation() ) );
            builder.append( ")" );
          } else {
            builder.append( Formatter.toXML( invariant.annotation() ) );
          }
          separator = TOperator.AND.getOpNameXML();
        }
      }
      builder.append( "</label>" );
      builder.append( "\n" );
    }
    // Committed and urgent are checked independently, so both markers can appear together.
    if ( isCommitted() ) {
      builder.append( "<committed/>" );
      builder.append( "\n" );
    }
    if ( isUrgent() ) {
      builder.append( "<urgent/>" );
      builder.append( "\n" );
    }
    builder.append( "</location>" );
    return builder.toString();
  }

  // Object

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append( "State" );
    builder.append( " [" );
    builder.append( "name = " );
    builder.append( name );
    builder.append( "]" );
    return builder.toString();
  }

}
