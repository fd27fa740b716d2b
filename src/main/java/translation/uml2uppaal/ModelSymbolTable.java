/*
 * Builds and caches the UPPAAL system symbol table for one collaboration, optionally paired with
 * an interaction, mapping UML model elements to UPPAAL constants, variables, channels and types.
 * Static factories look tables up in a shared map, so repeated requests for the same pair return
 * one table. Class, state-machine, buffer and observer tables are created lazily on first request,
 * each given this table, and reused afterwards. Objects and signals get 1-based integer ids from
 * name-sorted lists, which getObject and getSignal invert. The Message struct, the shared comm
 * variable and the channel arrays are sized from the object count and the model's event bounds.
 */
package translation.uml2uppaal;

import control.Properties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import uml.UBehavioural;
import uml.UClass;
import uml.UCollaboration;
import uml.UElement;
import uml.UObject;
import uml.USignal;
import uml.UStatual;
import uml.interaction.UInteraction;
import uml.statemachine.UStateMachine;

import uppaal.TChannel;
import uppaal.TConstant;
import uppaal.TDataType;
import uppaal.TExpression;
import uppaal.TField;
import uppaal.TProcess;
import uppaal.TSystem;
import uppaal.TVariable;

import util.Lists;
import util.Pair;
import util.Strings;

@NonNullByDefault
public class ModelSymbolTable extends SymbolTable.System {
    /**
     * Keyed by a list, so lookups match on element equality: two separately built lists holding
     * the same collaboration and interaction hit the same entry. The map is static and entries are
     * never removed.
     */
    private static Map<Object, ModelSymbolTable> instances = new HashMap<>();

    public static ModelSymbolTable create(UCollaboration collaboration, @Nullable UInteraction interaction) {
        // The key is [collaboration] without an interaction and [collaboration, interaction] with
        // one, so the two cases get separate tables.
        var key = new ArrayList<>();
        key.add(collaboration);
        if (interaction != null) {
            key.add(interaction);
        }
        var symbolTable = instances.get(key);
        if (symbolTable == null) {
            symbolTable = new ModelSymbolTable(collaboration, interaction);
            instances.put(key, symbolTable);
        }
        return symbolTable;
    }

    public static ModelSymbolTable collaboration(UCollaboration collaboration) {
        return create(collaboration, null);
    }

    public static ModelSymbolTable interaction(UInteraction interaction) {
        // Uses the interaction's own collaboration, so this is the same table create would return
        // for that pair.
        return create(interaction.getCollaboration(), interaction);
    }

    private UCollaboration collaboration;
    private @Nullable UInteraction interaction = null;

    private List<USignal> sortedSignals;
    private List<UObject> sortedObjects;
    private Map<UClass, ClassSymbolTable> classSymbolTables = new HashMap<>();
    private Map<UStateMachine, StateMachine.SymbolTable> stateMachineSymbolTables = new HashMap<>();
    private Buffer.@Nullable SymbolTable bufferSymbolTable;
    private Interaction.@Nullable SymbolTable observerSymbolTable;

    private ModelSymbolTable(UCollaboration collaboration, @Nullable UInteraction interaction) {
        super(collaboration.getModel(), new TSystem());
        this.collaboration = collaboration;
        this.interaction = interaction;
        // Sorting by name makes every id depend only on element names, not on the order the model
        // lists them in.
        this.sortedSignals = Lists.sort(getModel().getSignals(), UElement::getName);
        this.sortedObjects = Lists.sort(new ArrayList<>(collaboration.getObjects()), UElement::getName);
    }

    public UCollaboration getCollaboration() {
        return collaboration;
    }

    public @Nullable UInteraction getInteraction() {
        return interaction;
    }

    @Override
    public Properties getProperties() {
        return collaboration.getProperties();
    }

    public boolean hasObserver(){
        return interaction != null;
    }

    /**
     * Adds one, the signal count and the largest per-class operation count; e.g. 3 signals and
     * classes with 2 and 5 operations give 1 + 3 + 5 = 9.
     */
    public int getMaxExternalEventsNumber() {
        return 1 + getModel().getSignals().size()
                + getModel().getClasses().stream().map(c -> c.getOperations().size())
                        .reduce(0, (current, next) -> Integer.max(current, next));
    }

    /**
     * Adds the largest per-class event count on top of the external bound, e.g. 9 + max(4, 1) =
     * 13; this sizes the id field of Message.
     */
    public int getMaxEventsNumber() {
        return getMaxExternalEventsNumber()
            + getModel().getClasses().stream().map(c -> c.getEvents().size())
                    .reduce(0, (current, next) -> Integer.max(current, next));
    }

    @Override
    public TConstant.Access empty() {
        // Object ids start at 1, so the value 0 never collides with a real object id; parameters
        // are also mapped to this constant in access.
        return registerConstant(key("empty"), () -> TExpression.intConst(0)).access();
    }

    public int getObjectsNumber() {
        return getCollaboration().getObjects().size();
    }

    public Interaction.SymbolTable getObserverSymbolTable() {
        // Copied to a local so the null check applies to a non-null value under the nullness
        // annotations.
        var result = observerSymbolTable;
        if (result != null) {
            return result;
        }
        result = new Interaction.SymbolTable(this);
        observerSymbolTable = result;
        return result;
    }

    public Buffer.SymbolTable getBufferSymbolTable() {
        var result = bufferSymbolTable;
        if (result != null) {
            return result;
        }
        result = new Buffer.SymbolTable(this);
        bufferSymbolTable = result;
        return result;
    }

    public ClassSymbolTable getClassSymbolTable(UClass uClass) {
        var machine = uClass.getStateMachine();
        // Classes with a state machine are served by the state-machine table, so classSymbolTables
        // only ever holds classes without one.
        if (machine != null) return getStateMachineSymbolTable(machine);
        var result = classSymbolTables.get(uClass);
        if (result != null) {
            return result;
        }
        result = new ClassSymbolTable(uClass, this);
        classSymbolTables.put(uClass, result);
        return result;
    }

    public StateMachine.SymbolTable getStateMachineSymbolTable(UStateMachine stateMachine) {
        var result = stateMachineSymbolTables.get(stateMachine);
        if (result != null) {
            return result;
        }
        result = new StateMachine.SymbolTable(stateMachine, this);
        stateMachineSymbolTables.put(stateMachine, result);
        return result;
    }

    /**
     * The id is the position in the name-sorted object list plus one; e.g. objects named b and a
     * sort to [a, b], so b gets 2.
     */
    public TConstant.Access id(UObject object) {
        return registerConstant(key(object, "obj" + Strings.capitalise(object.getName())), () -> TDataType.intType(),
                () -> TExpression.intConst(sortedObjects.indexOf(object) + 1)).access();
    }

    /**
     * Inverts id(UObject): id 2 reads index 1; id 0, negatives and ids past the object count yield
     * null.
     */
    public @Nullable UObject getObject(int id) {
        var index = id - 1;
        if (0 <= index && index < sortedObjects.size()) {
            return sortedObjects.get(index);
        }
        return null;
    }

    public TProcess getProcess(UObject object) {
        return getClassSymbolTable(object.getC1ass()).getProcess(object);
    }

    public TConstant.Access id(USignal signal) {
        return registerConstant(key(signal, signal.getName()), () -> TDataType.intType(),
                () -> TExpression.intConst(sortedSignals.indexOf(signal) + 1)).access();
    }

    /**
     * Same 1-based inversion as getObject, over the name-sorted signal list.
     */
    public @Nullable USignal getSignal(int id) {
        var index = id - 1;
        if (0 <= index && index < sortedSignals.size()) {
            return sortedSignals.get(index);
        }
        return null;
    }

    /**
     * Behavioural ids are numbered per class, so the owner's table assigns them and getBehavioural
     * resolves them through the object's class.
     */
    public TConstant.Access id(UBehavioural behavioural) {
        return getClassSymbolTable(behavioural.getOwner()).id(behavioural);
    }

    public @Nullable UBehavioural getBehavioural(UObject object, int id) {
        return getClassSymbolTable(object.getC1ass()).getBehavioural(id);
    }

    @Override
    public TField.Access access(UStatual statual) {
        // Attributes resolve through their owning class's table, every parameter becomes the empty
        // constant, and objects become their integer id.
        return statual.cases(
                attribute -> getClassSymbolTable(attribute.getOwner()).access(attribute),
                parameter -> empty(),
                object -> id(object)
        );
    }

    // Communication - Messages

    public final String SENDER = "sender", ID = "id", PARAMS = "params", RECEIVER = "receiver";

    TDataType getMessageType() {
        return registerTypeDef("Message", () -> {
            List<Pair<String, TDataType>> fields = new ArrayList<>();
            // Field order is sender, id, optional params, receiver; sender and receiver ranges
            // come from the object count, id from getMaxEventsNumber.
            fields.add(new Pair<>(SENDER, TDataType.range(getObjectsNumber())));
            fields.add(new Pair<>(ID, TDataType.range(getMaxEventsNumber())));
            var maxParameters = getModel().getMaxParameters();
            // The parameter array is only present when some event carries parameters
            if (maxParameters > 0) {
                // E.g. a model whose largest parameter list has 2 entries gets an int array of
                // length 2.
                fields.add(new Pair<>(PARAMS, TDataType.array(TDataType.intType(), maxParameters)));
            }
            fields.add(new Pair<>(RECEIVER, TDataType.range(getObjectsNumber())));
            return TDataType.struct(fields);
        });
    }

    public TVariable.Access comm() {
        // The type and the initial value are supplied lazily, so the Message type is registered
        // only when comm is first requested.
        return registerVariable(key("comm"), () -> getMessageType(), () -> emptyMessage()).access();
    }

    public TChannel getAcknowledgementChannels() {
        // One entry more than there are objects, so indices from 0 up to the object count, the
        // largest object id, are all valid.
        return registerChannel("ack", true, TExpression.intConst(getObjectsNumber() + 1));
    }

    public TChannel.Access toQueueBuffer(TExpression index) {
        return registerChannel("toQueueBuffer", true, TExpression.intConst(getObjectsNumber() + 1)).access(index);
    }

    public TChannel.Access toStateMachine(TExpression index) {
        return registerChannel("toStateMachine", true, TExpression.intConst(getObjectsNumber() + 1)).access(index);
    }

    public TConstant.Access emptyMessage() {
        return registerConstant(key("emptyMessage"),
                () -> getMessageType(),
                () -> getMessageType().getDefaultValue()).access();
    }
}
