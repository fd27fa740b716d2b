/*
 * Collects the global declarations of a model in one list per kind: channels, type definitions,
 * constants, variables, clocks and functions. Most add methods simply append. Constants are
 * re-sorted on every insertion so that each one comes after those it depends on. declaration
 * writes the groups in a fixed order, with blank lines between them, and TSystem builds on it.
 * Getters return the backing lists themselves, so changes made through them show up in later
 * renderings.
 */
package uppaal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;

import util.Lists;

@NonNullByDefault
public abstract class TFrame {

  private List<TChannel> channels = new ArrayList<>();
  private List<TClock> clocks = new ArrayList<>();
  private List<TDataType.Def> typeDefs = new ArrayList<>();
  private List<TVariable> variables = new ArrayList<>();
  private List<TConstant> constants = new ArrayList<>();
  private List<TFunction> functions = new ArrayList<>();

  // Channel

  public void addClock( TClock clock ) {
    clocks.add( clock );
  }

  public void addChannel( TChannel channel ) {
    channels.add( channel );
  }

  public void addChannels( Collection<TChannel> channels ) {
    this.channels.addAll( channels );
  }

  // Clock

  public void addClocks( Collection<TClock> clocks ) {
    this.clocks.addAll( clocks );
  }

  public List<TClock> getClocks() {
    return clocks;
  }

  // Variable

  public void addTypeDef( TDataType.Def typeDef ) {
    typeDefs.add( typeDef );
  }

  public void addVariable( TVariable variable ) {
    variables.add( variable );
  }

  public void addVariables( Collection<TVariable> variables ) {
    this.variables.addAll( variables );
  }

  public List<TVariable> getVariables() {
    return variables;
  }

  // Constant

  public void addConstant( TConstant constant ) {
    // Sorts a fresh copy rather than the field, so a list returned earlier by getConstants is
    // never changed here; the field is reassigned to the sorted result instead.
    List<TConstant> newConstants = new ArrayList<>( constants );
    newConstants.add( constant );
    // Keep constants ordered so that each one follows those it depends on
    constants = Lists.topologicalSort( newConstants, new Comparator<TConstant>() {
      @Override
      public int compare( TConstant constant1, TConstant constant2 ) {
        // Returning +1 when constant1 depends on constant2 places constant2 first, and unrelated
        // pairs compare as 0. So adding N and then SIZE, where SIZE depends on N, keeps N ahead of
        // SIZE.
        if ( constant1.dependsOn( constant2 ) ) {
          return +1;
        }
        if ( constant2.dependsOn( constant1 ) ) {
          return -1;
        }
        return 0;
      }
    } );
  }

  /**
   * Returns the live list, in declaration order.
   */
  public List<TConstant> getConstants() {
    return constants;
  }

  public void addConstants( Collection<TConstant> constants ) {
    // Each element goes through addConstant, so the list is re-sorted after every insertion rather
    // than once for the batch.
    for ( TConstant constant : constants ) {
      addConstant( constant );
    }
  }

  // Function

  public void addFunction( TFunction function ) {
    functions.add( function );
  }

  public void addFunctions( Collection<TFunction> functions ) {
    this.functions.addAll( functions );
  }

  public String declaration( String indent ) {
    StringBuilder builder = new StringBuilder();
    // Set once any group has been written. A blank line then separates non-empty groups, there is
    // no leading blank line, and empty groups write nothing.
    boolean addBreak = false;
    {
      if ( !channels.isEmpty() ) {
        addBreak = true;
        for ( TChannel channel : channels ) {
          builder.append( indent );
          builder.append( channel.declaration() );
          builder.append( "\n" );
        }
      }
    }
    {
      if ( !typeDefs.isEmpty() ) {
        if ( addBreak ) {
          builder.append( "\n" );
        }
        addBreak = true;
        for ( TDataType.Def typeDef : typeDefs ) {
          builder.append( indent );
          builder.append( typeDef.declaration() );
          builder.append( "\n" );
        }
      }
    }
    {
      if ( !constants.isEmpty() ) {
        if ( addBreak ) {
          builder.append( "\n" );
        }
        addBreak = true;
        for ( TConstant constant : constants ) {
          builder.append( indent );
          builder.append( constant.declaration() );
          builder.append( "\n" );
        }
      }
    }
    {
      if ( !variables.isEmpty() ) {
        if ( addBreak ) {
          builder.append( "\n" );
        }
        addBreak = true;
        for ( TVariable variable : variables ) {
          builder.append( indent );
          builder.append( variable.declaration() );
          builder.append( "\n" );
        }
      }
    }
    {
      if ( !clocks.isEmpty() ) {
        if ( addBreak ) {
          builder.append( "\n" );
        }
        addBreak = true;
        for ( TClock clock : clocks ) {
          builder.append( indent );
          builder.append( clock.declaration() );
          builder.append( "\n" );
        }
      }
    }
    {
      if ( !functions.isEmpty() ) {
        // Unlike the other groups, the break check is inside the loop. Every function is therefore
        // preceded by a blank line, even between consecutive functions, unless it is the very
        // first output.
        for ( TFunction function : functions ) {
          if ( addBreak ) {
            builder.append( "\n" );
          }
          addBreak = true;
          builder.append( indent );
          // The indent is passed on for the function body and is also prepended to the signature
          // line.
          builder.append( function.declaration( indent ) );
          builder.append( "\n" );
        }
      }
    }
    return builder.toString();
  }

}
