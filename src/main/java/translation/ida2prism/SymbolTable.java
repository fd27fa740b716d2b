/*
 * Lazily creates PRISM constants and variables for the UML attributes, objects and parameters met
 * during expression translation, caching each under its source object so later accesses reuse the
 * same symbol. getAccess routes a statual to the matching getter: constant attributes become
 * constants, other attributes become variables, objects become numbered constants, and parameters
 * share one empty constant. Initial values are translated through UMLTranslator with this same
 * table, so creating one symbol can create others first. Every generated name passes through
 * uniqueIdentifier, and the collected constants and variables are read back once translation is
 * done.
 */
package translation.ida2prism;

import control.Properties;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import prism.RConstant;
import prism.RDataType;
import prism.RExpression;
import prism.RVariable;

import uml.UAttribute;
import uml.UExpression;
import uml.UObject;
import uml.UStatual;

import util.Objects;

/**
 * Records the symbols that are generated while translating into PRISM.
 */
@NonNullByDefault
public class SymbolTable {
    /* The constant that representing an empty object. */
    private @Nullable RConstant emptyConstant;

    /** Map of encountered constants. */
    private Map<Object, RConstant> constants;

    /** Map of encountered variables */
    private Map<Object, RVariable> variables;

    /** String identifiers generated so far. */
    private Set<String> identifiers;

    /** Counter used to generate unique identifier. */
    private int identifiersCounter;

    /** Counter used to generate unique identifier for objects. */
    private int objectsCounter;

    public SymbolTable() {
        this.constants = new HashMap<>();
        this.variables = new HashMap<>();
        this.identifiers = new HashSet<>();
        this.identifiersCounter = 0;
        this.objectsCounter = 0;
    }

    Properties getProperties() {
        return Properties.getDefault();
    }

    /**
     * Return the constants that were allocated in this symbol table so far.
     */
    Collection<RConstant> getConstants() {
        // values() is a live view of the map, so symbols allocated after this call also show up in
        // the returned collection.
        return Objects.requireNonNull(this.constants.values());
    }

    /**
     * Return the variables that were allocated in this symbol table so far.
     */
    Collection<RVariable> getVariables() {
        return Objects.requireNonNull(this.variables.values());
    }

    /**
     * Return an expression that accesses the empty constant.
     */
    RExpression getEmptyConstantAccess() {
        RConstant emptyConstant = this.emptyConstant;
        if (emptyConstant != null) {
            return RExpression.access(emptyConstant);
        }
        emptyConstant = new RConstant(RDataType.intType(), uniqueIdentifier("empty"), RExpression.intConst(0));
        // The empty constant has no source object, so it is stored under itself; the field cache
        // ensures only one is ever made per table.
        this.constants.put(emptyConstant, emptyConstant);
        this.emptyConstant = emptyConstant;
        return RExpression.access(emptyConstant);
    }

    /**
     * Return an expression that accesses the given attribute.
     */
    RExpression getFieldAccess(UAttribute attribute) {
        // Only attributes marked constant become PRISM constants; all others are modelled as
        // bounded integer variables.
        if (!attribute.isConstant()) {
            return getVariableAccess(attribute);
        }
        RConstant existing = this.constants.get(attribute);
        if (existing != null) {
            return RExpression.access(existing);
        }
        StringBuffer identifier = new StringBuffer();
        identifier.append("cls");
        // Builds a name such as clsQueue_size for attribute size of owner queue; the owner name
        // must be non-empty or substring throws.
        identifier.append(attribute.getOwner().getName().substring(0, 1).toUpperCase());
        identifier.append(attribute.getOwner().getName().substring(1));
        identifier.append("_");
        identifier.append(attribute.getName());
        // The constant's value is the first initial value, which must exist; it is translated
        // before the constant is cached.
        RConstant created = new RConstant(RDataType.intType(), uniqueIdentifier(identifier.toString()),
                UMLTranslator.translateExpression(Objects.requireNonNull(attribute.getInitialValue(0)),
                        attribute.getInitialValuesContext(), this));
        this.constants.put(attribute, created);
        return RExpression.access(created);
    }

    /**
     * Return an expression that accesses the given attribute.
     */
    RExpression getVariableAccess(UAttribute attribute) {
        RVariable existing = this.variables.get(attribute);
        if (existing != null) {
            return RExpression.access(existing);
        }
        StringBuilder identifier = new StringBuilder();
        identifier.append("cls");
        identifier.append(attribute.getOwner().getName().substring(0, 1).toUpperCase());
        identifier.append(attribute.getOwner().getName().substring(1));
        identifier.append("_");
        identifier.append(attribute.getName());
        RVariable created;
        // Only the first initial value is used; without one, the variable gets no explicit initial
        // value. Both cases take their range from the default properties' integer bounds.
        if (attribute.getInitialValues().size() > 0) {
            UExpression initial = attribute.getInitialValues().get(0);
            created = RVariable.integer(uniqueIdentifier(identifier.toString()),
                    RExpression.intConst(getProperties().getIntMin()),
                    RExpression.intConst(getProperties().getIntMax()),
                    UMLTranslator.translateExpression(initial, attribute.getInitialValuesContext(), this));
        } else {
            created = RVariable.integer(uniqueIdentifier(identifier.toString()),
                    RExpression.intConst(getProperties().getIntMin()),
                    RExpression.intConst(getProperties().getIntMax()));
        }
        this.variables.put(attribute, created);
        return RExpression.access(created);

    }

    /**
     * Return an expression that accesses the given object.
     */
    RExpression getConstantAccess(UObject uObject) {
        RConstant rConstant = this.constants.get(uObject);
        if (rConstant != null) {
            return RExpression.access(rConstant);
        }
        StringBuilder identifier = new StringBuilder();
        identifier.append("obj");
        identifier.append(uObject.getName().substring(0, 1).toUpperCase());
        identifier.append(uObject.getName().substring(1));
        // Pre-increment numbers objects from 1 in order of first access (first object 1, second
        // 2), keeping them apart from the empty constant's value 0.
        rConstant = new RConstant(RDataType.intType(), uniqueIdentifier(identifier.toString()),
                RExpression.intConst(++this.objectsCounter));
        this.constants.put(uObject, rConstant);
        return RExpression.access(rConstant);
    }

    /**
     * Return an expression that accesses the given statual.
     */
    RExpression getAccess(UStatual uStatual) {
        // The three handlers cover attributes, parameters and objects in that order; every
        // parameter maps to the same empty constant.
        return uStatual.cases(
                this::getFieldAccess,
                uParameter -> getEmptyConstantAccess(),
                this::getConstantAccess);
    }

    /**
     * Return a unique name for this identifier.
     */
    private String uniqueIdentifier(@Nullable String identifier) {
        if (identifier == null) {
            identifier = "null";
        }
        // Any character that is not a letter or digit becomes an underscore, so my-var becomes
        // my_var.
        char[] characters = identifier.toCharArray();
        for (int i = 0; i < characters.length; i++) {
            if (!Character.isLetterOrDigit(characters[i])) {
                characters[i] = '_';
            }
        }
        // Names are cut to at most 50 characters, so two long names sharing a 50-character prefix
        // collide here and are separated below.
        identifier = new String(characters).substring(0, Math.min(50, characters.length));
        // On an empty or already used name, _S plus the shared counter is appended until free; a
        // second my_var might become my_var_S0, or a higher number if the counter has already
        // advanced for other names.
        if (identifier.equals("") || this.identifiers.contains(identifier)) {
            String candidate;
            do {
                candidate = identifier + "_S" + this.identifiersCounter++;
            } while (this.identifiers.contains(candidate));
            identifier = candidate;
        }
        // Registering the final name ensures later requests cannot return it again.
        this.identifiers.add(identifier);
        return identifier;
    }
}
