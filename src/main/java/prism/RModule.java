package prism;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Represents PRISM modules.
 */
@NonNullByDefault
public class RModule {
    
    private String name;
    private List<RVariable> variables = new ArrayList<>();
    private List<RClock> clocks = new ArrayList<>();
    private List<RCommand> commands = new ArrayList<>();
    
    /**
     * Creates a new empty module with the given name.
     * 
     * @param name
     */
    public RModule(String name) {
        // The module starts with no variables, clocks or commands. Empty sections are skipped when
        // printing.
        this.name = name;
    }
    
    /**
     * Adds the given variable to this module.
     * 
     * @param variable  Variable to add.
     */
    public void addVariable(RVariable variable) {
        variables.add(variable);
    }
    
    /**
     * Adds the given list of variables to this module.
     * 
     * @param variables Variables to add.
     */
    public void addVariables(@NonNull RVariable... variables) {
        this.variables.addAll(Arrays.asList(variables));
    }
    
    /**
     * Adds the given clock to this module.
     * 
     * @param clock Clock to add.
     */
    public void addClock(RClock clock) {
        clocks.add(clock);
    }
    
    /**
     * Adds the given command to this module.
     * 
     * @param command   Command to add.
     */
    public void addCommand(RCommand command) {
        commands.add(command);
    }
    
    /**
     * Adds the given list of command to this module.
     * 
     * @param commands  Command to add.
     */
    public void addCommands(@NonNull RCommand... commands) {
        this.commands.addAll(Arrays.asList(commands));
    }

    /**
     * Root parser method.
     * 
     * @return  Declaration as a string.
     * */
    public String declaration(String indent) {
        StringBuilder builder = new StringBuilder();
        // Items are indented two spaces deeper than the given indent. For example, indent "  "
        // gives items at four spaces.
        String innerIndent = indent + "  ";
        boolean separate = false;
        
        // The header line gets no indent of its own, while "endmodule" does, so the caller must
        // supply the indent before the header.
        builder.append("module ");
        builder.append(this.name);
        builder.append("\n");
        
        /* Write variables */
        
        if (!this.variables.isEmpty()) {
            for (RVariable variable : this.variables) {
                builder.append(innerIndent);
                builder.append(variable.declaration());
                builder.append("\n");
            }
            
            separate = true;
        }
        
        /* Write clocks */
        
        if (!this.clocks.isEmpty()) {
            // A blank line is written only between two non-empty sections, never before the first
            // or after the last.
            if (separate) {
                builder.append("\n");
            }
            
            for (RClock clock : this.clocks) {
                builder.append(innerIndent);
                builder.append(clock.declaration());
                builder.append("\n");
            }
            
            separate = true;
        }
        
        /* Write commands */
        
        if (!this.commands.isEmpty()) {
            if (separate) {
                builder.append("\n");
            }
            
            for (RCommand command : this.commands) {
                builder.append(innerIndent);
                builder.append(command.declaration());
                builder.append("\n");
            }
            
            separate = true;
        }
        
        // An empty module prints as "module m" followed by a line with "endmodule".
        builder.append(indent);
        builder.append("endmodule");
        
        return builder.toString();
    }

    /**
     * Root parser method.
     * 
     * @return  Declaration as a string.
     * */
    public String declaration() {
        return declaration("");
    }
}
