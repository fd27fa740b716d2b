/*
 * Extends the frame of global declarations with templates, process instances and queries, and
 * renders the whole model as plain text or as an XML nta document. The text form writes frame
 * declarations, then templates, then the process section, separated by blank lines. The XML form
 * wraps the escaped frame declarations in a declaration element, then writes each template and a
 * system element. Queries are stored and returned, but neither rendering writes them.
 */
package uppaal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

import util.Formatter;

@NonNullByDefault
public class TSystem extends TFrame {

  private List<TTemplate> templates = new ArrayList<>();
  private List<TProcess> processes = new ArrayList<>();
  private List<TQuery> queries = new ArrayList<>();

  // Template

  public void addTemplate( TTemplate template ) {
    templates.add( template );
  }

  public void addTemplates( Collection<@NonNull TTemplate> templates ) {
    for ( TTemplate template : templates ) {
      addTemplate( template );
    }
  }

  // Process

  public void addProcess( TProcess process ) {
    processes.add( process );
  }

  public void addProcesses( Collection<TProcess> processes ) {
    for ( TProcess process : processes ) {
      addProcess( process );
    }
  }

  public List<TProcess> getProcesses() {
    return processes;
  }

  // Query

  public void addQuery( TQuery query ) {
    queries.add( query );
  }

  public List<TQuery> getQueries() {
    return queries;
  }

  // Accept

  public void accept( Visitor visitor ) {
    // Passes only the template list to the visitor.
    visitor.onSystem( templates );
  }

  // Declaration

  public String declaration() {
    StringBuilder builder = new StringBuilder();
    boolean addBreak = false;
    {
      String declaration = super.declaration( "" );
      // An empty frame rendering leaves addBreak false, so no blank line precedes the templates.
      if ( !declaration.isEmpty() ) {
        addBreak = true;
      }
      builder.append( declaration );
    }
    {
      if ( !templates.isEmpty() ) {
        if ( addBreak ) {
          builder.append( "\n" );
        }
        addBreak = true;
        String separator = "";
        for ( TTemplate template : templates ) {
          builder.append( separator );
          builder.append( template.declaration() );
          // The separator is set after its use, so templates are separated by one blank line with
          // none before the first.
          separator = "\n\n";
        }
        builder.append( "\n" );
      }
    }
    {
      if ( !processes.isEmpty() ) {
        if ( addBreak ) {
          builder.append( "\n" );
        }
        addBreak = true;
        {
          String separator = "";
          for ( TProcess process : processes ) {
            builder.append( separator );
            builder.append( process.declaration() );
            separator = "\n";
          }
        }
        builder.append( "\n\n" );
        {
          String prefix = "system ";
          for ( TProcess process : processes ) {
            builder.append( prefix );
            builder.append( process.getName() );
            // The continuation aligns names under the first one, since "system " is 7 characters
            // long. Processes P and Q give system P, then a new line of 7 spaces followed by Q;.
            prefix = ",\n       ";
          }
          builder.append( ";\n\n" );
        }
      }
    }
    return builder.toString();
  }

  public String declarationXML() {
    StringBuilder builder = new StringBuilder();
    builder.append( "<nta>" );
    builder.append( "\n" );
    {
      builder.append( "<declaration>" );
      builder.append( "\n" );
      // The declaration element is written even when the frame renders empty.
      builder.append( Formatter.toXML( super.declaration( "" ) ) );
      builder.append( "</declaration>" );
      builder.append( "\n" );
    }
    {
      for ( TTemplate template : templates ) {
        builder.append( template.declarationXML() );
        builder.append( "\n" );
      }
    }
    if ( !processes.isEmpty() ) {
      builder.append( "<system>" );
      builder.append( "\n" );
     {
        for ( TProcess process : processes ) {
          builder.append( Formatter.toXML( process.declaration() ) );
          builder.append( "\n" );
        }
      }
      {
        String prefix = "system ";
        for ( TProcess process : processes ) {
          builder.append( prefix );
          builder.append( process.getName() );
          // Unlike the text form, the XML system line lists every name on one line, separated by
          // commas.
          prefix = ", ";
        }
        builder.append( ";" );
        builder.append( "\n" );
      }
      builder.append( "</system>" );
      builder.append( "\n" );
    }
    builder.append( "</nta>" );
    return builder.toString();
  }

  // Visitor

  public interface Visitor {

    void onSystem( List<TTemplate> templates );

    /**
     * onTemplate receives a template's name with its states and transitions, while onState
     * receives only a name.
     */
    void onTemplate( String name, List<TState> states, List<TTransition> transitions );

    void onState( String name );

    void onTransition( TState source, TState target );

  }

}
