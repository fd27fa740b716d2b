/*
 * Collects the classes, free variables and free functions of a generated C++ program and renders
 * them as text. The getters return the live set and lists, so callers can change them.
 * getHeaderFile wraps one class declaration in an include guard, preceded by includes and forward
 * declarations of every other class. getSystemFile includes every class file, then prints the
 * variables and function definitions.
 */
package cpp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public class CSystem {
    /**
     * Classes are kept in a HashSet, so include order follows hashing, and duplicates are decided
     * by CClass equals and hashCode.
     */
    private Set<CClass>        classes   		= new HashSet<>();
    private List<CVariableDeclaration> variables = new ArrayList<>();
    private List<CMethod>      methods   		= new ArrayList<>();

    public void addClass(CClass cClass) {
        classes.add(cClass);
    }

    public Set<CClass> getCClasses() {
        return classes;
    }

    public List<CVariableDeclaration> getVariables() {
        return variables;
    }

    public void addVariable( CVariableDeclaration variable ) {
        variables.add(variable);
    }

    public List<CMethod> getMethods() {
        return methods;
    }

    public void addMethod( CMethod method ) {
        methods.add(method);
    }

    public String getHeaderFile( CClass c, String targetDir ) {
        StringBuilder sb = new StringBuilder();

        // The include guard is the declaration file name in upper case with dots replaced by
        // underscores, so foo.hh becomes FOO_HH.
        String includeGuard = c.getDeclarationFileName().toUpperCase().replace('.','_');
        // Other classes are matched by name, so the class itself is left out of its own includes
        // and forward declarations.
        List<CClass> classes = getCClasses().stream().filter((other) -> ! c.getName().equals(other.getName())).collect(Collectors.toList());
    
        sb.append("#ifndef ");
        sb.append(includeGuard);
        sb.append("\n");
        sb.append("#define ");
        sb.append(includeGuard);
        sb.append("\n\n");
        
        if( ! c.getHeaders().isEmpty() ) {
            for( String header : c.getHeaders() ) {
                sb.append("#include \"");
                sb.append(targetDir);
                sb.append(header);
                // Entries from getHeaders get .hh appended here, while class includes use the
                // declaration file name unchanged.
                sb.append(".hh\"");
                sb.append("\n");
            }
            sb.append("\n");
        }
        if( ! classes.isEmpty() ) {
            for( CClass other : classes ) {
                sb.append("#include \"");
                sb.append(targetDir);
                sb.append(other.getDeclarationFileName());
                sb.append("\"");
                sb.append("\n");
            }
            sb.append("\n");
        }
        if( ! classes.isEmpty() ) {
            for( CClass other : classes ) {
                sb.append(other.getForwardDeclaration());
                sb.append("\n");
            }
            sb.append("\n");
        }
        sb.append(c.getDeclaration());
        sb.append("\n");

        sb.append("\n#endif /*");
        sb.append(includeGuard);
        sb.append("*/\n");

        return sb.toString();

    }

    public String getSystemFile( String targetDir ) {
        StringBuilder sb = new StringBuilder();

        for( CClass c : getCClasses() ) {
            sb.append("#include \""+targetDir);
            sb.append(c.getDeclarationFileName());
            sb.append("\"");
            sb.append("\n");
        }
        // The extra blank lines after the includes are written only when there are variables or
        // functions to print.
        if( ! getVariables().isEmpty() || ! getMethods().isEmpty() ) { sb.append("\n\n"); }
        for( CVariableDeclaration variable : getVariables() ) {
            sb.append(variable.statement());
            sb.append("\n");
        }
        if( ! getVariables().isEmpty() ) { sb.append("\n"); }
        String delimiter = "";
        for( CMethod method : getMethods() ) {
            sb.append(delimiter);
            // Free functions are printed unqualified at zero indent, with a blank line between
            // consecutive ones.
            sb.append(method.statement("",""));
            delimiter = "\n\n";
        }
        if( ! getMethods().isEmpty() ) { sb.append("\n"); }
        return sb.toString();
    }

}
