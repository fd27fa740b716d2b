/*
 * Holds a C++ function's name, return type, parameters and modifier text, and renders it either as
 * a semicolon-ended declaration or as a definition with a body. The fluent add methods put
 * variables and statements into the one CBlock made in the constructor. The definition form prints
 * that block after the parameter list.
 */
package cpp;

import java.util.Collection;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

import util.Formatter;

@NonNullByDefault
public class CMethod {
    private String name;
    private String type;
    private List<@NonNull CParameter> parameters;
    private String modifiers;
    private CBlock block;

    /**
     * Name, type and modifiers are trimmed. The parameter list is stored as passed rather than
     * copied, so later changes by the caller appear in the output.
     */
    public CMethod( String name, String type, List<@NonNull CParameter> parameters, String modifiers ) {
        this.name = name.trim();
        this.type = type.trim();
        this.parameters = parameters;
        this.modifiers = modifiers.trim();
        this.block  = new CBlock();
    }

    public CBlock getBody() {
        return block;
    }

    public String getName() {
        return name;
    }

    public CMethod addVariables( Collection<CVariableDeclaration> variables ) {
        block.addVariables(variables);
        return this;
    }

    public CMethod addVariable( CVariableDeclaration decl ) {
        block.addVariable(decl);
        return this;
    }

    public CMethod addBlockStatement( CBlockStatement s ) {
        block.addBlockStatement(s);
        return this;
    }

        

    /**
     * Visibility is found by substring search on the modifiers, and public wins over protected.
     * Modifier text containing neither word yields private.
     */
    public String getVisibility() {
        if(modifiers.contains("public")) {

            return "public";
        } else if(modifiers.contains("protected")) {

            return "protected";
        } else {

            return "private";
        }

    }

    public boolean isStatic() {
        return modifiers.contains("static");
    }

    /**
     * Only static is carried into the declaration, and visibility is not written. An empty type
     * omits the return type. Parameter declarations are joined with ", " through
     * Formatter.separated, so int f with (int a) gives int f(int a);
     */
    public String declaration() {
        StringBuilder sb = new StringBuilder();
        if( isStatic() ) {
            sb.append("static");
            sb.append(" ");
        }
        if( ! "".equals(type) ) {
            sb.append(type);
            sb.append(" ");
        }
        sb.append(name);
        sb.append("(");
        sb.append(Formatter.separated(parameters, (p) -> p.declaration(), ", "));
        sb.append(");");
        return sb.toString();
    }

    /**
     * A non-empty qualifier is written before the name with ::, as in void Foo::run(). The body
     * block is rendered two spaces deeper than the given indent, with first set to false.
     */
    public String statement( String indent, String qualifier ) {
        StringBuilder sb = new StringBuilder();
        String indent2 = indent + "  ";

        if( ! "".equals(type) ) {
            sb.append(type);
            sb.append(" ");
        }
        if( ! qualifier.equals("") ) {
            sb.append(qualifier);
            sb.append("::");
        }
        sb.append(name);
        sb.append("(");
        sb.append(Formatter.separated(parameters, (p) -> p.declaration(), ", "));
        sb.append(") ");
        sb.append(block.statement(indent2,false));
        return sb.toString();
    }

}
